// Stand-in of the host's plug-in API, not the host itself: what a chart shows.
package com.treestar.flowjo.core;

import com.treestar.lib.fjml.types.DisplayType;
import com.treestar.lib.xml.SElement;

public class GraphSpec {

    /** How the chart is drawn. */
    public static class Environment {

        private String showAxes = "";

        public void setShowAxes(String showAxes) {
            this.showAxes = showAxes;
        }
    }

    private final Environment environment = new Environment();
    private DisplayType type;
    private String heatMapStatParameter;
    private String xAxisName;
    private String yAxisName;
    private String xLabel;
    private String yLabel;
    private boolean showGates;
    private boolean drawLargeDots;

    public void setType(DisplayType type) {
        this.type = type;
    }

    public void setHeatMapStatParameter(String parameter) {
        heatMapStatParameter = parameter;
    }

    public String getHeatMapStatParameter() {
        return heatMapStatParameter;
    }

    public void setXAxisName(String name) {
        xAxisName = name;
    }

    public String getXAxisName() {
        return xAxisName;
    }

    public void setYAxisName(String name) {
        yAxisName = name;
    }

    public String getYAxisName() {
        return yAxisName;
    }

    public void setAxisNames(String xName, String yName) {
        setXAxisName(xName);
        setYAxisName(yName);
    }

    public void setXLabel(String label) {
        xLabel = label;
    }

    public void setYLabel(String label) {
        yLabel = label;
    }

    public void setShowGates(boolean showGates) {
        this.showGates = showGates;
    }

    public void setDrawLargeDots(boolean drawLargeDots) {
        this.drawLargeDots = drawLargeDots;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public SElement getElement() {
        SElement element = new SElement("GraphSpec");
        element.setString("type", String.valueOf(type));
        element.setString("heatMapStatParameter", String.valueOf(heatMapStatParameter));
        element.setString("xAxis", String.valueOf(xAxisName));
        element.setString("yAxis", String.valueOf(yAxisName));
        element.setString("xLabel", String.valueOf(xLabel));
        element.setString("yLabel", String.valueOf(yLabel));
        element.setBool("showGates", showGates);
        element.setBool("drawLargeDots", drawLargeDots);
        element.setString("showAxes", environment.showAxes);
        return element;
    }
}
