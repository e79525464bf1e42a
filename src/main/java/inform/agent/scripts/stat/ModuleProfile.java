/*
 * Groups the datasource and directory profiles of one module, keyed by module id, creating each
 * entry on first request so repeated registrations return the same object. Its report lists
 * datasources and then directories, each group sorted by ProfileItem ordering with the largest
 * request time first.
 */
package inform.agent.scripts.stat;

import inform.adt.collections.DoubleHash;
import inform.adt.collections.IntegerHash;

import java.util.ArrayList;
import java.util.Collections;

public class ModuleProfile implements DoubleHash.Entry {
    private final double moduleId;

    private final IntegerHash<DatasourceProfile> datasources = new IntegerHash<>();
    private final DoubleHash<DirectoryProfile> directories = new DoubleHash<>();

    public ModuleProfile(double moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Find-or-create by uid: when an entry already exists, the nodeProfile and filterId passed
     * here are not used, so the values from the first registration stay.
     */
    public DatasourceProfile addDatasource(int uid, DataNodeProfile nodeProfile, double filterId) {
        DatasourceProfile d = datasources.get(uid);
        if (d == null) {
            d = new DatasourceProfile(uid, nodeProfile, filterId);
            datasources.add(d);
        }
        return d;
    }

    /**
     * Keyed by node id, so a module has at most one directory profile per node.
     */
    public DirectoryProfile addDirectory(DataNodeProfile nodeProfile) {
        DirectoryProfile d = directories.get(nodeProfile.getNodeId());
        if (d == null) {
            d = new DirectoryProfile(nodeProfile);
            directories.add(d);
        }
        return d;
    }

    @Override
    public double key() {
        return moduleId;
    }

    public void getProfile(StringBuilder profile) {
        // Entries are copied into a list so they can be ordered with Collections.sort, which uses
        // ProfileItem.compareTo: descending request time, then descending request count.
        ArrayList<DatasourceProfile> datasourceProfiles = new ArrayList<>(datasources.size());
        for (DatasourceProfile d : datasources) {
            datasourceProfiles.add(d);
        }
        Collections.sort(datasourceProfiles);
        for (DatasourceProfile d : datasourceProfiles) {
            d.getProfile(profile);
            profile.append('\n');
        }
        // Dropping the reference lets the first list be collected before the directory list is
        // built.
        datasourceProfiles = null;
        ArrayList<DirectoryProfile> directoryProfiles = new ArrayList<>(directories.size());
        for (DirectoryProfile d : directories) {
            directoryProfiles.add(d);
        }
        Collections.sort(directoryProfiles);
        for (DirectoryProfile d : directoryProfiles) {
            d.getProfile(profile);
            profile.append('\n');
        }
    }
}
