// Stand-in of the host's plug-in API, not the host itself: a parameter (gene) of a sample.
package com.treestar.flowjo.core;

public class GParameter {

    private final String name;

    public GParameter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
