// Stand-in of the host's plug-in API, not the host itself: the figures of a layout.
package com.treestar.layout.presentation;

import java.util.ArrayList;

public class FigList extends ArrayList<Fig> {

    public void addFig(Fig fig) {
        add(fig);
    }
}
