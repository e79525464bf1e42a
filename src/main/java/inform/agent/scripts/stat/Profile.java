/*
 * Top-level profile for one owner node: it records its start time at construction, creates node
 * and module entries on demand, and links each new datasource or directory profile to both its
 * module and a shared node profile. getProfile prints a header, then each module in hash iteration
 * order, then per-node totals sorted with the largest request time first.
 */
package inform.agent.scripts.stat;

import inform.adt.DateTime;
import inform.adt.collections.DoubleHash;

import java.util.ArrayList;
import java.util.Collections;

public class Profile {
    private final double ownerId;

    private final DoubleHash<ModuleProfile> modules = new DoubleHash<>();
    private final DoubleHash<DataNodeProfile> nodes = new DoubleHash<>();
    private final double startLogTime;

    public Profile(double ownerId) {
        this.ownerId = ownerId;
        startLogTime = DateTime.currentDateTime();
    }

    /**
     * The node is found or created before the module so the module's new profile receives the
     * shared DataNodeProfile; e.g. datasource 1 in module A and datasource 2 in module B on node 5
     * both feed the same node 5 totals.
     */
    public DatasourceProfile addDatasource(int uid, double nodeId, double filterId, double moduleId) {
        DataNodeProfile n = nodes.get(nodeId);
        if (n == null) {
            n = new DataNodeProfile(nodeId);
            nodes.add(n);
        }
        ModuleProfile m = modules.get(moduleId);
        if (m == null) {
            m = new ModuleProfile(moduleId);
            modules.add(m);
        }
        return m.addDatasource(uid, n, filterId);
    }

    public DirectoryProfile addDirectory(double nodeId, double moduleId) {
        DataNodeProfile n = nodes.get(nodeId);
        if (n == null) {
            n = new DataNodeProfile(nodeId);
            nodes.add(n);
        }
        ModuleProfile m = modules.get(moduleId);
        if (m == null) {
            m = new ModuleProfile(moduleId);
            modules.add(m);
        }
        return m.addDirectory(n);
    }

    public String getProfile() {
        StringBuilder profile = new StringBuilder();
        profile.append("*********** Server Datamodel Profile started ")
                .append(DateTime.toString(startLogTime))
                .append(" ***********\n");

        profile.append("  Node ").append((long)ownerId).append("\n");
        profile.append("***********\n");

        // Modules are printed unsorted, since ModuleProfile is not a ProfileItem and has no
        // ordering.
        for (ModuleProfile m : modules) {
            m.getProfile(profile);
            profile.append('\n');
        }

        // Node profiles are copied into a list and sorted by compareTo, putting the nodes with the
        // most request time first.
        ArrayList<DataNodeProfile> nodeProfile = new ArrayList<>(nodes.size());
        for (DataNodeProfile n : nodes) {
            nodeProfile.add(n);
        }
        Collections.sort(nodeProfile);

        profile.append("  ***********\n");
        for (DataNodeProfile n : nodeProfile) {
            n.getProfile(profile);
            profile.append('\n');
        }


        return profile.toString();
    }
}
