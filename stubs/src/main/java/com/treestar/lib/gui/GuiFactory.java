// Stand-in of the host's plug-in API, not the host itself: sizing of components.
package com.treestar.lib.gui;

import java.awt.Component;
import java.awt.Dimension;

public class GuiFactory {

    public static void setSizes(Component component, Dimension size) {
        component.setMinimumSize(size);
        component.setPreferredSize(size);
        component.setMaximumSize(size);
    }
}
