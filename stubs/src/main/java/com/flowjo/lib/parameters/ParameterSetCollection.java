// Stand-in of the host's plug-in API, not the host itself: a named folder of gene sets.
package com.flowjo.lib.parameters;

import java.util.ArrayList;
import java.util.List;

public class ParameterSetCollection {

    private final String name;
    private final List<ParameterSet> parameterSets = new ArrayList<>();

    public ParameterSetCollection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addParameterSet(ParameterSet set) {
        parameterSets.add(set);
    }

    public List<ParameterSet> getParameterSets() {
        return parameterSets;
    }
}
