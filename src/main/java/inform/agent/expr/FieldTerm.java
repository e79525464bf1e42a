/*
 * Represents a bound data field: a datasource id plus a path of field ids, set either by the id
 * constructor or from tags while the term loads. As an OPERAND term with the field token it
 * compiles as a leaf, and Expression.hasBindedData finds expressions that use data by looking for
 * this class.
 */
package inform.agent.expr;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

/**
 * Контейнер для связанного поля.
 */
public class FieldTerm extends Term {

    /**
     * Конструктор-пустышка.
     */
    public FieldTerm(final Expression owner) {
        super(owner);
    }

    public FieldTerm(final int id, final int datasourceId, final int fieldId, final Expression owner) {
        super(owner);
        this.id = id;
        this.datasourceId = datasourceId;
        // Builds a path of one field id.
        this.fieldIdPath = new int[]{fieldId};
    }

    @Override
    public Term createClone(Expression owner) {

        // The clone shares this term's path array rather than copying it, so a change to an
        // element in one is seen by the other.
        FieldTerm o = new FieldTerm(owner);
        o.datasourceId = datasourceId;
        o.fieldIdPath = fieldIdPath;

        return o;
    }

    @Override
    public Expression.Token getToken() {
        return Expression.Token.field;
    }

    @Override
    public Expression.Priority getPriority() {
        return Expression.Priority.OPERAND;
    }

    @Override
    public final void loadTag(final TaggedReader in) throws IOException {

        switch (in.getCurrentTag()) {

            // Tag 13 gives a one-element path, tag 14 a raw little-endian int array; an empty tag
            // 14 keeps the previous path.
            case 12:
                datasourceId = in.getInt();
                break;

            case 13:
                fieldIdPath = new int[1];
                fieldIdPath[0] = in.getInt();
                break;

            case 14:
                if (in.getCurrentTagSize() != 0) {
                    fieldIdPath = LittleEndian.toIntArray(in.getRaw());
                }
                break;

            // Tags not handled here go to the Term base class.
            default:
                super.loadTag(in);
                break;
        }
    }

    /**
     * Nothing to resolve after loading; the ids are used as they were read.
     */
    @Override
    public void afterLoad() {
    }

    public int getDatasourceId() {
        return datasourceId;
    }

    public int[] getFieldIdPath() {
        return fieldIdPath;
    }

    /**
     * Идентификатор источника данных.
     */
    protected int datasourceId = 0;
    /**
     * Путь идентификаторов поля.
     */
    protected int[] fieldIdPath = null;
}
