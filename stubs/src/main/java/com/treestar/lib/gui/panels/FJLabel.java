// Stand-in of the host's plug-in API, not the host itself: the host's label.
package com.treestar.lib.gui.panels;

import javax.swing.JLabel;

public class FJLabel extends JLabel {

    public FJLabel() {
        super();
    }

    public FJLabel(String text) {
        super(text);
    }
}
