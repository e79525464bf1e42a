/*
 * Lookups of components, controls, datasources and parameters by numeric id, with one variant that
 * also filters by class.
 */
package inform.agent.mtd.obj;

public interface DComponentContainer {
    
    public NonVisualComponent findComponent(int id);
    public NonVisualComponent findComponent(int id, Class clazz);

    public DControl 		  findControl(int id);
    public DDatasource       findDatasource(int id);
    public DParameter        findParameter(int id);
    
}
