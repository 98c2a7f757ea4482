// Stand-in of the host's plug-in API, not the host itself: a population of a sample, with its gates.
package com.treestar.flowjo.core.nodes;

import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.Sample;

import java.util.ArrayList;
import java.util.List;

public class PopNode {

    private final Sample sample;
    private final String name;
    private final List<PopNode> gates = new ArrayList<>();
    private GraphSpec graphSpec = new GraphSpec();

    public PopNode(Sample sample, String name) {
        this.sample = sample;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Sample getSample() {
        return sample;
    }

    public PopNode getSampleNode() {
        return sample.getSampleNode();
    }

    public void addGate(PopNode gate) {
        gates.add(gate);
    }

    /** Every population below this one, as a new list. */
    public List<PopNode> getAllGates() {
        List<PopNode> all = new ArrayList<>();
        for (PopNode gate : gates) {
            all.add(gate);
            all.addAll(gate.getAllGates());
        }
        return all;
    }

    public GraphSpec getGraphSpecForNewLEChart() {
        return new GraphSpec();
    }

    public void setGraphSpec(GraphSpec graphSpec) {
        this.graphSpec = graphSpec;
    }
}
