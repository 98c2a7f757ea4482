package logic;

import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.xml.SElement;

import java.util.ArrayList;
import java.util.List;

public class Populations_Utility {
    
    /** Gets the list of populations for this sample
     * @param docElement There is a Doc SElement (xml) 
     * @return Returns the list of populations for this sample
     */
    public List<PopNode> getPopNodes(SElement docElement) {
        Sample sample = FJPluginHelper.getSample(docElement);
        
        if (sample != null) {
            PopNode sampleNode = sample.getSampleNode();
            List<PopNode> pops = sampleNode.getSampleNode().getAllGates();
         
            if (pops == null) {
                pops = new ArrayList<>();
            }
            // With no gates, the sample node itself is returned as the only population, so a found
            // sample never yields an empty list.
            if (pops.isEmpty()) {
                pops.add(sampleNode);
            }
            
            return pops;
        }
        
        // No sample for the element gives null, not an empty list.
        return null;
    }
    
}
