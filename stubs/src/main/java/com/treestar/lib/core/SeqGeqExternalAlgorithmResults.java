// Stand-in of the host's plug-in API, not the host itself: results with derived observations and gene sets.
package com.treestar.lib.core;

import com.flowjo.lib.parameters.ParameterSet;
import com.flowjo.lib.parameters.ParameterSetCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SeqGeqExternalAlgorithmResults extends ExternalAlgorithmResults {

    private final List<File> derivedObservationsCsvFiles = new ArrayList<>();
    private final List<ParameterSetCollection> parameterSetCollections = new ArrayList<>();
    private final List<ParameterSet> parameterSets = new ArrayList<>();

    public void addDerivedObservationsCsvFile(File file) {
        derivedObservationsCsvFiles.add(file);
    }

    public List<File> getDerivedObservationsCsvFiles() {
        return derivedObservationsCsvFiles;
    }

    public void addParameterSetCollection(ParameterSetCollection collection) {
        parameterSetCollections.add(collection);
    }

    public List<ParameterSetCollection> getParameterSetCollections() {
        return parameterSetCollections;
    }

    public void addParameterSet(ParameterSet set) {
        parameterSets.add(set);
    }
}
