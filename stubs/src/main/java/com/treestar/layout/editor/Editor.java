// Stand-in of the host's plug-in API, not the host itself: the editor of the layout page.
package com.treestar.layout.editor;

public class Editor {

    /** Closes edits for undo. */
    public static class UndoMgr {

        private int edits;

        public void endCurrentEdit() {
            edits++;
        }
    }

    private final UndoMgr undoMgr = new UndoMgr();
    private int repaints;

    public void deselectAll() {
    }

    public boolean supportsUndo() {
        return true;
    }

    public UndoMgr getUndoMgr() {
        return undoMgr;
    }

    public void repaint() {
        repaints++;
    }
}
