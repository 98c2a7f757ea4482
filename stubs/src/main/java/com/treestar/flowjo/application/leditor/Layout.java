// Stand-in of the host's plug-in API, not the host itself: a layout page and its figures.
package com.treestar.flowjo.application.leditor;

import com.treestar.layout.presentation.FigList;

public class Layout {

    private final FigList figList = new FigList();
    private String name = "Layout";
    private boolean showPageBreaks = true;
    private boolean showGrid = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShowPageBreaks(boolean showPageBreaks) {
        this.showPageBreaks = showPageBreaks;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public FigList getFigList() {
        return figList;
    }
}
