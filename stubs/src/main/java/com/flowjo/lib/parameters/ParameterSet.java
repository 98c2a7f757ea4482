// Stand-in of the host's plug-in API, not the host itself: a named gene set.
package com.flowjo.lib.parameters;

import java.util.List;

public class ParameterSet {

    private final String name;
    private final List<String> parameterNames;
    private String description;

    public ParameterSet(String name, List<String> parameterNames) {
        this.name = name;
        this.parameterNames = parameterNames;
    }

    public String getName() {
        return name;
    }

    public List<String> getParameterNames() {
        return parameterNames;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
