// Stand-in of the host's plug-in API, not the host itself: the parameter manager of the query's sample.
package com.treestar.lib;

import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.treestar.flowjo.core.Sample;
import com.treestar.lib.xml.SElement;

public class PluginHelper {

    public static ParameterSetMgrInterface getParameterSetMgr(SElement queryElement) {
        Sample sample = FJPluginHelper.getSample(queryElement);
        return sample == null ? null : sample::getParameterNames;
    }
}
