// Host example: a short stand-in of the host program (not the host itself). It loads the plug-in by class name
// and does the host's part: options dialog, export, run, results applied to the sample, layout, saved settings.
package host;

import com.flowjo.lib.parameters.ParameterSet;
import com.flowjo.lib.parameters.ParameterSetCollection;
import com.treestar.flowjo.application.leditor.LEditor;
import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigImage;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.core.SeqGeqExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginHost {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("Usage: PluginHost <sample.csv> <output folder>");
            System.exit(2);
        }
        File outputFolder = new File(args[1]);
        outputFolder.mkdirs();
        SElement query = queryFor(new File(args[0]));
        PopulationPluginInterface plugin = load();
        System.out.println("Plug-in: " + plugin.getName() + ", version " + plugin.getVersion()
                + ", icon " + (plugin.getIcon() != null ? "found" : "missing"));
        if (run(plugin, query, outputFolder) == null) {
            System.out.println("The plug-in's options were cancelled: no run.");
        } else {
            printLayouts(waitForLayouts(FJPluginHelper.getSample(query)));
        }
        SElement saved = plugin.getElement();
        System.out.println("Saved settings: " + saved);
        PopulationPluginInterface restored = load();
        restored.setElement(saved);
        System.out.println("Restored plug-in: " + restored.getName());
        System.exit(0);
    }

    public static PopulationPluginInterface load() throws ReflectiveOperationException {
        return (PopulationPluginInterface) Class.forName("logic.Monocle").getDeclaredConstructor().newInstance();
    }

    /** The query element the host hands the plug-in: it names the sample by its CSV file. */
    public static SElement queryFor(File sampleCsv) {
        SElement query = new SElement("FJML");
        query.setString("sampleFile", sampleCsv.getAbsolutePath());
        return query;
    }

    /** Options dialog, export, run and results applied to the sample; null when the dialog aborts. */
    public static ExternalAlgorithmResults run(PopulationPluginInterface plugin, SElement query, File outputFolder) throws Exception {
        if (!plugin.promptForOptions(query, new ArrayList<>())) {
            return null;
        }
        Sample sample = FJPluginHelper.getSample(query);
        File exported = new File(outputFolder, sample.getFile().getName().replaceAll("\\.csv$", "") + ".export.csv");
        if (plugin.useExportFileType() != ExportFileTypes.NONE) {
            sample.exportCsv(plugin.getParameters(), exported);
        }
        ExternalAlgorithmResults results = plugin.invokeAlgorithm(query, exported, outputFolder);
        apply(results, sample);
        return results;
    }

    /** Derived parameters, gates, gene sets and derived observations, applied and printed. */
    static void apply(ExternalAlgorithmResults results, Sample sample) throws Exception {
        if (results.getCSVFile() != null) {
            for (String name : sample.addParameters(results.getCSVFile())) {
                System.out.println("Derived parameter: " + name + " (" + sample.getValues(name).size() + " cells)");
            }
        }
        if (results.getGatingML() != null) {
            NodeList gates = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(results.getGatingML().getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("gating:RectangleGate");
            for (int g = 0; g < gates.getLength(); g++) {
                Element gate = (Element) gates.item(g);
                Element dimension = (Element) gate.getElementsByTagName("gating:dimension").item(0);
                String parameter = ((Element) dimension.getElementsByTagName("data-type:fcs-dimension").item(0)).getAttribute("data-type:name");
                double min = Double.parseDouble(dimension.getAttribute("gating:min"));
                double max = Double.parseDouble(dimension.getAttribute("gating:max"));
                List<String> values = sample.getValues(parameter);
                long cells = values == null ? 0 : values.stream().mapToDouble(Double::parseDouble).filter(v -> v >= min && v <= max).count();
                sample.getSampleNode().addGate(new PopNode(sample, gate.getAttribute("gating:id")));
                System.out.println("Gate: " + gate.getAttribute("gating:id") + " on " + parameter + " [" + min + ", " + max + "]: " + cells + " cells");
            }
        }
        if (results instanceof SeqGeqExternalAlgorithmResults seqGeqResults) {
            for (ParameterSetCollection collection : seqGeqResults.getParameterSetCollections()) {
                System.out.println("Gene set collection: " + collection.getName());
                for (ParameterSet set : collection.getParameterSets()) {
                    System.out.println("  Gene set: " + set.getName() + " " + set.getParameterNames());
                }
            }
            seqGeqResults.getDerivedObservationsCsvFiles().forEach(f -> System.out.println("Derived observations: " + f));
        }
    }

    /** Waits up to ten seconds for the plug-in to show a layout, which it makes some time after the run. */
    public static List<Layout> waitForLayouts(Sample sample) throws InterruptedException {
        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        for (int wait = 0; wait < 100 && !layoutEditor.isShown(); wait++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        return layoutEditor.getLayouts();
    }

    static void printLayouts(List<Layout> layouts) {
        for (Layout layout : layouts) {
            System.out.println("Layout: " + layout.getName());
            for (Fig fig : layout.getFigList()) {
                String what = fig instanceof FigImage image ? "image " + image.getUrl()
                        : "chart " + fig.getGraphSpec().getXAxisName() + " x " + fig.getGraphSpec().getYAxisName()
                        + ", heat map " + fig.getGraphSpec().getHeatMapStatParameter();
                System.out.println("  at " + fig.getLocation().x + "," + fig.getLocation().y + ": " + what);
            }
        }
    }
}
