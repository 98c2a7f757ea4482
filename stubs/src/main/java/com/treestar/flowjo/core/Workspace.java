// Stand-in of the host's plug-in API, not the host itself: the workspace of a sample, with its layout editor.
package com.treestar.flowjo.core;

import com.treestar.flowjo.application.leditor.LEditor;

public class Workspace {

    private final LEditor layoutEditor = new LEditor();

    public LEditor getLayoutEditor() {
        return layoutEditor;
    }
}
