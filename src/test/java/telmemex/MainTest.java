/*
 * Runs the program end to end on temporary folders of generated images and checks three things:
 * what it prints, the _contact_sheet.jpg it writes into each folder that holds images, and the
 * .contact_sheet.dat properties cache that maps each image name to its last-modified time. The
 * expected sheet sizes imply a layout of 230 px wide thumbnails, three per row, 50 px margins and
 * gaps, rows as tall as their tallest thumbnail, and 100 px below the last row. Reruns tell
 * whether a sheet was rewritten by first setting its modification time to OLD_TIME.
 */
package telmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    /**
     * Fixed timestamp far from any fresh write, so a sheet still carrying it after a run was not
     * rewritten.
     */
    private static final long OLD_TIME = 1_000_000_000_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the program as a user would and returns what it printed. */
    private static String run(String... args)
    {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush sends each printed line to the buffer at once.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(args);
        } finally {
            // Restored in finally so later tests print normally even when main throws.
            System.setOut(original);
        }
        return out.toString();
    }

    private static File image(File dir, String name, String format, int w, int h, Color color) throws IOException
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        // One solid color fills the image, so any pixel inside its thumbnail should keep that
        // color, which assertRed relies on.
        g.fillRect(0, 0, w, h);
        g.dispose();
        File f = new File(dir, name);
        // ImageIO.write returns false when no writer handles the format, so an unsupported format
        // name fails here.
        assertTrue(ImageIO.write(img, format, f));
        return f;
    }

    private static Properties cache(File dir) throws IOException
    {
        Properties p = new Properties();
        // The cache file sits inside the scanned folder; opening it throws if the run wrote none.
        try (FileInputStream in = new FileInputStream(new File(dir, ".contact_sheet.dat"))) {
            p.load(in);
        }
        return p;
    }

    private static void assertRed(BufferedImage sheet, int x, int y)
    {
        Color c = new Color(sheet.getRGB(x, y));
        // The sheet is lossy JPEG, so the check allows a margin instead of demanding pure red.
        assertTrue("expected red at " + x + "," + y + " but was " + c,
                   c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60);
    }

    @Test
    public void refusesNoArgumentOrMissingPath()
    {
        String out = run();
        assertTrue(out.contains("Please specify a path to start from."));
        assertFalse(out.contains("starting scan"));

        // A child of the temporary root that is never created.
        out = run(new File(tmp.getRoot(), "nowhere").getPath());
        assertTrue(out.contains("The specified path does not exist."));
        assertFalse(out.contains("starting scan"));
    }

    @Test
    public void scanWritesSheetAndCacheInEveryFolderWithImages() throws IOException
    {
        File root = tmp.newFolder("my pics");
        File sub = new File(root, "sub");
        File empty = new File(root, "empty");
        sub.mkdir();
        empty.mkdir();
        // Thumbnails are 230 px wide: 115, 230 and 460 px high in the first row, 172 in the second.
        image(root, "a.png", "png", 400, 200, Color.RED);
        image(root, "b.gif", "gif", 300, 300, Color.GREEN);
        image(root, "c.jpg", "jpg", 230, 460, Color.BLUE);
        // The uppercase extension still counts as an image, while notes.txt is left out of the
        // count of 4.
        image(root, "d.JPG", "jpg", 800, 600, Color.YELLOW);
        Files.writeString(new File(root, "notes.txt").toPath(), "not an image");
        image(sub, "e.png", "png", 100, 100, Color.RED);
        Files.writeString(new File(empty, "readme.txt").toPath(), "no images here");

        String path = root.getPath();
        int space = path.lastIndexOf(' ');
        // Splitting the path at its last space, into ".../my" and "pics", checks that Main joins
        // its arguments back into one path.
        String out = run(path.substring(0, space), path.substring(space + 1));
        assertTrue(out, out.contains("Creating contact sheet of 4 thumbnails"));

        BufferedImage sheet = ImageIO.read(new File(root, "_contact_sheet.jpg"));
        // 890 = 4 × 50 + 3 × 230: three thumbnails per row, with a 50 px gap before each and after
        // the last.
        assertEquals(890, sheet.getWidth());
        // Row one is as tall as c.jpg's 460 px thumbnail; d.JPG's 800x600 scales to 230x172, alone
        // in row two.
        assertEquals(50 + 460 + 50 + 172 + 50 + 100, sheet.getHeight());
        // Centre of a.png's 230x115 thumbnail in the top-left cell: x = 50 + 230 / 2, y = 50 + 115
        // / 2.
        assertRed(sheet, 50 + 115, 50 + 57);

        Properties cache = cache(root);
        assertEquals(Set.of("a.png", "b.gif", "c.jpg", "d.JPG"), cache.stringPropertyNames());
        // Each cached value is the file's lastModified written as a decimal string.
        for (String name: cache.stringPropertyNames())
            assertEquals("" + new File(root, name).lastModified(), cache.getProperty(name));

        BufferedImage subSheet = ImageIO.read(new File(sub, "_contact_sheet.jpg"));
        // e.png's 100x100 is scaled up to 230x230.
        assertEquals(50 + 230 + 50 + 100, subSheet.getHeight());
        assertFalse(new File(empty, "_contact_sheet.jpg").exists());
        assertFalse(new File(empty, ".contact_sheet.dat").exists());

        // A path that can't be listed (here a plain file) is skipped and the scan still completes.
        out = run(new File(root, "notes.txt").getPath());
        assertTrue(out, out.contains("completed scan"));
    }

    @Test
    public void unreadableImageIsSkippedButCached() throws IOException
    {
        File dir = tmp.newFolder("pics");
        Files.writeString(new File(dir, "bad.png").toPath(), "not really a png");
        image(dir, "good.png", "png", 460, 230, Color.RED);

        String out = run(dir.getPath());
        assertTrue(out, out.contains("Warning: Skipping bad.png"));

        BufferedImage sheet = ImageIO.read(new File(dir, "_contact_sheet.jpg"));
        // bad.png takes no cell; good.png's 460x230 becomes a 230x115 thumbnail.
        assertEquals(50 + 115 + 50 + 100, sheet.getHeight());
        assertRed(sheet, 50 + 115, 50 + 57);
        // The cache lists every image file found, not only those that decoded.
        assertEquals(Set.of("bad.png", "good.png"), cache(dir).stringPropertyNames());
    }

    @Test
    public void secondRunSkipsUnchangedFolder() throws IOException
    {
        File dir = tmp.newFolder("pics");
        image(dir, "a.png", "png", 100, 100, Color.RED);
        run(dir.getPath());
        File sheet = new File(dir, "_contact_sheet.jpg");
        // Backdating the sheet makes any rewrite on the next run visible.
        sheet.setLastModified(OLD_TIME);

        String out = run(dir.getPath());
        assertTrue(out, out.contains("Skipping '" + dir + "' - no changes."));
        // The sheet is not rewritten when the cached times still match the files.
        assertEquals(OLD_TIME, sheet.lastModified());
        assertEquals(Set.of("a.png"), cache(dir).stringPropertyNames());
    }

    @Test
    public void addedChangedOrRemovedImageRebuildsSheetAndCache() throws IOException
    {
        File dir = tmp.newFolder("pics");
        File a = image(dir, "a.png", "png", 100, 100, Color.RED);
        run(dir.getPath());
        File sheet = new File(dir, "_contact_sheet.jpg");

        sheet.setLastModified(OLD_TIME);
        image(dir, "b.png", "png", 100, 100, Color.RED);
        run(dir.getPath());
        assertNotEquals(OLD_TIME, sheet.lastModified());
        assertEquals(Set.of("a.png", "b.png"), cache(dir).stringPropertyNames());

        sheet.setLastModified(OLD_TIME);
        // Only the time changes, not the pixels, and this alone counts as a change.
        a.setLastModified(OLD_TIME);
        run(dir.getPath());
        assertNotEquals(OLD_TIME, sheet.lastModified());
        // The cache now holds a.png's new time.
        assertEquals("" + OLD_TIME, cache(dir).getProperty("a.png"));

        sheet.setLastModified(OLD_TIME);
        a.delete();
        run(dir.getPath());
        assertNotEquals(OLD_TIME, sheet.lastModified());
        // A deleted image drops out of the cache and forces a rebuild.
        assertEquals(Set.of("b.png"), cache(dir).stringPropertyNames());
    }
}
