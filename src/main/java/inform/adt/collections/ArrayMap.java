/*
 * Wraps an array, without copying it, as a map from int index to element; out-of-range keys give
 * null and a null array has size zero.
 */
package inform.adt.collections;

public class ArrayMap<T> {
    public ArrayMap(T[] data) {
        this.data = data;
    }

    @SuppressWarnings ("Unused")
    public T get(int key) {
        if (key >= 0 && key < data.length) {
            return data[key];
        }
        return null;
    }

    @SuppressWarnings ("Unused")
    public int size() {
        return data != null ? data.length : 0;
    }

    private final T[] data;
}
