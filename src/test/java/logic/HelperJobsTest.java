/*
 * Runs the plug-in's helper jobs on small files written into a fresh temporary folder and checks
 * their results through the host query, sample and layout objects that PluginHost and
 * FJPluginHelper give. Most tests write a sample CSV with query, pass the returned SElement to a
 * helper, then read back what the helper put into a results object, a sample's layouts or the
 * console. The tests share no state except the folder JUnit makes for each test.
 */
package logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.flowjo.lib.parameters.ParameterSetCollection;
import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.layout.presentation.Fig;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.SeqGeqExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;
import host.PluginHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The helper jobs, called as plug-in code calls them, with the host's stand-in. */
class HelperJobsTest {

    /**
     * JUnit creates this folder anew for each test and deletes it afterwards, so files written by
     * one test never reach another.
     */
    @TempDir
    File dir;

    /**
     * Writes a sample with genes G1 and G2 and two cells under the given name, then returns the
     * host query for that file; each test that needs a sample starts here.
     */
    private SElement query(String name) throws Exception {
        File csv = new File(dir, name);
        Files.writeString(csv.toPath(), "G1,G2\n1,2\n3,4\n");
        return PluginHost.queryFor(csv);
    }

    @Test
    void saltStringIsUpperCaseLettersAndDigitsOfTheLength() {
        // The pattern allows only upper-case letters and digits, exactly 12 of them; a length of
        // zero is expected to give the empty string, not null.
        assertTrue(Utilities_MVP.getSaltString(12).matches("[A-Z0-9]{12}"));
        assertEquals("", Utilities_MVP.getSaltString(0));
    }

    @Test
    void bothCsvListsTrimNamesAndDropEmptyOnes() {
        // Example: " a , ,b,c " splits into " a ", " ", "b" and "c "; trimming gives "a", "", "b",
        // "c", and the blank one is dropped. Both helpers must agree, and null must give an empty
        // list rather than null.
        assertEquals(List.of("a", "b", "c"), Utilities_MVP.csvtoArrayList(" a , ,b,c "));
        assertEquals(List.of("a", "b", "c"), Monocle.csvtoArrayList(" a , ,b,c "));
        assertTrue(Utilities_MVP.csvtoArrayList(null).isEmpty());
        assertTrue(Monocle.csvtoArrayList(null).isEmpty());
    }

    @Test
    void checkFileExtensionAddsOnlyAMissingExtension() {
        // The extension check ignores case, so "x.CSV" is kept as it is, while "x.txt" gets ".csv"
        // added after its own extension rather than in place of it.
        assertEquals(new File("x.CSV"), Utilities_MVP.checkFileExtension(new File("x.CSV"), "csv"));
        assertEquals(new File("x.txt.csv"), Utilities_MVP.checkFileExtension(new File("x.txt"), "csv"));
    }

    @Test
    void gatingMLHasOneRangeGatePerLevelFromZero() throws Exception {
        SeqGeqExternalAlgorithmResults results = new SeqGeqExternalAlgorithmResults();
        // With level 2 there are gates for levels 0, 1 and 2, so three gates. Each is centred on
        // its level with a half width of 0.4: level 0 gives -0.4 to 0.4, level 2 gives 1.6 to 2.4.
        Utilities_MVP.addGatingML(query("gates.csv"), results, 2, "Cluster", "Gate");
        String xml = results.getGatingML();
        // Splitting on the gate tag gives one more piece than there are gates, hence the minus
        // one.
        assertEquals(3, xml.split("<gating:RectangleGate ").length - 1);
        assertTrue(xml.contains("gating:id=\"Gate0\"><gating:dimension gating:min=\"-0.4\" gating:max=\"0.4\">"));
        assertTrue(xml.contains("gating:id=\"Gate2\"><gating:dimension gating:min=\"1.6\" gating:max=\"2.4\">"
                + "<data-type:fcs-dimension data-type:name=\"Cluster\"/>"));
    }

    @Test
    void geneSetsBecomeOneCollectionAndAnEmptyMapAddsNone() throws Exception {
        SeqGeqExternalAlgorithmResults results = new SeqGeqExternalAlgorithmResults();
        // The first call, with an empty map, must add no collection, so get(0) below can only be
        // the collection from the second call.
        new Utilities_MVP().addGeneSetsToResult(query("sets.csv"), 2, results, Map.of(), "Genes", "State_");
        assertTrue(results.getParameterSetCollections().isEmpty());
        new Utilities_MVP().addGeneSetsToResult(query("sets.csv"), 2, results,
                Map.of(1, List.of("G1"), 2, List.of("G2", "G3")), "Genes", "State_");
        ParameterSetCollection collection = results.getParameterSetCollections().get(0);
        assertEquals("Genes", collection.getName());
        // Both sides are compared as maps, so the order in which the two sets were added does not
        // matter; each set name is the prefix followed by the state number.
        assertEquals(Map.of("State_1", List.of("G1"), "State_2", List.of("G2", "G3")),
                Map.of(collection.getParameterSets().get(0).getName(), collection.getParameterSets().get(0).getParameterNames(),
                        collection.getParameterSets().get(1).getName(), collection.getParameterSets().get(1).getParameterNames()));
    }

    /**
     * The missing file sits second among the four, so a layout that reserved a slot for it would
     * show the later images one step further along.
     */
    private List<File> images() throws Exception {
        File a = new File(dir, "a.png");
        File b = new File(dir, "b.png");
        File c = new File(dir, "c.png");
        for (File f : List.of(a, b, c)) {
            Files.write(f.toPath(), new byte[]{1});
        }
        return List.of(a, new File(dir, "missing.png"), b, c);
    }

    private static String positions(Layout layout) {
        // Gives the top-left corner of each figure, in figure order, as "x,y".
        return layout.getFigList().stream().map(Fig::getLocation).map(p -> p.x + "," + p.y).toList().toString();
    }

    @Test
    void imagesAreLaidOutInAGridSkippingMissingFiles() throws Exception {
        Sample sample = FJPluginHelper.getSample(query("images.csv"));
        assertTrue(Utilities_MVP.addImageToLE(images(), sample, "Grid", 1, true, true));
        assertTrue(Utilities_MVP.addImageToLEOLD(images(), sample, "Row", 1, true, false));
        assertFalse(Utilities_MVP.addImageToLEOLD(List.of(new File(dir, "none.png")), sample, "None", 1, true, true));
        List<Layout> layouts = sample.getWorkspace().getLayoutEditor().getLayouts();
        assertEquals("Grid", layouts.get(0).getName());
        // Figures are expected 500 apart across and 525 apart down: the third image wraps to a new
        // row at 0,525, while the row layout below keeps all three on one row, at x = 0, 500 and
        // 1000.
        assertEquals("[0,0, 500,0, 0,525]", positions(layouts.get(0)));
        assertEquals("Row", layouts.get(1).getName());
        assertEquals("[0,0, 500,0, 1000,0]", positions(layouts.get(1)));
        // A call with only a missing file returns false but still leaves a third layout, which
        // holds no figure.
        assertEquals("[]", positions(layouts.get(2)));
    }

    @Test
    void openFolderReportsAMissingFile() throws Exception {
        // System.out is replaced to capture what openFolder prints; it is restored in finally, so
        // later tests print to the console even if openFolder throws.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Utilities_MVP.openFolder(new File(dir, "missing"));
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("File Not Found"));
    }

    @Test
    void popNodesAreTheGatesElseTheSampleNode() throws Exception {
        SElement query = query("pops.csv");
        PopNode sampleNode = FJPluginHelper.getSample(query).getSampleNode();
        // With no gates only the sample node is returned; once a gate exists, only the gates are
        // returned and the sample node is not. A query without a sample gives null, not an empty
        // list.
        assertEquals(List.of(sampleNode), new Populations_Utility().getPopNodes(query));
        PopNode gate = new PopNode(sampleNode.getSample(), "Gate");
        sampleNode.addGate(gate);
        assertEquals(List.of(gate), new Populations_Utility().getPopNodes(query));
        assertNull(new Populations_Utility().getPopNodes(new SElement("FJML")));
    }
}
