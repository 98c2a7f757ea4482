package logic;

import com.flowjo.lib.parameters.ParameterSet;
import com.flowjo.lib.parameters.ParameterSetCollection;
import com.treestar.flowjo.application.leditor.LEditor;
import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.core.Sample;
import com.treestar.layout.editor.Editor;
import com.treestar.layout.presentation.FigFactory;
import com.treestar.layout.presentation.FigImage;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.SeqGeqExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.awt.Desktop;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

public class Utilities_MVP {
    
    /**
     * Returns exactly length characters drawn from the 36 upper-case letters and digits; zero or a
     * negative length gives an empty string.
     */
    public static String getSaltString(int length) {
        
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        
        while (salt.length() < length) { // length of the random string.
            // nextFloat is below 1, so index stays between 0 and 35 and never reaches the string
            // length.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        
        return salt.toString();
        
    }
    
    /** Take the input string and split it on comma delimiters into an ArrayList.
    * @param crunchifyCSV A string of names separated by commas
    * @return the list of trimmed names
    */
    public static ArrayList<String> csvtoArrayList(String crunchifyCSV) {
        
        //make ArrayList
        ArrayList<String> crunchifyResult = new ArrayList<>();
        
        //if crunchifyCSV exists, split on , and trim any whitespace
        if (crunchifyCSV != null) {
            // The pattern takes in the whitespace around each comma. For example, "a , b,,c"
            // splits into "a", "b", "" and "c". Trailing empty items are dropped by split.
            String[] splitData = crunchifyCSV.split("\\s*,\\s*");
            
            for (String item : splitData) {
                
                //if there is whitespace left over, skip adding it to the list
                if (item != null && item.trim().length() != 0) {
                    // Whitespace before the first name and after the last is left by the split,
                    // hence the trim.
                    crunchifyResult.add(item.trim());
                }
            }
        }
        
        return crunchifyResult;
        
    }
    
    /**
     * Writes clusters + 1 RectangleGates, one for each level 0..clusters inclusive, with ids
     * GateName0 to GateName{clusters}. Each gate spans its level ± 0.4 on ParameterName. For
     * example, level 2 covers 1.6 to 2.4, so adjacent gates never overlap. The parameters list is
     * only printed.
     */
    public static void addGatingML(SElement fcmlQueryElement, ExternalAlgorithmResults result, int clusters, String ParameterName, String GateName) {
        System.out.println("Levels found: " + clusters);
        List<String> parameters = FJPluginHelper.getParameterNames(fcmlQueryElement);
        System.out.println("Parameters: " + parameters);

        SElement gate = new SElement("gating:Gating-ML");

            for (int i = 0; i <= clusters; i++) {

                SElement rangeGateElem = new SElement("gating:RectangleGate");
                rangeGateElem.setString("gating:id", GateName + i);
                gate.addContent(rangeGateElem); // add the contents SElement to the parentElement

                SElement dimElem = new SElement("gating:dimension");
                dimElem.setDouble("gating:min", i - 0.4);
                dimElem.setDouble("gating:max", i + 0.4);

                rangeGateElem.addContent(dimElem); // add the contents SElement to the parentElement

                SElement fcsDimElem = new SElement("data-type:fcs-dimension");
                fcsDimElem.setString("data-type:name", ParameterName);
                dimElem.addContent(fcsDimElem); // add the contents SElement to the parentElement

            }
            
            System.out.println("Added gatingML to result, return to SeqGeq.");
            // The whole Gating-ML document is serialised once, after every gate is attached.
            result.setGatingML(gate.toString());
}
    
    /** Use this to check that the file is the correct file extension, add if not
     * @param selectedFile
     * @return 
     */
    public static File checkFileExtension(File selectedFile, String fileExtension){
        // The match ignores case, so "x.CSV" is kept for "csv", while "x.txt" becomes "x.txt.csv".
        // fileExtension is expected without the dot.
        if (!FilenameUtils.getExtension(selectedFile.getName()).equalsIgnoreCase(fileExtension)) {
            selectedFile = new File(selectedFile.toString() + '.' + fileExtension);
        }
        return(selectedFile);
    }
    
    /**
     * Makes one ParameterSet per map key, named geneSetName plus the key. An empty map adds no
     * collection to the result. genesets is only printed.
     */
    public void addGeneSetsToResult(SElement fcmlQueryElement, int genesets, SeqGeqExternalAlgorithmResults result, Map<Integer, List<String>> geneSets, String collectionName, String geneSetName) {

            System.out.println("Started adding gene sets to SeqGeq.");
            if (geneSets.keySet().size() < 1) {
                System.out.println("Gene set size is less than 1, skip adding gene sets.");
            } else {
                //create a parameter set collection object
                ParameterSetCollection psc = new ParameterSetCollection(collectionName);

                //creates a gene set object
                geneSets.keySet().forEach(i -> {
                    System.out.println("Gene sets found: " + geneSets.keySet().size() + " Levels: " + genesets);

                    ParameterSet pSet = new ParameterSet(geneSetName + i, geneSets.get(i));

                    if (pSet != null) {
                        psc.addParameterSet(pSet);
                    }

                    System.out.println("Gene Set: " + i + " : " + pSet.getParameterNames());
                });

                //done collecting gene sets to collection, add
                System.out.println("Done writing gene sets to SeqGeq.");
                // The collection goes to the result only after every set has been added to it.
                result.addParameterSetCollection(psc);
            }
    }
    
    /**
     * Returns true only if at least one listed file exists. A MalformedURLException is logged and
     * the image still counts as added.
     */
    public static boolean addImageToLEOLD(List<File> imageFile, Sample sample, String layoutName, int maxColumns, boolean showLayout, boolean addRows) {

        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();

        boolean added = false;

        System.out.println("Images: " + imageFile.size());

        int x = 0;
        int y = 0;

        int xOffset = 0;
        int yOffset = 0;

        // set up the new Layout
        Layout layout = layoutEditor.doNewTemplate();
        layout.setName(layoutName);
        layout.setShowPageBreaks(false);
        layout.setShowGrid(false);

        // loop through the images and create the layout  
        for (int i = 0; i < imageFile.size(); i++) {

            // if the image doesn't exist, skip
            if (imageFile.get(i).exists()) {

                System.out.println("Adding: " + imageFile.get(i).getAbsolutePath());
                // set the X and Y offset values based on the number of rows and columns
                xOffset = 500 * x;
                // Offsets use x and y before they advance below, so the first image sits at 0,0,
                // and each grid cell is 500 by 525.
                yOffset = 525 * y;

                // increase the number of columns
                // A new row starts once an image has been placed in column maxColumns
                // This is based on the COLUMNS being sequential, so the FIRST image will have x = 0;
                if (addRows) {
                    // With addRows, x runs 0..maxColumns, so a row holds maxColumns + 1 images.
                    // For example, maxColumns 2 gives x offsets 0, 500 and 1000, then wraps.
                    // Without it, every image stays in row 0.
                    if (x == maxColumns) {
                        x = 0;
                        y++;
                    } else {
                        x++;
                    }
                } else {
                    x++;
                }

                // Add image to layout.
                try {
                    layoutEditor.addImageUrl(new Point(xOffset, yOffset), imageFile.get(i).getAbsoluteFile().toURL());
                } catch (MalformedURLException ex) {
                    Logger.getLogger(Utilities_MVP.class.getName()).log(Level.SEVERE, null, ex);
                }

                added = true;

            } else {
                System.out.println("Could not find image " + imageFile.get(i).getAbsolutePath());
            }
        }

        return added;
    }
    
    /**
     * Uses the same grid as addImageToLEOLD but adds figures straight to the new layout. It
     * returns true even if no file exists, and a bad URL throws instead of being logged.
     */
    public static boolean addImageToLE(List<File> imageFile, Sample sample, String layoutName, int maxColumns, boolean showLayout, boolean addRows) throws MalformedURLException {

        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        Editor editor = layoutEditor.getEditor();

        int x = 0;
        int y = 0;

        int xOffset = 0;
        int yOffset = 0;

        // set up the new Layout
        Layout layout = layoutEditor.doNewTemplate();
        layout.setName(layoutName);
        layout.setShowPageBreaks(false);
        layout.setShowGrid(false);

        // loop through the images and create the layout  
        for (int i = 0; i < imageFile.size(); i++) {

            // if the image doesn't exist, skip
            if (imageFile.get(i).exists()) {

                // set the X and Y offset values based on the number of rows and columns
                xOffset = 500 * x;
                yOffset = 525 * y;

                // increase the number of columns 
                // A new row starts once an image has been placed in column maxColumns
                // This is based on the COLUMNS being sequential, so the FIRST image will have x = 0;
                if (addRows) {
                    // Same wrap rule as above: maxColumns + 1 images per row.
                    if (x == maxColumns) {
                        x = 0;
                        y++;
                    } else {
                        x++;
                    }
                } else {
                    x++;
                }

                File currentImage = imageFile.get(i);
                Point location = new Point(xOffset, yOffset);
                URL url = currentImage.toURL();
                FigImage image = FigFactory.makeFigImage(location, url, editor);
                editor.deselectAll();

                layout.getFigList().addFig(image);

                if (editor.supportsUndo()) {
                    editor.getUndoMgr().endCurrentEdit();
                }

                layoutEditor.repaint();
                editor.repaint();

            } else {
                System.out.println("Could not find image " + imageFile.get(i).getAbsolutePath());
            }
        }

        return true;
    }
    
    /**
     * Give the file and this will open it in OS respective 
     * File Explorer/Finder
     *
     * @param openFile file to be opened
     * @throws java.io.IOException
     */
    public static void openFolder(File openFile) throws IOException {

        // getDesktop throws UnsupportedOperationException where the desktop is unsupported. open
        // throws IllegalArgumentException for a missing file, which is only printed, and
        // IOException when no application can open it, which propagates.
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.open(openFile);

        } catch (IllegalArgumentException iae) {
            System.out.println("File Not Found");
        }
    }

}
