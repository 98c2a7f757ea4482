// Stand-in of the host's plug-in API, not the host itself: the layout editor keeps its layouts (templates)
// and their figures readable; it draws nothing.
package com.treestar.flowjo.application.leditor;

import com.treestar.layout.editor.Editor;
import com.treestar.layout.presentation.FigFactory;

import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LEditor {

    private final Editor editor = new Editor();
    private final List<Layout> layouts = new ArrayList<>();
    private Layout current;
    private boolean shown;

    public Editor getEditor() {
        return editor;
    }

    public synchronized List<Layout> getLayouts() {
        return new ArrayList<>(layouts);
    }

    public synchronized Layout doNewTemplate() {
        current = new Layout();
        layouts.add(current);
        return current;
    }

    public synchronized Layout doDuplicateTemplate() {
        Layout copy = new Layout();
        copy.setName(current.getName());
        copy.getFigList().addAll(current.getFigList());
        layouts.add(copy);
        current = copy;
        return copy;
    }

    /** Deletes the first layout of that name. */
    public synchronized void deleteTemplate(String name) {
        layouts.stream().filter(l -> name.equals(l.getName())).findFirst().ifPresent(layouts::remove);
    }

    public synchronized void addImageUrl(Point location, URL url) {
        current.getFigList().add(FigFactory.makeFigImage(location, url, editor));
    }

    public void repaint() {
        editor.repaint();
    }

    public void show() {
        shown = true;
    }

    public boolean isShown() {
        return shown;
    }
}
