// Stand-in of the host's plug-in API, not the host itself: answers about the sample that a query element
// names by its CSV file (attribute "sampleFile"; "population" names the plug-in's parent gate, if any).
package com.treestar.lib;

import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FJPluginHelper {

    private static final Map<String, Sample> samples = new HashMap<>();

    /** The same Sample on every call for one file; null when the element names no readable sample. */
    public static synchronized Sample getSample(SElement queryElement) {
        String path = queryElement.getString("sampleFile");
        if (path == null) {
            return null;
        }
        Sample sample = samples.get(path);
        if (sample == null) {
            try {
                sample = new Sample(new File(path));
                samples.put(path, sample);
            } catch (IOException e) {
                System.out.println("Could not read sample " + path + ": " + e);
            }
        }
        return sample;
    }

    public static PopNode getParentPopNode(SElement queryElement) {
        Sample sample = getSample(queryElement);
        String population = queryElement.getString("population");
        if (sample == null || population == null) {
            return null;
        }
        return sample.getSampleNode().getAllGates().stream()
                .filter(p -> p.getName().equals(population)).findFirst().orElse(null);
    }

    public static String getSampleName(SElement queryElement) {
        Sample sample = getSample(queryElement);
        return sample == null ? null : sample.getFile().getName();
    }

    public static List<String> getParameterNames(SElement queryElement) {
        Sample sample = getSample(queryElement);
        return sample == null ? new ArrayList<>() : sample.getParameterNames();
    }
}
