// Stand-in of the host's plug-in API, not the host itself: a figure on a layout; a chart keeps its GraphSpec.
package com.treestar.layout.presentation;

import com.treestar.flowjo.core.GraphSpec;

import java.awt.Point;

public class Fig {

    private final GraphSpec graphSpec;
    private Point location;

    public Fig(Point location, GraphSpec graphSpec) {
        this.location = location;
        this.graphSpec = graphSpec;
    }

    public Point getLocation() {
        return location;
    }

    public void setLocation(Point location) {
        this.location = location;
    }

    public GraphSpec getGraphSpec() {
        return graphSpec;
    }

    public void repaint() {
    }
}
