/*
 * Walks a directory tree from the path given on the command line and keeps a contact-sheet JPEG of
 * the images in each folder up to date. For every readable directory, scan loads a hidden
 * properties cache of image names and modification times, and checkForDifferences compares it with
 * the folder. On a change, each image is scaled to a fixed width, the cache is rewritten, and the
 * thumbnails are laid out three per row with centred file names and a footer. A first pass records
 * row heights and a second pass draws with them. Subdirectories are then scanned recursively.
 */
package telmemex;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

public class Main {

    /**
     * Written into each changed directory. isImageFile excludes this exact name, so a later scan
     * never thumbnails or caches its own output.
     */
    private static final String  CONTACT_SHEET_FILE        = "_contact_sheet.jpg";
    /**
     * Every thumbnail is scaled to exactly this width, and both the sheet width and the column
     * step are derived from it.
     */
    private static final int     CONTACT_SHEET_THUMB_WIDTH = 230;
            
    public static void main(String[] args)
    {
        System.out.println("TelmeMex v1.1.");
        if (args.length == 0) {
            System.out.println("Please specify a path to start from.");
            return;
        }
        // Arguments are joined with single spaces, so an unquoted path containing spaces that the
        // shell split apart becomes one path again, though runs of several spaces collapse to one.
        String path = "";
        boolean first = true;
        for (String s: args)
        {
            if (!first)
                path += " ";
            path += s;
            first = false;
        }
        
        File dir = new File(path);
        if (!dir.exists()) {
            System.out.println("The specified path does not exist.");
            return;
        }
        System.out.println("TelmeMex: starting scan from '" + dir + "' at " + new Date());
        scan(dir);
        System.out.println("TelmeMex: completed scan at " + new Date());
    }

    /**
     * An interruption just ends the pause early and is otherwise ignored, so callers never see
     * InterruptedException.
     */
    private static void safeSleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }
    
    /**
     * Processes one directory, then recurses depth-first into every subdirectory whether or not
     * this one was rebuilt. The hidden cache file maps image file names to lastModified values
     * stored as strings.
     */
    private static void scan(File dir)
    {
        safeSleep(500);
        
        // listFiles() gives null for a folder that can't be read (or a plain file), so skip it.
        if (dir.listFiles() == null) {
            System.out.println("Skipping '" + dir + "' - cannot list its files.");
            return;
        }

        // A missing or unreadable cache leaves the Properties empty, so every image present counts
        // as new below.
        File cachefile = new File(dir, ".contact_sheet.dat");
        Properties lastUpdatedCache = new Properties();
        if (cachefile.exists()) {
            try (FileInputStream in = new FileInputStream(cachefile)) {
                lastUpdatedCache.load(in);
            } catch (IOException e) {
                System.out.println("Failed to read " + cachefile + ": " + e);
            }
        }

        // Check if we need to update this one!
        boolean differences = checkForDifferences(lastUpdatedCache, dir);

        if (!differences) {
            System.out.println("Skipping '" + dir + "' - no changes.");
        } else {
            Map<File,BufferedImage> thumbnails = new LinkedHashMap<>();
            
            // The cache is rebuilt from scratch, so entries for deleted images disappear.
            if (cachefile.exists()) {
                cachefile.delete();
            }
            lastUpdatedCache = new Properties();
            
            // Create scaled versions of all the image files in this directory
            // (but not the _contact_sheet.jpg file itself).
            int maxHeight = 0;
            File[] files = dir.listFiles();
            // String.compareTo is case-sensitive by char value, so "B.jpg" sorts before "a.jpg".
            // The LinkedHashMap keeps this order for both layout passes.
            Arrays.sort(files, new Comparator<File>() {

                @Override
                public int compare(File f1, File f2)
                {
                    return f1.getName().compareTo(f2.getName());
                }
            });
            
            for (File f: files) {
                if (f.isFile() && isImageFile(f.getName())) {
                    try {
                        // Any exception, including one from a null result of createScaledImage,
                        // leaves the file off the sheet. The line after the catch still records
                        // its timestamp, so that file alone will not trigger a rebuild next run.
                        BufferedImage image = createScaledImage(f); // this can take a little while for big photos!
                        if (image.getHeight() > maxHeight)
                            maxHeight = image.getHeight();
                        thumbnails.put(f, image);
                    } catch (Exception e) {
                        System.out.println("Warning: Skipping " + f.getName() + " - thumbnail creation resulted in " + e);
                    }
                    lastUpdatedCache.put(f.getName(), "" + f.lastModified());
                    safeSleep(100);
                }
            }

            // Store in cache file
            try (FileOutputStream out = new FileOutputStream(cachefile)) {
                lastUpdatedCache.store(out, "Cache file for TelmeMex.");
            } catch (IOException e) {
                System.out.println("Failed to write directory cache data to " + cachefile + ": " + e);
            }
            
            // Now build up a contact sheet with labels
            File thumbsFile = new File(dir, CONTACT_SHEET_FILE);
            if (thumbsFile.exists())
                thumbsFile.delete();
            int width_gap = 50;
            int height_gap = 50;
            // 890 pixels: three 230-pixel columns, with a 50-pixel gap at both edges and between
            // columns.
            int contact_sheet_width = CONTACT_SHEET_THUMB_WIDTH*3 + width_gap*4;

            // One extra row is allocated. For example, 5 thumbnails give rows = 2, only
            // rowHeights[0] is filled here, and the height of the last partial row stays in
            // rowHeight after the loop.
            int rows = thumbnails.size() / 3 + 1;
            int[] rowHeights = new int[rows];
            
            int row = 0, count = 0, rowHeight = 0;
            int contact_sheet_height = height_gap;  // leave a little space at the top
            for (File f: thumbnails.keySet())
            {
                BufferedImage thumb = thumbnails.get(f);
                rowHeight = Math.max(rowHeight,thumb.getHeight());
                
                count++;
                // Every third thumbnail closes a row, adding that row's tallest thumbnail plus one
                // gap to the sheet height.
                if (count > 2) {
                    rowHeights[row] = rowHeight;
                    contact_sheet_height += rowHeight;
                    contact_sheet_height += height_gap;
                    count = 0;
                    row++;
                    rowHeight = 0;
                }
            }
            // Adds the trailing partial row (zero when the count is a multiple of three), a bottom
            // gap and room for labels. Heights 172,172,172,460,172 give 50+172+50+460+50+100 =
            // 882. With no thumbnails the sheet is 200 pixels high and shows only the footer.
            contact_sheet_height += rowHeight;
            contact_sheet_height += height_gap;
            contact_sheet_height += 100; // for the labels below the thumbnails
            
            System.out.println("Creating contact sheet of " + thumbnails.size() + " thumbnails: " + thumbsFile);
            
            BufferedImage contactSheetImage = new BufferedImage(contact_sheet_width, contact_sheet_height,
                                                                BufferedImage.TYPE_INT_RGB);   
            Graphics2D g2d = contactSheetImage.createGraphics();
            g2d.setColor(Color.BLACK);
            g2d.fillRect(0, 0, contactSheetImage.getWidth(), contactSheetImage.getHeight());
            g2d.setColor(Color.WHITE);
            Font font = new Font("monospaced", Font.PLAIN, 13);
            g2d.setFont(font);
            
            // Add all of the thumbnails to the contact sheet .jpg
            int x = width_gap;
            int y = height_gap;
            int column = 0;
            row = 0;
            for (File f: thumbnails.keySet())
            {
                BufferedImage thumb = thumbnails.get(f);
                g2d.drawImage(thumb, x, y, null);
                g2d.setColor(Color.GRAY);
                // The grey frame lies a few pixels outside the thumbnail on every side.
                g2d.drawRect(x-3, y-3, thumb.getWidth()+5, thumb.getHeight()+5);
                
                // Print filename centred underneath
                FontMetrics fontMetrics = g2d.getFontMetrics();
                int sw = fontMetrics.stringWidth(f.getName());
                g2d.setColor(Color.WHITE);
                // The name is centred on the thumbnail, with its baseline 20 pixels below it,
                // inside the gap before the next row. A name wider than the column spills
                // sideways.
                g2d.drawString(f.getName(), x + thumb.getWidth()/2-sw/2, y+thumb.getHeight()+20);
                
                column++;
                // x advances by the fixed column width, which every thumbnail matches.
                x += CONTACT_SHEET_THUMB_WIDTH;
                x += width_gap;
                
                if (column > 2) {
                    column = 0;
                    x = width_gap;
                    // Rows advance by the heights recorded in the first pass, so both loops must
                    // group thumbnails the same way: three per row, in the same order.
                    y += rowHeights[row];
                    y += height_gap;
                    row++;
                }
            }
            // Add datetime and path too
            y = contactSheetImage.getHeight()-50;
            g2d.setColor(Color.GRAY);
            g2d.drawString(""+new Date(), width_gap, y);
            y += 20;
            g2d.drawString(""+dir, width_gap, y);

            g2d.dispose();
            
            // Save contact sheet as .jpg file.
            try {
                ImageIO.write(contactSheetImage, "jpg", thumbsFile);
            } catch (IOException e) {
                System.out.println("Failed to write contact sheet file '" + thumbsFile + "': " + e);
            }
            
            System.out.println("Contact sheet written.");
        }
        
        // Check subdirectories
        for (File f: dir.listFiles()) {
            if (f.isDirectory()) {
                scan(f);
            }
        }
    }

    /**
     * Check whether any images were added, changed or removed in the directory since the last update.
     */
    private static boolean checkForDifferences(Properties lastUpdatedCache, File dir)
    {
        // Check every file in this directory for an update
        for (File f: dir.listFiles()) {
            // Returns at the first image that is new or whose timestamp string differs. A folder
            // with no images and an empty cache reports no change, so no sheet is made.
            if (f.isFile() && isImageFile(f.getName())) {
                String lastUpdated = lastUpdatedCache.getProperty(f.getName());
                if (lastUpdated == null)
                    return true;
                else if (!lastUpdated.equals("" + f.lastModified()))
                    return true;
            }
        }
        // Also check that all images that were in cache still exist
        for (Object nameObj: lastUpdatedCache.keySet()) {
            // Keys were stored by scan as file names, so the cast holds. A cached name whose file
            // is gone means an image was removed.
            String name = (String)nameObj;
            File f = new File(dir, name);
            if (!f.exists())
                return true;
        }
        return false;
    }    

    private static boolean isImageFile(String name)
    {
        // This match is exact while the extension test below ignores case, so "PHOTO.JPG" counts
        // as an image. The ".dat" cache file never matches.
        if (name.equals(CONTACT_SHEET_FILE))
            return false; // we created this one!
        name = name.toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".gif");
    }
    
    private static BufferedImage createScaledImage(File f)
    {
        System.out.print("Creating thumbnail for '" + f + "' ..");
        long start = System.currentTimeMillis();
        try {
            Image image = ImageIO.read(f);
            
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            
            // The height keeps the aspect ratio, truncated: 4000x3000 gives 0.0575 and 172.
            int t_w = CONTACT_SHEET_THUMB_WIDTH; // thumbnail width
            // Float division. Narrower images are enlarged to 230 pixels wide, and a 1000x2000
            // portrait gives 0.23 and 460.
            float scaleFactor = (float) t_w / w;
            int t_h = (int) (h * scaleFactor); // thumbnail height
            Image scaled = image.getScaledInstance(t_w, t_h, Image.SCALE_SMOOTH);

            // Drawing the scaled image into a fresh RGB buffer yields a concrete raster for the
            // sheet. Transparent areas land on the buffer's initial black.
            BufferedImage bufferedImage = new BufferedImage(t_w, t_h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = bufferedImage.createGraphics();
            g2d.drawImage(scaled, 0, 0, null);
            g2d.dispose();
            
            long finish = System.currentTimeMillis();
            // Integer division: a 1500-byte file reports 1K.
            long k = f.length() / 1024;
            System.out.println(".. Done. (" + k + "K in " + (finish-start) + "ms)");
            return bufferedImage;
        } catch (IOException ex) {
            System.out.println("Failed to scale " + f + ": " + ex);
            return null;
        }
    }
    
}
