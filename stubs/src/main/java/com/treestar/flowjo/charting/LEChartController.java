// Stand-in of the host's plug-in API, not the host itself: ties a chart to its population.
package com.treestar.flowjo.charting;

import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.layout.editor.Editor;

public class LEChartController {

    private final Editor editor;
    private final PopNode pop;

    public LEChartController(Editor editor, PopNode pop) {
        this.editor = editor;
        this.pop = pop;
    }
}
