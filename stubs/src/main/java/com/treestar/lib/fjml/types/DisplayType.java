// Stand-in of the host's plug-in API, not the host itself: kinds of chart.
package com.treestar.lib.fjml.types;

public enum DisplayType {
    HeatmapStatistic
}
