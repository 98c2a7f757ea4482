package logic;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs R on a script file and returns when R has finished. In R-script mode the command is
 * "Rscript file", otherwise "R CMD BATCH file"; R works in the script's folder. R's output is
 * always read, so that R cannot block on a full pipe, and printed only with verbose output.
 */
public class RScriptFlowCalculator {

    private boolean verboseOutput = false;
    private boolean rScriptMode = false;

    public void setVerboseOutput(boolean verboseOutput) {
        this.verboseOutput = verboseOutput;
    }

    public void setRScriptMode(boolean rScriptMode) {
        this.rScriptMode = rScriptMode;
    }

    public void executeRBatch(File script) {
        ProcessBuilder builder = rScriptMode
                ? new ProcessBuilder("Rscript", script.getName())
                : new ProcessBuilder("R", "CMD", "BATCH", script.getName());
        // The file is made absolute first so that a bare name still has a parent. Without that,
        // getParentFile is null and R would run in this process's folder.
        builder.directory(script.getAbsoluteFile().getParentFile());
        // Merging stderr into stdout leaves a single pipe to drain. An unread stderr could fill
        // and stall R.
        builder.redirectErrorStream(true);
        try {
            Process process = builder.start();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                // The loop ends only when R closes its output, so the waitFor below follows R's
                // exit closely.
                while ((line = output.readLine()) != null) {
                    if (verboseOutput) {
                        System.out.println(line);
                    }
                }
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                System.out.println("R failed with exit code " + exitCode + " on " + script.getAbsolutePath());
            }
        } catch (IOException e) {
            System.out.println("Could not run R: " + e.getMessage());
        } catch (InterruptedException e) {
            // This restores the interrupt flag so that callers can still see it.
            Thread.currentThread().interrupt();
            System.out.println("R run interrupted.");
        }
    }
}
