// Stand-in of the host's plug-in API, not the host itself: a sample read from a CSV file, header = parameter
// (gene) names, one row per cell. It always has a CellId parameter: the CSV's own column or else the row number.
package com.treestar.flowjo.core;

import com.treestar.flowjo.core.nodes.PopNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Sample {

    private final File file;
    private final Map<String, List<String>> columns = new LinkedHashMap<>();
    private final PopNode sampleNode;
    private final Workspace workspace = new Workspace();

    public Sample(File csvFile) throws IOException {
        file = csvFile;
        int cells = getValues(addParameters(csvFile).get(0)).size();
        if (!columns.containsKey("CellId")) {
            List<String> ids = new ArrayList<>();
            for (int r = 1; r <= cells; r++) {
                ids.add(Integer.toString(r));
            }
            columns.put("CellId", ids);
        }
        sampleNode = new PopNode(this, csvFile.getName());
    }

    /**
     * Adds each column of a CSV file (header = parameter names, one row per cell) as a parameter, and
     * returns their names. Fields are split at commas, quotes around a field removed, blank lines left out.
     */
    public List<String> addParameters(File csvFile) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        for (String line : Files.readAllLines(csvFile.toPath())) {
            if (!line.isBlank()) {
                List<String> row = new ArrayList<>();
                for (String field : line.split(",", -1)) {
                    row.add(field.trim().replaceAll("^\"|\"$", ""));
                }
                rows.add(row);
            }
        }
        List<String> header = rows.remove(0);
        for (int c = 0; c < header.size(); c++) {
            List<String> values = new ArrayList<>();
            for (List<String> row : rows) {
                values.add(c < row.size() ? row.get(c) : "");
            }
            columns.put(header.get(c), values);
        }
        return header;
    }

    public File getFile() {
        return file;
    }

    public PopNode getSampleNode() {
        return sampleNode;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public GParameter getParameter(String name) {
        return columns.containsKey(name) ? new GParameter(name) : null;
    }

    public List<String> getParameterNames() {
        return new ArrayList<>(columns.keySet());
    }

    public List<String> getValues(String name) {
        return columns.get(name);
    }

    /** Writes the named parameters that the sample has, one row per cell, as CSV. */
    public void exportCsv(List<String> names, File csvFile) throws IOException {
        List<String> present = names.stream().filter(columns::containsKey).toList();
        List<String> lines = new ArrayList<>();
        lines.add(String.join(",", present));
        for (int r = 0; r < columns.get("CellId").size(); r++) {
            int row = r;
            lines.add(String.join(",", present.stream().map(n -> columns.get(n).get(row)).toList()));
        }
        Files.write(csvFile.toPath(), lines);
    }
}
