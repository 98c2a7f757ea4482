// Stand-in of the host's plug-in API, not the host itself: the parameters (genes) of a sample.
package com.flowjo.lib.parameters;

import java.util.List;

public interface ParameterSetMgrInterface {

    List<String> getParameterNames();
}
