/*
 * Drives the Monocle plug-in end to end as the host would: the options dialog is answered on a
 * helper thread, R is run on a generated 60-cell sample, and the files, gates, gene sets and
 * layouts it leaves are checked against one another. The answer helper must be called before the
 * call that shows the dialog, since modal dialogs block the calling thread until they close. Each
 * test builds its own plug-in, so a random run ID ties every output file and name to its instance.
 * Other tests check the written script against its template line by line, and cover aborting, the
 * chosen working folder and restoring saved settings.
 */
package logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.flowjo.lib.parameters.ParameterSelectionPanel;
import com.flowjo.lib.parameters.ParameterSet;
import com.flowjo.lib.parameters.ParameterSetCollection;
import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.SeqGeqExternalAlgorithmResults;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.xml.SElement;
import host.PluginHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in's jobs, driven through the host example's steps; dialogs are answered as a user would. */
class MonocleTest {

    /**
     * Serves as the export folder and, unless another working folder is chosen, as the folder
     * where the script and R's output files go.
     */
    @TempDir
    File dir;

    /**
     * A sample of 60 cells along a trajectory that branches halfway: genes rise, fall, or rise on one branch.
     * Its seed gives states that hold no gene (states 1, 3 and 4 of 5 hold genes).
     */
    private SElement sample() throws Exception {
        // A fixed seed gives the same counts, and hence the same states, on every run.
        Random random = new Random(1);
        StringBuilder csv = new StringBuilder("G1,G2,G3,G4,G5,G6,G7,G8,G9,G10,G11,G12\n");
        for (int cell = 0; cell < 60; cell++) {
            double time = random.nextDouble();
            int branch = random.nextInt(2);
            for (int gene = 0; gene < 12; gene++) {
                // late stays 0 until time 0.5, then rises linearly to 1: time 0.75 gives 0.5.
                double late = Math.max(0, time - 0.5) * 2;
                // gene / 3 gives each group of three genes one of four profiles: G1-G3 rise with
                // time, G4-G6 fall, G7-G9 rise late on branch 1 and G10-G12 rise late on branch 0.
                // The mean therefore runs from 2 to 32.
                double mean = 2 + 30 * new double[]{time, 1 - time, late * branch, late * (1 - branch)}[gene / 3];
                int count = 0;
                // Draws a Poisson count with the given mean by multiplying uniform numbers until
                // the product drops to exp(-mean) or below; for mean 2 that bound is about 0.135.
                for (double p = random.nextDouble(); p > Math.exp(-mean); p *= random.nextDouble()) {
                    count++;
                }
                // A comma follows each of the first 11 counts and a line break follows the 12th.
                csv.append(count).append(gene < 11 ? "," : "\n");
            }
        }
        File file = new File(dir, "sample.csv");
        Files.writeString(file.toPath(), csv);
        return PluginHost.queryFor(file);
    }

    /** Answers the next dialog of that title: fill sets its fields, then the button is pressed. */
    private static void answer(String title, Consumer<Container> fill, String button) {
        // The answer runs on its own thread because the dialog is modal and the test thread stays
        // blocked inside the plug-in call until the dialog closes.
        Thread answering = new Thread(() -> {
            try {
                // Polls every 50 ms up to 600 times, about 30 seconds; if no dialog of that title
                // shows by then, the thread ends without pressing anything.
                for (int wait = 0; wait < 600; wait++) {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog dialog && dialog.isShowing() && title.equals(dialog.getTitle())) {
                            // A dialog shown resets its option pane's value when its shown event is
                            // handled: pressing before that would be lost.
                            Thread.sleep(300);
                            // invokeAndWait does the filling and the click on the Swing event
                            // thread, where Swing components are meant to be changed.
                            SwingUtilities.invokeAndWait(() -> {
                                fill.accept(dialog);
                                find(dialog, AbstractButton.class, button).get(0).doClick();
                            });
                            return;
                        }
                    }
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        answering.setDaemon(true);
        answering.start();
    }

    /** The components of that type, and with that text when text is given, in the order shown. */
    private static <T extends Component> List<T> find(Container container, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            // A text is only compared on AbstractButton, so a text may be given only when
            // searching buttons. The search goes depth first through getComponents, which fixes
            // the order that get(0) relies on.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container inner) {
                found.addAll(find(inner, type, text));
            }
        }
        return found;
    }

    private static Consumer<Container> check(String box) {
        return dialog -> find(dialog, AbstractButton.class, box).get(0).setSelected(true);
    }

    /** OK in the options dialog with the genes and the three filter values given. */
    private static void options(List<String> genes, String filters, String... boxes) {
        answer("Monocle Plugin", dialog -> {
            // Genes that the sample lacks are dropped by the panel, so only known names end up
            // selected.
            find(dialog, ParameterSelectionPanel.class, null).get(0).setSelectedParameters(genes);
            List<RangedDoubleTextField> fields = find(dialog, RangedDoubleTextField.class, null);
            // The three space-separated values go to the first three ranged fields in their order
            // in the dialog; the script test below shows they become the mean expression, cell
            // count and q-value filters.
            String[] values = filters.split(" ");
            for (int f = 0; f < 3; f++) {
                fields.get(f).setText(values[f]);
            }
            for (String box : boxes) {
                check(box).accept(dialog);
            }
        }, "OK");
    }

    @Test
    void identityIsAStableNameTheVersionAndTheIcon() {
        Monocle plugin = new Monocle();
        String name = plugin.getName();
        // The name ends in four random characters; the second call must return the same name, so
        // the name is fixed on the first call.
        assertTrue(name.matches("Monocle_ID_[A-Z0-9]{4}"), name);
        assertEquals(name, plugin.getName());
        assertEquals("1.1", plugin.getVersion());
        assertNotNull(plugin.getIcon());
    }

    @Test
    void runReturnsDerivedParametersStateGatesGeneSetsAndThenALayout() throws Exception {
        SElement query = sample();
        Monocle plugin = new Monocle();
        // The run ID is those four characters, and every output file and parameter name of this
        // run carries it.
        String runID = plugin.getName().substring("Monocle_ID_".length());
        // No gene is passed in, but the "Select all parameters" box is ticked.
        options(List.of(), "1 10 0.05", "Select all parameters", "Plot Monocle Genes");
        SeqGeqExternalAlgorithmResults results = (SeqGeqExternalAlgorithmResults) PluginHost.run(plugin, query, dir);

        List<String> analysis = Files.readAllLines(results.getCSVFile().toPath());
        // A header and one row for each of the 60 cells.
        assertEquals(61, analysis.size());
        assertEquals(String.format("Monocle_X_%1$s,Monocle_Y_%1$s,Monocle_Pseudotime_%1$s,Monocle_State_%1$s", runID), analysis.get(0));
        // The second line of the states file holds the number of states; one gate per state is
        // expected, the last one named after that number.
        int states = Integer.parseInt(Files.readAllLines(new File(dir, "States_" + runID + ".csv").toPath()).get(1));
        assertEquals(states, results.getGatingML().split("<gating:RectangleGate ").length - 1);
        assertTrue(results.getGatingML().contains("gating:id=\"Monocle_" + runID + "_State_" + states + "\""));
        assertEquals(List.of(new File(dir, "DOGS_Pseudotime_" + runID + ".csv")), results.getDerivedObservationsCsvFiles());
        assertTrue(results.getDerivedObservationsCsvFiles().get(0).exists());
        ParameterSetCollection genes = results.getParameterSetCollections().get(0);
        assertEquals("Monocle_" + runID + "_Genes", genes.getName());
        // Each gene is in the set of the state that the script gave it.
        Map<String, List<String>> genesOfStates = new HashMap<>();
        // After a header, each row of the gene-set file is a gene and its state, separated by a
        // comma.
        List<String> rows = Files.readAllLines(new File(dir, "GeneSets_" + runID + ".csv").toPath());
        for (String row : rows.subList(1, rows.size())) {
            String[] geneAndState = row.split(",");
            genesOfStates.computeIfAbsent("Monocle_" + runID + "_State_" + geneAndState[1], state -> new ArrayList<>()).add(geneAndState[0]);
        }
        assertEquals(genesOfStates, genes.getParameterSets().stream().collect(Collectors.toMap(ParameterSet::getName, ParameterSet::getParameterNames)));
        // A second prompt on a plug-in that has already run is expected to return false, and no
        // dialog is answered for it.
        assertFalse(plugin.promptForOptions(query, new ArrayList<>()));

        // The layout is checked only once it exists, since waitForLayouts waits for it.
        List<Layout> layouts = PluginHost.waitForLayouts(FJPluginHelper.getSample(query));
        assertEquals(List.of("Monocle_" + runID + "_DerivedParameters"), layouts.stream().map(Layout::getName).toList());
        List<GraphSpec> charts = layouts.get(0).getFigList().stream().map(f -> f.getGraphSpec()).toList();
        assertTrue(charts.size() > 2);
        // The first two charts plot X against Y, coloured by pseudotime and then by state; the
        // third has pseudotime on its x axis.
        for (GraphSpec chart : charts.subList(0, 2)) {
            assertEquals("Monocle_X_" + runID, chart.getXAxisName());
            assertEquals("Monocle_Y_" + runID, chart.getYAxisName());
        }
        assertEquals("Monocle_Pseudotime_" + runID, charts.get(0).getHeatMapStatParameter());
        assertEquals("Monocle_State_" + runID, charts.get(1).getHeatMapStatParameter());
        assertEquals("Monocle_Pseudotime_" + runID, charts.get(2).getXAxisName());
    }

    @Test
    void writtenScriptHoldsEveryTemplateLineWithTheTokensFilled() throws Exception {
        Monocle plugin = new Monocle();
        String runID = plugin.getName().substring("Monocle_ID_".length());
        File script = plugin.writeMonocleScript(new File(dir, "in.csv"), "in.csv", List.of(), dir);
        List<String> template = Files.readAllLines(new File("src/main/resources/logic/Monocle_Template.R").toPath());
        List<String> written = Files.readAllLines(script.toPath());
        // The written script has one line more than the template. Lines are compared at the same
        // index, so the extra line must come after the last template line.
        assertEquals(template.size(), written.size() - 1);
        for (int line = 0; line < template.size(); line++) {
            if (!template.get(line).contains("SG_")) {
                assertEquals(template.get(line), written.get(line));
            }
        }
        assertFalse(written.toString().contains("SG_"));
        // Filter values are written as doubles (10 as "10.0"); the output folder is the canonical
        // path followed by a separator, while the sample path is the absolute path.
        String[] filled = {"sampleFile <- \"" + new File(dir, "in.csv").getAbsolutePath() + "\"",
            "outputFolder <- \"" + dir.getCanonicalPath() + File.separator + "\"", "runID <- \"" + runID + "\"",
            "meanExpressionFilter <- 1.0", "numCellsExpressionFilter <- 10.0", "qValThreshold <- 0.05"};
        for (String line : filled) {
            assertTrue(written.contains(line), line);
        }
    }

    @Test
    void runWithoutAPendingRunTheSampleFileOrAGenePassingTheFiltersGivesEmptyResults() throws Exception {
        SElement query = sample();
        // With no prompt answered there is no pending run, so no CSV comes back and no script is
        // written.
        ExternalAlgorithmResults notPending = new Monocle().invokeAlgorithm(query, new File(dir, "sample.csv"), dir);
        assertNull(notPending.getCSVFile());
        assertFalse(new File(dir, "SeqGeqPlugin_Monocle.R").exists());

        Monocle plugin = new Monocle();
        options(List.of("G1"), "1 10 0.05");
        assertTrue(plugin.promptForOptions(query, new ArrayList<>()));
        // The missing sample file is expected to raise a message dialog, so its answer is queued
        // before invokeAlgorithm is called.
        answer("Message", dialog -> { }, "OK");
        ExternalAlgorithmResults noSample = plugin.invokeAlgorithm(query, new File(dir, "missing.csv"), dir);
        assertNull(noSample.getCSVFile());
        assertNull(noSample.getGatingML());

        // A file left by an earlier run is planted here; a mean filter of 100000 lets no gene
        // pass, and the run must both return no CSV and delete that file.
        Files.writeString(new File(dir, "Monocle_Analysis.csv").toPath(), "Monocle_X_EARLIER\n1\n");
        options(List.of("G1", "G2"), "100000 10 0.05");
        ExternalAlgorithmResults filteredOut = PluginHost.run(new Monocle(), query, dir);
        assertNull(filteredOut.getCSVFile());
        assertFalse(new File(dir, "Monocle_Analysis.csv").exists());
    }

    private String script(Monocle plugin) throws Exception {
        return Files.readString(plugin.writeMonocleScript(new File(dir, "in.csv"), "in.csv", List.of(), dir).toPath());
    }

    @Test
    void optionsOkHandsOnTheChoicesAndCancelOrNoSampleAborts() throws Exception {
        SElement query = sample();
        Monocle plugin = new Monocle();
        List<String> chosen = new ArrayList<>();
        options(List.of("G2", "G5"), "2.5 3 0.01");
        assertTrue(plugin.promptForOptions(query, chosen));
        // CellId is appended after the chosen genes.
        assertEquals(List.of("G2", "G5", "CellId"), chosen);
        assertEquals(chosen, plugin.getParameters());
        assertEquals(ExportFileTypes.CSV_PIR_SCALE, plugin.useExportFileType());
        String script = script(plugin);
        // The cell count "3" is written as 3.0, like the other filters, as a double.
        for (String line : new String[]{"meanExpressionFilter <- 2.5", "numCellsExpressionFilter <- 3.0", "qValThreshold <- 0.01"}) {
            assertTrue(script.contains(line), line);
        }

        Monocle cancelled = new Monocle();
        answer("Monocle Plugin", dialog -> { }, "Cancel");
        assertFalse(cancelled.promptForOptions(query, new ArrayList<>()));
        assertNull(cancelled.getParameters());
        assertEquals(ExportFileTypes.NONE, cancelled.useExportFileType());
        // No dialog is answered for this call, so a query without a sample must return false
        // before any dialog is shown.
        assertFalse(new Monocle().promptForOptions(new SElement("FJML"), new ArrayList<>()));
    }

    @Test
    void workingFolderIsChosenWithOkAndCancelThereAborts() throws Exception {
        SElement query = sample();
        Monocle plugin = new Monocle();
        String runID = plugin.getName().substring("Monocle_ID_".length());
        File chosen = new File(dir, "chosen");
        chosen.mkdir();
        options(List.of("G1"), "1 10 0.05", "Change Monocle working directory");
        // Ticking "Change Monocle working directory" makes a folder dialog follow the options
        // dialog; its chooser is given the folder before OK.
        answer("Select Directory", dialog -> find(dialog, JFileChooserMV.class, null).get(0).setSelectedFile(chosen), "OK");
        assertTrue(plugin.promptForOptions(query, new ArrayList<>()));
        plugin.invokeAlgorithm(query, new File(dir, "sample.csv"), dir);
        assertTrue(new File(chosen, "SeqGeqPlugin_Monocle.R").exists());
        assertFalse(new File(dir, "SeqGeqPlugin_Monocle.R").exists());
        // The chosen folder is kept in the plug-in's settings under a key that ends in the run ID.
        assertEquals(chosen.getAbsolutePath(), plugin.getElement().getString("selectedOutputFile" + runID));

        options(List.of("G1"), "1 10 0.05", "Change Monocle working directory");
        // All three answers are queued before the prompt; each thread waits for its own title, so
        // the dialogs may show one after another.
        answer("Select Directory", dialog -> { }, "Cancel");
        answer("Message", dialog -> { }, "OK");
        assertFalse(new Monocle().promptForOptions(query, new ArrayList<>()));
    }

    @Test
    void savedSettingsRestoreTheNameGenesAndFiltersAfterAnotherInstanceNamedItself() throws Exception {
        SElement query = sample();
        Monocle plugin = new Monocle();
        String name = plugin.getName();
        options(List.of("G1"), "2.5 10 0.05");
        assertTrue(plugin.promptForOptions(query, new ArrayList<>()));
        SElement saved = plugin.getElement();
        // Another instance naming itself must not change the run ID already used by this one's
        // script.
        new Monocle().getName();
        assertTrue(script(plugin).contains("runID <- \"" + name.substring("Monocle_ID_".length()) + "\""));

        Monocle restored = new Monocle();
        // setElement must restore the name, the genes with CellId appended, and the filter values.
        restored.setElement(saved);
        assertEquals(name, restored.getName());
        assertEquals(List.of("G1", "CellId"), restored.getParameters());
        assertTrue(script(restored).contains("meanExpressionFilter <- 2.5"));
    }
}
