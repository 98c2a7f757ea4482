/*
 * Runs a Monocle pseudotime analysis as a population plugin. A dialog collects filters and genes,
 * an R script built from a bundled template runs on the exported sample, and the CSV files it
 * writes become derived parameters, state gates, gene sets and layout charts. Control goes from
 * promptForOptions to invokeAlgorithm, which writes and runs the script, reads the States_,
 * DOGS_Pseudotime_ and GeneSets_ files, and schedules addGraphLE three seconds later. The runAgain
 * and runFinish flags gate this cycle, and runID suffixes every saved key, output file and result
 * parameter.
 */
package logic;

import com.flowjo.lib.parameters.ParameterSelectionPanel;
import com.flowjo.lib.parameters.ParameterSet;
import com.flowjo.lib.parameters.ParameterSetCollection;
import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.treestar.flowjo.application.leditor.LEditor;
import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.charting.LEChartController;
import com.treestar.flowjo.core.GParameter;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.flowjo.engine.EngineManager;
import com.treestar.layout.editor.Editor;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigFactory;
import com.treestar.layout.presentation.FigList;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.core.SeqGeqExternalAlgorithmResults;
import com.treestar.lib.fjml.types.DisplayType;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.numberfields.IntlFormatter;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.xml.SElement;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Keeps one run's settings in instance fields. getElement saves them and setElement restores them
 * under keys ending in runID. Also holds the last run's state gene sets for the delayed chart
 * task.
 */
public class Monocle implements PopulationPluginInterface {

    /**
     * Returned unchanged by getVersion.
     */
    private static final String gVersion = "1.1";
    /**
     * Empty until the first getName call, which builds it from runID.
     */
    private String pluginName = "";
    /**
     * Holds the genes chosen in the dialog, plus "CellId". It is handed to the script writer and
     * returned by getParameters only while a run is pending.
     */
    private List<String> parameterNames = new ArrayList<>();
    /**
     * A relative resource name, so Class.getResourceAsStream looks for it next to this class in
     * the logic package.
     */
    private final String Monocle_R_Script_Path = "Monocle_Template.R";
    private final String plugin_Icon = "MonocleImage.jpg";
    /**
     * Static, so one loaded icon is shared by every instance.
     */
    private static Icon gIcon = null;
    /**
     * Null means invokeAlgorithm writes to the folder the host passes in. Otherwise it holds the
     * folder chosen in the dialog.
     */
    private String selectedOutputFilePath = null;
    private String  deMethod = "negbinom";
    /**
     * True only from a confirmed dialog until the end of the next invokeAlgorithm. While true, the
     * host is asked for parameters and a CSV export.
     */
    private boolean runAgain = false;
    private boolean runQC = false;
    private boolean runCellQC = false;
    private boolean runGeneQC = false;
    private boolean normalizeData = true;
    private boolean saveRdaObject = false;
    private int tSNE_Perplexity = 10;
    private boolean librarySizeFilter = false;
    /**
     * Number of Monocle states. getMaxLevel and getStateGeneSets set it, and addGatingML makes one
     * gate per state.
     */
    private int levelsFound = 0;
    /**
     * Set once a run completes. Together with a false runAgain, it makes promptForOptions return
     * at once.
     */
    private boolean runFinish = false;
    /**
     * Stops getName from drawing a new runID after the first call. It is persisted, so a restored
     * plugin keeps its name.
     */
    private boolean nameSet = false;
    /**
     * The suffix of this instance's saved keys, files and parameters. getName sets it when it
     * names the instance, and setElement when it loads settings.
     */
    private String runID = "1";
    private boolean showOutput = false;
    private boolean SG_PLOT_VIOLIN_HEATMAP = false;
    /**
     * The three filter values below are written into the R template as text by writeMonocleScript.
     */
    private double meanExpressionFilter = 1;
    private double numCellsExpressionFilter = 10;
    private double qValThreshold = .05;

    @Override
    public String getName() {
        // Only the first call draws a runID from Utilities_MVP.getSaltString(4) and builds
        // "Monocle_ID_" plus that suffix. Later calls, and calls after setElement restored
        // nameSet, return the stored name.
        if (!nameSet) {
            runID = Utilities_MVP.getSaltString(4);
            pluginName = "Monocle_ID_" + runID;
            nameSet = true;
            return pluginName;
        } else {
            return pluginName;
        }
    }

    @Override
    public String getVersion() {
        return gVersion;
    }

    @Override
    public Icon getIcon() {
        // Loaded lazily. If the jar has no such resource, null is returned and gIcon stays null,
        // so the next call looks again.
        if (gIcon == null) {
            URL url = Monocle.class.getResource(plugin_Icon);
            if (url == null) {
                System.out.println("Could not find icon in jar");
                return null;
            }
            gIcon = new ImageIcon(url);
        }
        return gIcon;
    }

    /**
     * Returns the parameters that the algorithm would like to work with. The
     * flow sample should have those parameters.
     *
     * @return parameters \ null if no parameters are expected
     */
    @Override
    public List<String> getParameters() {
        // Parameters are requested only while a run is pending. Otherwise null tells the host none
        // are needed.
        if (runAgain) {
            return parameterNames;
        } else {
            return null;
        }
    }

    /**
     * Tells SeqGeq which file type it should export for the algorithm.
     *
     * @return the desired format of the exported file
     */
    @Override
    public ExportFileTypes useExportFileType() {
        // A pending run asks for a CSV export in PIR scale. Otherwise nothing is exported.
        if (runAgain) {
            return ExportFileTypes.CSV_PIR_SCALE;
        } else {
            return ExportFileTypes.NONE;
        }
    }

    /**
     * Converts the current settings into an SElement.
     *
     * @return SElement instance that represents the current settings
     */
    @Override
    public SElement getElement() {
        // getName runs before runID is written, so an instance that was never named gets its runID
        // now and the suffix written below matches it.
        SElement result = new SElement(getName());
        // Stored without a suffix so that setElement can read it first and rebuild every other
        // key.
        result.setString("runID", runID);
        // The Parameters child is written only when genes are chosen. When it is absent,
        // setElement keeps the current list.
        if (!parameterNames.isEmpty()) {
            SElement elem = new SElement("Parameters");
            result.addContent(elem);
            // Each name becomes a "P" child with a "name" attribute, in list order.
            parameterNames.stream().map(pName -> {
                SElement e = new SElement("P");
                e.setString("name", pName);
                return e;
            }).forEachOrdered(e -> {
                elem.addContent(e);
            });
        }
        // Every key carries the runID suffix; with runID "ab12" this key is
        // "SG_PLOT_VIOLIN_HEATMAP" + "ab12". A different runID therefore reads back none of these
        // values.
        result.setBool("SG_PLOT_VIOLIN_HEATMAP" + runID, SG_PLOT_VIOLIN_HEATMAP);
        result.setBool("showOutput" + runID, showOutput);
        result.setBool("runAgain" + runID, runAgain);
        result.setBool("runFinish" + runID, runFinish);
        result.setBool("nameSet" + runID, nameSet);
        result.setString("pluginName" + runID, pluginName);
        result.setBool("runQC" + runID, runQC);
        result.setBool("runCellQC" + runID, runCellQC);
        result.setBool("runGeneQC" + runID, runGeneQC);
        result.setBool("normalizeData" + runID, normalizeData);
        result.setBool("saveRdaObject" + runID, saveRdaObject);
        result.setBool("librarySizeFilter" + runID, librarySizeFilter);
        result.setInt("tSNE_Perplexity" + runID, tSNE_Perplexity);
        result.setInt("levelsFound" + runID, levelsFound);
        result.setString("deMethod" + runID, deMethod);
        result.setDouble("meanExpressionFilter" + runID, meanExpressionFilter);
        result.setDouble("numCellsExpressionFilter" + runID, numCellsExpressionFilter);
        result.setDouble("qValThreshold" + runID, qValThreshold);
        // Left out when null, so setElement keeps its current value for this key.
        if (selectedOutputFilePath != null) {
            result.setString("selectedOutputFile" + runID, selectedOutputFilePath);
        }
        return result;
    }

    /**
     * Sets the settings within this plugin from saved state.
     *
     * @param element SElement instance that contains the settings that should
     * be stored in the plugin.
     */
    @Override
    public void setElement(SElement element) {
        // Must be read first, because every key below is built from it. Without the key, the
        // current runID stays.
        runID = element.getString("runID", runID);
        nameSet = element.getBool("nameSet" + runID, nameSet);
        pluginName = element.getString("pluginName" + runID, pluginName);
        // A Parameters child replaces the whole list. Without one, the list is left as it is.
        SElement params = element.getChild("Parameters");
        if (params != null) {
            parameterNames.clear();
            params.getChildren().forEach(elem -> {
                parameterNames.add(elem.getString("name"));
            });
        }
        // Unlike the string and double reads here, the boolean and int reads pass no fallback
        // value.
        SG_PLOT_VIOLIN_HEATMAP = element.getBool("SG_PLOT_VIOLIN_HEATMAP" + runID);
        selectedOutputFilePath = element.getString("selectedOutputFile" + runID, selectedOutputFilePath);
        deMethod = element.getString("deMethod" + runID, deMethod);
        showOutput = element.getBool("showOutput" + runID);
        runAgain = element.getBool("runAgain" + runID);
        runFinish = element.getBool("runFinish" + runID);
        runQC = element.getBool("runQC" + runID);
        runCellQC = element.getBool("runCellQC" + runID);
        runGeneQC = element.getBool("runGeneQC" + runID);
        normalizeData = element.getBool("normalizeData" + runID);
        saveRdaObject = element.getBool("saveRdaObject" + runID);
        librarySizeFilter = element.getBool("librarySizeFilter" + runID);
        tSNE_Perplexity = element.getInt("tSNE_Perplexity" + runID);
        levelsFound = element.getInt("levelsFound" + runID);
        meanExpressionFilter = element.getDouble("meanExpressionFilter" + runID, meanExpressionFilter);
        numCellsExpressionFilter = element.getDouble("numCellsExpressionFilter" + runID, numCellsExpressionFilter);
        qValThreshold = element.getDouble("qValThreshold" + runID, qValThreshold);
    }

    /**
     * Prompt the user for algorithm options.
     *
     * @param fcmlQueryElement
     * @param pNames
     * @return true if the algorithm should continue, false if the algorithm
     * should abort.
     */
    @Override
    public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {
        // After a finished run with no rerun pending, no dialog is shown and false is returned.
        if (runFinish) {
            if (!runAgain) {
                System.out.println("Run again false and run finshed, true, show gene values.");
                return false;
            }
        }
        // parameterNames now refers to the caller's list itself, so the clear further down empties
        // that list as well.
        parameterNames = pNames;
        ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(fcmlQueryElement);
        // Without a parameter set manager the selection panel cannot be built, so the run is
        // declined.
        if (mgr == null) {
            System.out.println("Parameter manager interface is null");
            return false;
        }
        List<Object> guiObjects = new ArrayList<>();
        FJLabel explainTextFJLabel = new FJLabel();
        String textToDisplay = "<html><body>";
        textToDisplay += "<h4><center>Monocle Pseudotime Plugin<center></h4>";
        textToDisplay += "<ul>";
        textToDisplay += "<li>Select Genes</li>";
        textToDisplay += "<li>Estimate Size Factors and Dispersions</li>";
        textToDisplay += "<li>Expression Filter</li>";
        textToDisplay += "<li>Find Top Genes</li>";
        textToDisplay += "<li>Reduce dimensions</li>";
        textToDisplay += "<li>Order Cells in Pseudotime</li>";
        textToDisplay += "</ul>";
        textToDisplay += "</body></html>";
        explainTextFJLabel.setText(textToDisplay);
        guiObjects.add(explainTextFJLabel);
        // minimum mean expression a gene must have
        FJLabel meanExpressionFilterLabel = new FJLabel("Gene Expression Filter:");
        String meanExpressionFilterTooltip = "Mean expression a gene must have or else it will be dropped from Monocle.";
        meanExpressionFilterLabel.setToolTipText(meanExpressionFilterTooltip);

        // Accepts 0 to 2147483646 and shows two decimals. The same range and format are used for
        // all three filter fields.
        RangedDoubleTextField meanExpressionFilterField = new RangedDoubleTextField(0, 2147483646, new IntlFormatter(2));
        meanExpressionFilterField.setDouble(meanExpressionFilter);
        meanExpressionFilterField.setToolTipText(meanExpressionFilterTooltip);

        GuiFactory.setSizes(meanExpressionFilterField, new Dimension(50, 25));

        HBox meanExpressionFilterBox = new HBox(new Component[]{Box.createHorizontalGlue(), meanExpressionFilterLabel, meanExpressionFilterField, Box.createHorizontalGlue()});
        guiObjects.add(meanExpressionFilterBox);

        //consider any gene or geneset that expresses in y% of all cells, in this sample
        FJLabel numCellsExpressionFilterLabel = new FJLabel("Cell Expression Filter:");
        String numCellsExpressionFilterTooltip = "Gene filter where a minimum of certain percent of all cells have to express a gene or the gene will be dropped";
        numCellsExpressionFilterLabel.setToolTipText(numCellsExpressionFilterTooltip);

        RangedDoubleTextField numCellsExpressionFilterField = new RangedDoubleTextField(0, 2147483646, new IntlFormatter(2));
        numCellsExpressionFilterField.setDouble(numCellsExpressionFilter);
        numCellsExpressionFilterField.setToolTipText(numCellsExpressionFilterTooltip);

        GuiFactory.setSizes(numCellsExpressionFilterField, new Dimension(50, 25));

        HBox numCellsExpressionFilterBox = new HBox(new Component[]{Box.createHorizontalGlue(), numCellsExpressionFilterLabel, numCellsExpressionFilterField, Box.createHorizontalGlue()});
        guiObjects.add(numCellsExpressionFilterBox);

        FJLabel qValLabel = new FJLabel("Q Value Threshold for Ordering Genes: ");
        String qValTooltip = "Genes passing this threshold will be used to order cells in the pseudotime trajectory.";
        qValLabel.setToolTipText(qValTooltip);

        RangedDoubleTextField qValThresholdField = new RangedDoubleTextField(0, 2147483646, new IntlFormatter(2));
        qValThresholdField.setDouble(qValThreshold);
        qValThresholdField.setToolTipText(qValTooltip);
        GuiFactory.setSizes(qValThresholdField, new Dimension(50, 25));
        HBox qValFilterBox = new HBox(new Component[]{Box.createHorizontalGlue(), qValLabel, qValThresholdField, Box.createHorizontalGlue()});
        guiObjects.add(qValFilterBox);
        ////Show Parameter Selection Panel
        ParameterSelectionPanel pane = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true);
        Dimension dim = new Dimension(300, 300);
        pane.setMaximumSize(dim);
        pane.setMinimumSize(dim);
        pane.setPreferredSize(dim);
        pane.setSelectedParameters(parameterNames);
        parameterNames.clear();
        guiObjects.add(pane);
        JCheckBox selectAllParams = new JCheckBox("Select all parameters");
        selectAllParams.setSelected(false);
        selectAllParams.setToolTipText("Select all parameters without having to select below.");

        HBox selectAllParamsBox = new HBox(new Component[]{Box.createHorizontalGlue(), selectAllParams, Box.createHorizontalGlue()});
        guiObjects.add(selectAllParamsBox);

        JCheckBox changeOutputFolder = new JCheckBox("Change Monocle working directory");
        changeOutputFolder.setSelected(false);
        changeOutputFolder.setToolTipText("Checking will re-direct output folder, leave as default, unless you have permissions issues.");

        HBox changeOutputFolderBox = new HBox(new Component[]{Box.createHorizontalGlue(), changeOutputFolder, Box.createHorizontalGlue()});
        guiObjects.add(changeOutputFolderBox);

        JCheckBox showOutputParams = new JCheckBox("Monitor Monocle Output");
        showOutputParams.setSelected(false);
        showOutputParams.setToolTipText("A window showing Monocle output from R will open.");

        HBox showOutputParamsBox = new HBox(new Component[]{Box.createHorizontalGlue(), showOutputParams, Box.createHorizontalGlue()});
        guiObjects.add(showOutputParamsBox);
        
        JCheckBox plotHeatmapsParams = new JCheckBox("Plot Monocle Genes");
        plotHeatmapsParams.setSelected(false);
        plotHeatmapsParams.setToolTipText("Monocle calculates genes that drive pseudotime and states, these genes will be plotted in the layout editor.");

        HBox plotHeatmapsParamsBox = new HBox(new Component[]{Box.createHorizontalGlue(), plotHeatmapsParams, Box.createHorizontalGlue()});
        guiObjects.add(plotHeatmapsParamsBox);
        
        FJLabel citationFJLabel = new FJLabel();
        guiObjects.add(citationFJLabel);
        String citationText = "<html><body>";
        citationText += "<b> Citation </b><br>";
        citationText += "<b>Monocle is developed and maintained by the Trapnell lab</b><br>";
        citationText += "</body></html>";
        citationFJLabel.setText(citationText);
        
        // Show plugin options dialog
        int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(), "Monocle Plugin", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
        if (option == JOptionPane.OK_OPTION) {
            //SET INPUT PARAMS
            if (!selectAllParams.isSelected()) {
                // Either the panel's selection or every parameter it offers, depending on the
                // checkbox.
                parameterNames.addAll(pane.getParameterSelection());
            } else {
                parameterNames.addAll(pane.getAllParameters());
            }
            // "CellId" is added once, whatever was selected.
            if (!parameterNames.contains("CellId")) {
                parameterNames.add("CellId");
            }

            // If a chosen parameter equals runID or "Monocle_" + runID, a "1" is appended. For
            // example, "ab12" becomes "ab121", which changes the suffix of every key, file and
            // result name that follows.
            if (parameterNames.contains(runID) || parameterNames.contains("Monocle_" + runID)) {
                runID += "1";
            }
            // Cleared on each confirm, so only a folder picked below takes effect.
            selectedOutputFilePath = null;
            meanExpressionFilter = meanExpressionFilterField.getDouble();
            numCellsExpressionFilter = numCellsExpressionFilterField.getDouble();
            qValThreshold = qValThresholdField.getDouble();
            showOutput = showOutputParams.isSelected();
            // Arms the run: from here getParameters and useExportFileType ask for data, and
            // invokeAlgorithm proceeds.
            runAgain = true;
            SG_PLOT_VIOLIN_HEATMAP = plotHeatmapsParams.isSelected();
            // The settings above are already applied. If the folder dialog is then cancelled or
            // closed, false aborts the run while runAgain stays true.
            if (changeOutputFolder.isSelected()) {
                //SET DRIVING DIRECTORY
                List<Object> dirObjects = new ArrayList<>();
                JFileChooserMV panel = new JFileChooserMV();
                dirObjects.add(panel);
                int option1 = JOptionPane.showConfirmDialog(null, dirObjects.toArray(), "Select Directory", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null);
                if (option1 == JOptionPane.OK_OPTION) {
                    // The folder dialog's OK returns true at once, with the chosen folder's
                    // absolute path stored.
                    selectedOutputFilePath = panel.getSelection().getAbsolutePath();
                    return true;
                } else if (option1 == JOptionPane.CANCEL_OPTION || option1 == JOptionPane.CLOSED_OPTION) {
                    selectedOutputFilePath = null;
                    JOptionPane.showMessageDialog(null, "Directory was not selected, uncheck select directory for automatic selection by SeqGeq");
                    return false;
                }
            }
            //CONTINUE RUN
            return true;
        } else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
            // Any result other than OK declines the run, and all settings are left as they were.
            return false;
        } else {
            return false;
        }
    }

    /**
     * Makes a heat-map statistic chart coloured by Monocle_Pseudotime_<runID>, over the sample's
     * Monocle_X_<runID> and Monocle_Y_<runID> parameters. Those parameters must already exist in
     * the sample.
     */
    public GraphSpec getMonoclePseudotime(PopNode graphPop) {
        GraphSpec graphSpec = graphPop.getGraphSpecForNewLEChart();
        graphSpec.setType(DisplayType.HeatmapStatistic);
        graphSpec.setHeatMapStatParameter("Monocle_Pseudotime_" + runID);
        GParameter xParameter = graphPop.getSample().getParameter("Monocle_X_" + runID);
        graphSpec.setXAxisName(xParameter.getName());
        GParameter yParameter = graphPop.getSample().getParameter("Monocle_Y_" + runID);
        graphSpec.setYAxisName(yParameter.getName());
        graphSpec.setShowGates(true);
        graphSpec.setDrawLargeDots(true);
        return graphSpec;
    }

    /**
     * get new LEChart graphspec
     *
     */
    public GraphSpec getMonocleState(PopNode graphPop) {
        // The same chart as getMonoclePseudotime, coloured by Monocle_State_<runID> instead of
        // pseudotime.
        GraphSpec graphSpec = graphPop.getGraphSpecForNewLEChart();
        graphSpec.setType(DisplayType.HeatmapStatistic);
        graphSpec.setHeatMapStatParameter("Monocle_State_" + runID);
        GParameter xParameter = graphPop.getSample().getParameter("Monocle_X_" + runID);
        graphSpec.setXAxisName(xParameter.getName());
        GParameter yParameter = graphPop.getSample().getParameter("Monocle_Y_" + runID);
        graphSpec.setYAxisName(yParameter.getName());
        graphSpec.setShowGates(true);
        graphSpec.setDrawLargeDots(true);
        return graphSpec;
    }

    /**
     * Makes a state-coloured chart over two named parameters; addGraphLE passes pseudotime and a
     * gene.
     */
    public GraphSpec getGraphSpec(PopNode graphPop, String xParam, String yParam) {
        GraphSpec graphSpec = graphPop.getGraphSpecForNewLEChart();
        graphSpec.setType(DisplayType.HeatmapStatistic);
        graphSpec.setHeatMapStatParameter("Monocle_State_" + runID);
        graphSpec.getEnvironment().setShowAxes("tnlTNL");
        GParameter xParameter = graphPop.getSample().getParameter(xParam);
        GParameter yParameter = graphPop.getSample().getParameter(yParam);
        // Axis names and labels are set only when both parameters are found. Otherwise the spec
        // keeps the axes it came with.
        if (xParameter != null && yParameter != null) {
            graphSpec.setAxisNames(xParameter.getName(), yParameter.getName());
            graphSpec.setXLabel(xParameter.getName());
            graphSpec.setYLabel(yParameter.getName());
        }
        // Prints the spec's element to standard output.
        System.out.println(graphSpec.getElement());
        return graphSpec;
    }

    /**
     * Builds a new layout named "Monocle_<runID>_DerivedParameters". The pseudotime chart goes at
     * (100, 75) and the state chart at (500, 75). When gene plotting was chosen and gene sets were
     * read, one chart per gene is added as well.
     */
    private void addGraphLE(SElement fcmlQueryElement, PopNode popNode) {
        // LE editor instance
        LEditor layoutEditor = FJPluginHelper.getSample(fcmlQueryElement).getWorkspace().getLayoutEditor();
        //Editor instance
        Editor editor = layoutEditor.getEditor();
        //new Layout for editor
        Layout layout = layoutEditor.doNewTemplate();

        // Edit workspace graph parameters
        String layoutName = "Monocle_" + runID + "_DerivedParameters";
        layout.setName(layoutName);
        layout.setShowPageBreaks(false);
        layout.setShowGrid(false);

        // Shared origin of all charts. The state chart sits 400 pixels to the right, and the gene
        // grid uses 400-pixel steps.
        int xOffset = 100;
        int yOffset = 75;
        // Add graph to canvas

        GraphSpec graphSpec = getMonoclePseudotime(popNode);
        Fig fig = FigFactory.makeLEChartWithAxis(new Point(xOffset, yOffset), null, popNode, editor, graphSpec);
        fig.setLocation(new Point(xOffset, yOffset));

        layout.getFigList().add(fig);
        // Add graph to canvas
        GraphSpec gsState = getMonocleState(popNode);
        Fig figState = FigFactory.makeLEChartWithAxis(new Point(xOffset + 400, yOffset), null, popNode, editor, gsState);
        figState.setLocation(new Point(xOffset + 400, yOffset));

        layout.getFigList().add(figState);


        // geneSetsState is assigned only when GeneSets_<runID>.csv was found; without it no gene
        // charts are added.
        if (SG_PLOT_VIOLIN_HEATMAP && geneSetsState != null) {
            FigList figList = new FigList();
            // Each state fills one row and each gene one column. Gene index i of state s sits at
            // (i*400 + 100, 400*s + 75); for example, state 2 and index 1 give (500, 875).
            for (Integer state : geneSetsState.keySet()) {

                List<String> genes = geneSetsState.get(state);
                for (int i = 0; i < genes.size(); i++) {

                    GraphSpec spec = getGraphSpec(popNode, "Monocle_Pseudotime_" + runID, genes.get(i));
                    // The node's graph spec is replaced before the controller is built from the
                    // node. After the loop, the node keeps the last gene's spec.
                    popNode.setGraphSpec(spec);
                    LEChartController newController = new LEChartController(editor, popNode);
                    Point location = new Point(i * 400 + xOffset, 400 * state + yOffset);
                    Fig chartFig = FigFactory.makeLEChartWithAxis(location, newController, popNode, editor, spec);
                    chartFig.setLocation(location);
                    chartFig.repaint();
                    figList.add(chartFig);

                }

            }
            //use this figlist to add the entire group of figs at once without having to call addFig individually
            layout.getFigList().addAll(figList);
        }

        editor.repaint();
        layoutEditor.repaint();
        layoutEditor.show();
        // Duplicates the finished template and deletes the template named layoutName, then sets
        // that name on the layout object held here.
        layoutEditor.doDuplicateTemplate();
        layoutEditor.deleteTemplate(layoutName);
        layout.setName(layoutName);
    }
    /**
     * Maps a state number to its genes. invokeAlgorithm fills it and the delayed addGraphLE task
     * reads it. It stays null until a GeneSets_<runID>.csv has been read, and it keeps the last
     * run's map until then.
     */
    Map<Integer, List<String>> geneSetsState = null;

    /**
     * Runs the Monocle R script on the exported sample and collects its
     * results.
     *
     * @param fcmlQueryElement
     * @param sampleFile The sample that the algorithm should actually run on.
     * See useExportFileType()
     * @param outputFolder The folder where the resulting files should be
     * written.
     * @return
     */
    @Override
    public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {
        // Only a dialog-confirmed run proceeds. Other calls return empty results.
        if (!runAgain) {
            System.out.println("Blocked run again, can only be invoked by opening plugin node.");
            return new SeqGeqExternalAlgorithmResults();
        }
        // A folder chosen in the options dialog replaces the folder passed in here.
        if (selectedOutputFilePath != null) {
            outputFolder = new File(selectedOutputFilePath);
        }
        SeqGeqExternalAlgorithmResults results = new SeqGeqExternalAlgorithmResults();
        // Reports a missing export file and returns empty results without writing a script.
        if (!sampleFile.exists()) {
            JOptionPane.showMessageDialog(null, "Plugin could not write sample file in output folder, opt to change directory checkbox below");
            System.out.println("Sample file did not exits in " + outputFolder);
            return results;
        }
        if (sampleFile.exists()) {
            // Writes the script into the chosen output folder, even when the sample file sits
            // elsewhere.
            File rScriptFile = driverMonocleScript(sampleFile, sampleFile.getName(), parameterNames, outputFolder);
            if (rScriptFile == null) {
                return results;
            }
            System.out.println("Script file: " + rScriptFile.getAbsolutePath());
            RScriptFlowCalculator rScript = new RScriptFlowCalculator();
            // In monitor mode, the output folder is opened and the R process runs with verbose
            // output.
            if (showOutput) {
                System.out.println("Redirecting console output to message console window.");
                try {
                    Utilities_MVP.openFolder(outputFolder);
                } catch (IOException ex) {
                    Logger.getLogger(Monocle.class.getName()).log(Level.SEVERE, null, ex);
                }
                rScript.setVerboseOutput(true);
            }
            rScript.setRScriptMode(true);
            // Results that an earlier run left in this folder must not pass for this run's.
            for (String result : new String[]{"Monocle_Analysis.csv", "States_" + runID + ".csv", "DOGS_Pseudotime_" + runID + ".csv", "GeneSets_" + runID + ".csv"}) {
                new File(outputFolder, result).delete();
            }
            // Results are read from outputFolder after this call returns.
            rScript.executeRBatch(rScriptFile);
            if (showOutput) {
                try {
                    Utilities_MVP.openFolder(rScriptFile.getParentFile());
                } catch (IOException ex) {
                    Logger.getLogger(Monocle.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Check if the script file exists.
            if (rScriptFile.exists()) {
                // Monocle_Analysis.csv becomes the result CSV, which needs both the script and the
                // CSV to exist.
                File dimReduxResults = new File(outputFolder, "Monocle_Analysis.csv");
                if (dimReduxResults.exists()) {
                    results.setCSVFile(dimReduxResults);
                }
            }
            File maxStateLevel = new File(outputFolder, "States_" + runID + ".csv");
            if (maxStateLevel.exists()) {
                // levelsFound comes from the first integer line of the States file, and
                // addGatingML uses it immediately. getStateGeneSets may overwrite it below.
                levelsFound = getMaxLevel(maxStateLevel.getAbsolutePath());
                addGatingML(results);
            }
            File statsMonocle = new File(outputFolder, "DOGS_Pseudotime_" + runID + ".csv");
            if (statsMonocle.exists()) {
                // Added to the results as derived observations.
                results.addDerivedObservationsCsvFile(statsMonocle);
            }
            File geneSetsStateFile = new File(outputFolder, "GeneSets_" + runID + ".csv");
            if (geneSetsStateFile.exists()) {
                // The parse sets levelsFound to the last state in the file, after the gates were
                // already built from the States file.
                geneSetsState = getStateGeneSets(geneSetsStateFile.getAbsolutePath(), results);

                // For runID "ab12", the collection is "Monocle_ab12_Genes" and the sets are
                // "Monocle_ab12_State_" followed by each state number.
                String collectionName = "Monocle_" + runID + "_Genes";
                String geneSetName = "Monocle_" + runID + "_State_";

                if (geneSetsState.keySet().size() > 0) {
                    addGeneSetsToResult(results, geneSetsState, collectionName, geneSetName);
                } else {
                    System.out.println("GeneSets from state size: " + geneSetsState.size());
                }
            }

            FJPluginHelper.getSample(fcmlQueryElement);
            // Closes the cycle: the next promptForOptions returns false without a dialog, and
            // further invocations return empty results.
            runFinish = true;
            runAgain = false;
            // addGraphLE runs about three seconds later on the executor's own thread, not the
            // calling one. It uses the parent population node, or the sample node when there is
            // none.
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            executor.schedule(() -> {
                PopNode pop = FJPluginHelper.getParentPopNode(fcmlQueryElement);
                if (pop == null) {
                    pop = FJPluginHelper.getSample(fcmlQueryElement).getSampleNode();
                }
                addGraphLE(fcmlQueryElement, pop);
            }, 3, TimeUnit.SECONDS);
            // The delayed task still runs; the pool's thread ends after it.
            executor.shutdown();

            return results;
        }
        return results;

    }

    /**
     * Wraps writeMonocleScript. A FileNotFoundException, thrown when the output file cannot be
     * opened, shows a message and yields null, which makes invokeAlgorithm return empty results.
     */
    public File driverMonocleScript(File sampleFile, String sampleName, List<String> parameterNames, File outputFolderPath) {
        File monocleScript = null;
        try {
            monocleScript = writeMonocleScript(sampleFile, sampleName, parameterNames, outputFolderPath);
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(null, "Could not find script file, run from Terminal.");
        }
        if (monocleScript == null) {
            System.out.println("Script file could not be created at " + outputFolderPath);
            return null;
        }

        return monocleScript;
    }

    /**
     * Returns the first line that parses as an int, skipping others such as a header; lines
     * "State" then "3" give 3. The value is also stored in levelsFound. If no line parses or
     * reading fails, levelsFound keeps its earlier value.
     */
    private int getMaxLevel(String statesFile) {
        BufferedReader statesReader = null;
        try {
            statesReader = new BufferedReader(new FileReader(statesFile));
            boolean reading = true;
            while (reading) {
                String line = statesReader.readLine();
                if (line == null) {
                    reading = true;
                    break;
                } else {
                    try {
                        levelsFound = Integer.parseInt(line);
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                if (statesReader != null) {
                    statesReader.close();
                }
            } catch (IOException e) {
            }

        }
        return levelsFound;

    }

    /**
     * Writes the Monocle R script from the bundled template, filling in the
     * sample path, output folder and filter settings.
     */
    protected File writeMonocleScript(File sampleFile, String sampleName, List<String> parameterNames, File outputFolder) throws FileNotFoundException {
        // Fixed name, so each run overwrites SeqGeqPlugin_Monocle.R in the output folder.
        String outFileName = "SeqGeqPlugin" + "_Monocle" + ".R";
        File outFile = new File(outputFolder, outFileName);

        InputStream scriptStream = Monocle.class.getResourceAsStream(Monocle_R_Script_Path);
        StringWriter scriptWriter = new StringWriter();
        String scriptLine;

        BufferedReader rTemplateReader = null;
        try {
            if (scriptStream != null) {
                rTemplateReader = new BufferedReader(new InputStreamReader(scriptStream));
            }
        } catch (Exception e) {
        }
        // The output file is opened before any template line is read. Failure to open it throws
        // FileNotFoundException to the caller.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile.getAbsolutePath())));

        try {
            String sampleFilePath = sampleFile.getAbsolutePath();
            // Canonical folder path with a trailing separator. On Windows, backslashes become
            // forward slashes, so C:\out\ becomes C:/out/, which R reads as a path.
            String outputFolderPath = outputFolder.getCanonicalPath() + File.separator;
            if (EngineManager.isWindows()) {
                sampleFilePath = sampleFilePath.replace("\\", "/");
                outputFolderPath = outputFolderPath.replace("\\", "/");
            }

            while ((scriptLine = rTemplateReader.readLine()) != null) {
                // Each placeholder is replaced on every template line. Double.toString writes a
                // filter of 1 as "1.0" and a q value of .05 as "0.05".
                scriptLine = scriptLine.replace("SG_SAMPLE_DATA_PATH", sampleFilePath);
                scriptLine = scriptLine.replace("SG_OUTPUT_DIRECTORY_PATH", outputFolderPath);
                scriptLine = scriptLine.replace("SG_MEAN_EXPRESSION_FILTER", Double.toString(meanExpressionFilter));
                scriptLine = scriptLine.replace("SG_NUM_CELLS_EXPRESSION_FILTER", Double.toString(numCellsExpressionFilter));
                scriptLine = scriptLine.replace("SG_QVAL_THRESHOLD", Double.toString(qValThreshold));
                scriptLine = scriptLine.replace("SG_RUNID", runID);

                scriptWriter.append(scriptLine).append('\n');
            }
            if (bw == null) {
                System.out.println("Buffered writer is null");
            }

            // The whole script is written at once with a final newline. An IOException here is
            // ignored, and outFile is still returned.
            bw.write(scriptWriter.toString());
            bw.newLine();
            bw.close();
        } catch (IOException e) {
        }
        System.out.println("Wrote Monocle script.");

        return outFile;
    }

    /**
     * Builds one parameter set per map entry and adds each directly to the result. All of them
     * share one name built from runID and qValThreshold; for runID "ab12" and 0.05 that is
     * "Monocle_Run_ab12_Pseudotime_Q_Value_0.05".
     */
    private void addPseudotimeGeneSet(SElement fcmlQueryElement, SeqGeqExternalAlgorithmResults result, Map<Integer, List<String>> geneSets) {
        String sampleName = FJPluginHelper.getSampleName(fcmlQueryElement);
        // Removes the extensions wherever they occur, so "sample.fcs" becomes "sample".
        sampleName = sampleName.replace(".csv", "");
        sampleName = sampleName.replace(".txt", "");
        sampleName = sampleName.replace(".fcs", "");

        if (geneSets.keySet().size() < 1) {
            System.out.println("Gene set size is less than 1, can't add gene sets.");
            return;
        }

        ParameterSetCollection psc = new ParameterSetCollection("Monocle " + sampleName + " Run " + runID); // this is the 'folder' name that will hold the gene sets

        geneSets.keySet().forEach((i) -> {
            ParameterSet pSet = new ParameterSet("Monocle_Run_" + runID + "_Pseudotime_Q_Value_" + qValThreshold, geneSets.get(i));
            if (pSet != null) {
                result.addParameterSet(pSet);
            }
        });
        result.addParameterSetCollection(psc);

    }

    /**
     * Reads the gene names from the first column of the given file into a
     * single gene set.
     *
     * @param geneSetsFile
     * @return
     */
    private Map<Integer, List<String>> getPseudtimeGeneSet(String geneSetsFile) {
        // Takes the first comma-separated field of each line and skips lines equal to "x" in any
        // case. Lines "x", "g1,0.01", "g2,0.02" give {1=[g1, g2]}. The map is filled only after
        // the loop, so a read error leaves it empty.
        Map<Integer, List<String>> geneSets = new HashMap<>();
        List<String> geneNames = new ArrayList<>();
        BufferedReader geneSetsReader = null;
        boolean found = false;
        try {
            geneSetsReader = new BufferedReader(new FileReader(geneSetsFile));
            boolean reading = true;
            while (reading) {
                String line = geneSetsReader.readLine();
                if (line == null) {
                    reading = true;
                    break;
                } else if (line.equalsIgnoreCase("x")) {
                    continue;
                }

                List<String> fields = Arrays.asList(line.split(","));
                geneNames.add(fields.get(0));

            }
            geneSets.put(1, geneNames);
        } catch (IOException e) {
        } finally {
            try {
                if (geneSetsReader != null) {
                    geneSetsReader.close();
                }
            } catch (IOException e) {
            }

        }
        return geneSets;
    }

    /**
     * Splits on commas with any surrounding whitespace, trims each item and drops blank ones. " a
     * , ,b" gives [a, b], and null gives an empty list.
     */
    protected static ArrayList<String> csvtoArrayList(String crunchifyCSV) {
        ArrayList<String> crunchifyResult = new ArrayList<>();
        // check if it has value or not.
        if (crunchifyCSV != null) {
            String[] splitData = crunchifyCSV.split("\\s*,\\s*");
            for (String item : splitData) {
                // Checking for null or empty value.
                if (item != null && item.trim().length() != 0) {
                    crunchifyResult.add(item.trim());
                }
            }
        }
        // return result.
        return crunchifyResult;
    }

    /**
     * Builds one rectangle gate per state, 1 to levelsFound, on Monocle_State_<runID>. Each gate
     * spans the state number ±0.4, so every integer state falls in exactly one gate; state 2 spans
     * 1.6 to 2.4. When levelsFound is 0 the Gating-ML element has no gates.
     */
    protected void addGatingML(ExternalAlgorithmResults result) {

        SElement gate = new SElement("gating:Gating-ML");
        for (int i = 1; i <= levelsFound; i++) {
            SElement rangeGateElem = new SElement("gating:RectangleGate");
            rangeGateElem.setString("gating:id", "Monocle_" + runID + "_State_" + i);
            gate.addContent(rangeGateElem);

            SElement dimElem = new SElement("gating:dimension");

            // The ±0.4 margin keeps neighbouring gates apart: state 1 ends at 1.4 and state 2
            // starts at 1.6.
            dimElem.setDouble("gating:min", (i - .4));
            dimElem.setDouble("gating:max", (i + .4));
            rangeGateElem.addContent(dimElem);

            SElement fcsDimElem = new SElement("data-type:fcs-dimension");
            fcsDimElem.setString("data-type:name", "Monocle_State_" + runID);
            dimElem.addContent(fcsDimElem);

        }
        System.out.println("Added Monocle gates ");
        result.setGatingML(gate.toString());

    }

    /**
     * Add gene sets to the results as a parameter set collection
     *
     * @param result
     * @param geneSets
     */
    private void addGeneSetsToResult(SeqGeqExternalAlgorithmResults result, Map<Integer, List<String>> geneSets, String collectionName, String geneSetName) {
        // Each map key becomes one set named geneSetName plus the key, holding that state's genes.
        // All sets go into one collection, which is added to the result.
        System.out.println("Started adding gene sets to SeqGeq.");

        if (geneSets.keySet().size() < 1) {
            System.out.println("Gene set size is less than 1, skip adding gene sets.");
            return;
        }
        ParameterSetCollection psc = new ParameterSetCollection(collectionName); // this is the 'folder' name that will hold the gene sets

        geneSets.keySet().forEach((i) -> {
            // With geneSetName "Monocle_ab12_State_" and key 3, the set is named
            // "Monocle_ab12_State_3".
            ParameterSet pSet = new ParameterSet(geneSetName + i, geneSets.get(i));
            if (pSet != null) {
                psc.addParameterSet(pSet);
            }
            pSet.setDescription("Genes that Change as a Function of Pseudotime and drive state clustering.");
        });

        System.out.println("Done writing gene sets to SeqGeq.");

        result.addParameterSetCollection(psc);
    }

    /**
     * Reads the gene sets per Monocle state from the given file.
     *
     * @param geneSetsFile
     * @return
     */
    private Map<Integer, List<String>> getStateGeneSets(String geneSetsFile, SeqGeqExternalAlgorithmResults result) {
        // Expects rows of "gene,...,state", sorted by rising state; a state with no gene may be
        // skipped. A list is stored when the state rises, and the last list is stored at the
        // end. Rows whose state is below the current one are not added. Example: "Gene,State",
        // "g1,1", "g2,1", "g3,2" gives {1=[g1, g2], 2=[g3]} and levelsFound 2.
        System.out.println("Fetch genesets file state " + geneSetsFile);
        Map<Integer, List<String>> geneSets = new HashMap<>();
        ArrayList<String> arr = null;
        int currentLevel = 1;
        int count = 1;
        int lastLevel = 1;
        BufferedReader geneSetsReader = null;
        try {
            geneSetsReader = new BufferedReader(new FileReader(geneSetsFile));
            boolean reading = true;
            while (reading) {
                String gene = "";

                if (count == 0) {
                    String header = geneSetsReader.readLine();
                    if (gene.equalsIgnoreCase("Gene")) {
                        continue;
                    }
                }

                String line = geneSetsReader.readLine();
                if (line == null) {
                    reading = true;
                    break;
                }

                StringTokenizer tokenizer = new StringTokenizer(line, ",");

                if (tokenizer.hasMoreTokens()) {
                    gene = tokenizer.nextToken();
                }
                // The last comma-separated token decides the row's state. A non-numeric last token
                // keeps the previous state and prints an error; in the header "Gene,State", state
                // stays 1.
                while (tokenizer.hasMoreTokens()) {
                    String valStr = tokenizer.nextToken();
                    try {
                        lastLevel = Integer.parseInt(valStr);
                    } catch (NumberFormatException nfe) {
                        System.err.println("Number Format Exception during parse of gene sets");
                    }
                }

                // Starts the first list on the first counted row. A header row named "Gene" is
                // skipped before count rises, so the following row still counts as first.
                if (lastLevel == 1 && currentLevel == 1 && count == 1) {
                    arr = new ArrayList<>();
                    if (gene.equalsIgnoreCase("Gene")) {
                        continue;
                    }

                    arr.add(gene);
                } else if (lastLevel > currentLevel) {
                    // Stores the finished list under the old state before moving up to the new one.
                    geneSets.put(currentLevel, arr);
                    currentLevel = lastLevel;
                    arr = new ArrayList<>();
                    if (gene.equalsIgnoreCase("Gene")) {
                        continue;
                    }
                    arr.add(gene);
                } else {
                    if (currentLevel == lastLevel) {
                        arr.add(gene);
                    }

                }

                // Rows skipped by continue are not counted.
                count++;
            }
        } catch (IOException e) {
        } finally {
            // Runs even after a read error. The last list is stored under the last parsed state,
            // and levelsFound is set to that state.
            geneSets.put(lastLevel, arr);
            levelsFound = lastLevel;
            try {
                if (geneSetsReader != null) {
                    geneSetsReader.close();
                }
            } catch (IOException e) {
            }

        }

        return geneSets;

    }

}
