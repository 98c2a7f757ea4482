// Stand-in of the host's plug-in API, not the host itself: a multi-select list of a sample's parameters.
package com.flowjo.lib.parameters;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class ParameterSelectionPanel extends JPanel {

    public enum eParameterSelectionMode {
        WithSetsAndParameters
    }

    private final List<String> allParameters;
    private final JList<String> list;

    public ParameterSelectionPanel(ParameterSetMgrInterface mgr, eParameterSelectionMode mode,
            boolean showSets, boolean b2, boolean b3, boolean b4) {
        super(new BorderLayout());
        allParameters = mgr.getParameterNames();
        list = new JList<>(allParameters.toArray(new String[0]));
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    public void setSelectedParameters(List<String> names) {
        list.setSelectedIndices(names.stream().mapToInt(allParameters::indexOf).filter(i -> i >= 0).toArray());
    }

    public List<String> getParameterSelection() {
        return list.getSelectedValuesList();
    }

    public List<String> getAllParameters() {
        return allParameters;
    }
}
