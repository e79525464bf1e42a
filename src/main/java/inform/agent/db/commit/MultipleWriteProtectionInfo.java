/*
 * Holds write-protection state for one mvpLabel field: a start label, which may be null, and an
 * end label, each with its own has-flag.
 */
package inform.agent.db.commit;

import inform.agent.db.FieldDescriptor;

class MultipleWriteProtectionInfo
{

    FieldDescriptor mvpLabel;

    boolean hasStartLabel;
    boolean startLabelIsNull;
    double startLabel;

    boolean hasEndLabel;
    double endLabel;

    // ==========================================================================

    MultipleWriteProtectionInfo(FieldDescriptor mvpLabel)
    {

        this.mvpLabel = mvpLabel;

        // Every has-flag starts false, so the zero values below mean "not set" rather than a real
        // label.
        hasStartLabel = false;
        startLabelIsNull = false;
        startLabel = 0.0;

        hasEndLabel = false;
        endLabel = 0.0;

    }

    // ==========================================================================

}
