/*
 * Builds SQL text in one private StringBuilder. Each append returns this, so calls can be chained.
 * Doubles are formatted through NumberConverter, fields are written by their raw name, and tables
 * are written by their database descriptor.
 */
package inform.agent.db.utils;

import inform.adt.NumberConverter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;

public class SqlStringBuilder {

    public StringBuilder getBuilder() {
        return b;
    }

    public SqlStringBuilder append(String text) {
        b.append(text);
        return this;
    }

    public SqlStringBuilder append(CharSequence seq) {
        b.append(seq);
        return this;
    }

    public SqlStringBuilder append(SqlStringBuilder other) {
        b.append(other.b);
        return this;
    }

    public SqlStringBuilder append(char ch) {
        b.append(ch);
        return this;
    }

    public SqlStringBuilder append(int value) {
        b.append(value);
        return this;
    }

    public SqlStringBuilder append(long value) {
        b.append(value);
        return this;
    }

    /**
     * Uses NumberConverter.doubleToString instead of StringBuilder's default double formatting.
     */
    public SqlStringBuilder append(double value) {
        b.append(NumberConverter.doubleToString(value));
        return this;
    }

    public SqlStringBuilder append(FieldDescriptor field) {
        b.append(field.getRawName());
        return this;
    }

    public SqlStringBuilder append(TableDescriptor table) {
        return appendFull(table);
    }

    /**
     * The table's database descriptor writes the table's raw name straight into the buffer.
     */
    public SqlStringBuilder appendFull(TableDescriptor table) {
        table.getDatabaseDescriptor().appendTableRawName(table.getRawName(), b);
        return this;
    }

    @Override
    public String toString() {
        return b.toString();
    }

    public int length() {
        return b.length();
    }

    /**
     * Replaces one character in place. The index must be below length(), or StringBuilder throws
     * StringIndexOutOfBoundsException.
     */
    public void setChatAt(int index, char ch) {
        b.setCharAt(index, ch);
    }

    private final StringBuilder b = new StringBuilder();
}
