/*
 * Operand term naming one property of one data source by two integer ids, both read from tagged
 * input; any other tag goes to the parent class.
 */
package inform.agent.expr;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

public class DatasourcePropertyTerm extends Term {

    /**
     * Nothing to resolve after loading, since both ids are used as read.
     */
    public void afterLoad() {
    }

    public Term createClone(Expression expression) {
        // The clone copies both ids and belongs to the given expression.
        DatasourcePropertyTerm o = new DatasourcePropertyTerm(expression);
        o.dsid = dsid;
        o.prop = prop;
        return o;
    }

    public DatasourcePropertyTerm(Expression expression) {
        super(expression);
    }

    public int dsid() {
        return dsid;
    }

    public int prop() {
        return prop;
    }

    public Expression.Token getToken() {
        return Expression.Token.datasourceProperty;
    }

    public Expression.Priority getPriority() {
        return Expression.Priority.OPERAND;
    }

    protected void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case TAG_ELEMENT_DS_PROP_DATASOURCE_ID:
                dsid = in.getInt();
                break;
            case TAG_ELEMENT_DS_PROP_PROP_ID:
                prop = in.getInt();
                break;
            default:
                super.loadTag(in);
                break;
        }
    }

    private int dsid;
    private int prop;

    public static final int PROP_IS_EMPTY    = 4501;
    public static final int PROP_RECORD_INDEX = 4502;
    public static final int PROP_RECORD_COUNT = 4503;

    /**
     * Tag numbers under which the data source id and the property id are stored in the tagged
     * input.
     */
    private static final int TAG_ELEMENT_DS_PROP_DATASOURCE_ID = 0x1e;
    private static final int TAG_ELEMENT_DS_PROP_PROP_ID = 0x1f;
}
