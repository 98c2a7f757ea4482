// Stand-in of the host's plug-in API, not the host itself: facts about the machine.
package com.treestar.flowjo.engine;

public class EngineManager {

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
