// Stand-in of the host's plug-in API, not the host itself: what a plug-in hands back, kept for the host.
package com.treestar.lib.core;

import java.io.File;

public class ExternalAlgorithmResults {

    private String gatingML;
    private File csvFile;

    public void setGatingML(String gatingML) {
        this.gatingML = gatingML;
    }

    public String getGatingML() {
        return gatingML;
    }

    public void setCSVFile(File csvFile) {
        this.csvFile = csvFile;
    }

    public File getCSVFile() {
        return csvFile;
    }
}
