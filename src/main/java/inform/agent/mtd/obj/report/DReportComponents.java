/*
 * Groups a report's components under the name "components" and always adds option bit 0x10 to the
 * caller's options. afterLoad is forwarded to each DComponent among them.
 */
package inform.agent.mtd.obj.report;

import inform.agent.mtd.obj.DComponent;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

public class DReportComponents extends DObject {
    public DReportComponents(DProperty object, int propOptions){
        super(object, "components", propOptions | 0x10);
    }

    public void afterLoad(){
        for(DProperty property : properties) {
            if(property instanceof DComponent){
                ((DComponent)property).afterLoad();
            }
        }
    }
}
