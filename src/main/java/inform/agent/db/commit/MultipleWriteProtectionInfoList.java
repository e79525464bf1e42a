/*
 * List of write-protection entries with get-or-create lookup by field.
 */
package inform.agent.db.commit;

import inform.agent.db.FieldDescriptor;

import java.util.ArrayList;

public class MultipleWriteProtectionInfoList extends ArrayList<MultipleWriteProtectionInfo>
{

    MultipleWriteProtectionInfo get(FieldDescriptor field)
    {
        for(MultipleWriteProtectionInfo mwp : this)
        {
            // Matching is by object identity. On a miss, a blank entry is appended, so get never
            // returns null.
            if ( mwp.mvpLabel == field )
            {
                return mwp;
            }
        }

        MultipleWriteProtectionInfo mwp = new MultipleWriteProtectionInfo(field);
        add(mwp);
        return mwp;
    }

    // ==========================================================================

}
