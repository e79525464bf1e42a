package inform.agent.scripts.sql;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Parameter;

import java.io.IOException;

/**
 * Actual point of a source with periodic storage: the date its periodic values are taken at.
 * It is bound to a parameter or a source field (tag 1: little-endian source id and field id,
 * source -1 means a parameter of the query), given as a date (tag 2), or by default the work
 * period constant.
 */
public class PeriodicBind {

    public void load(TaggedReader in) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1: {
                    // Eight bytes: source id at offset 0, field id at offset 4, both
                    // little-endian.
                    byte[] raw = in.getRaw();
                    datasourceId = LittleEndian.getInt(raw, 0);
                    fieldId = LittleEndian.getInt(raw, 4);
                    // Tags 1 and 2 both set the kind, so the last one in the stream decides it.
                    kind = Kind.LINK;
                    break;
                }
                case 2:
                    setValue(in.getDouble());
                    break;
            }
        }
    }

    public void setValue(double value) {
        this.value = value;
        kind = Kind.VALUE;
    }

    /**
     * The date of the actual point. A link takes the value of the query parameter it names, or of
     * the parameter bound to that source field; an ignored, empty or missing one gives the default.
     */
    public double resolve(Query query, QueryNode node) {
        switch (kind) {
            case VALUE:
                return value;
            case LINK: {
                Parameter parameter = null;
                if (datasourceId == -1)
                    parameter = query.getInputParameters().get(fieldId);
                else
                    for (Parameter p : query.getInputParameters().values())
                        if (p.getDatasourceBinding() == datasourceId && p.getFieldBinding() == fieldId) {
                            parameter = p;
                            break;
                        }
                // Only the first value of the parameter is taken.
                if (parameter != null && !parameter.getIsIgnored() && !parameter.getIsNull())
                    return parameter.getAsDateValueByIndex(0);
                break;
            }
        }
        // DEFAULT, and a LINK that found no usable parameter, both end here with the work period
        // constant.
        return query.getConstants().get(Constants.DEFAULT_WORK_PERIOD_CONST_ID).getAsDateValue();
    }

    private enum Kind { DEFAULT, LINK, VALUE }

    private Kind kind = Kind.DEFAULT;
    private int datasourceId;
    private int fieldId;
    private double value;
}
