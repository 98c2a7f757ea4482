// Stand-in of the host's plug-in API, not the host itself: makes figures for a layout.
package com.treestar.layout.presentation;

import com.treestar.flowjo.charting.LEChartController;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.layout.editor.Editor;

import java.awt.Point;
import java.net.URL;

public class FigFactory {

    public static Fig makeLEChartWithAxis(Point location, LEChartController controller, PopNode pop, Editor editor, GraphSpec spec) {
        return new Fig(location, spec);
    }

    public static FigImage makeFigImage(Point location, URL url, Editor editor) {
        return new FigImage(location, url);
    }
}
