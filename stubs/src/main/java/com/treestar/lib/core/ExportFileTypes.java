// Stand-in of the host's plug-in API, not the host itself: how the host exports a sample for a plug-in.
package com.treestar.lib.core;

public enum ExportFileTypes {
    CSV_PIR_SCALE,
    NONE
}
