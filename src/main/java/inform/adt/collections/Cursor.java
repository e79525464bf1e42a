/*
 * Marker interface with three mutable holders whose public value field is an int, a double or an
 * Object, each printed by toString; the Object holder prints null when empty.
 */
package inform.adt.collections;

@SuppressWarnings ("SpellCheckingInspection")
public interface Cursor {
    public static class Integer implements Cursor {
        @Override
        public String toString() {
            // Qualified names are needed because the nested classes shadow the java.lang types.
            return java.lang.Integer.toString(value);
        }

        public int value;
    }

    public static class Double implements Cursor {
        @Override
        public String toString() {
            return java.lang.Double.toString(value);
        }

        public double value;
    }

    // for reference
    public static class Object implements Cursor {
        @Override
        public String toString() {
            return java.lang.String.valueOf(value);
        }

        public java.lang.Object value;
    }
}
