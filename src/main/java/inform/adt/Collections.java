/*
 * Provides small helpers for collections and arrays. They join elements into a StringBuilder,
 * create and concatenate typed arrays, and wrap an iterator so it casts each element. Timeline is
 * a fixed-size ring buffer of time slices whose iterator yields them oldest first.
 */
package inform.adt;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class Collections {
	public static void join(Iterable<?> elements, char separator, StringBuilder result) {
		for (Iterator<?> i = elements.iterator(); i.hasNext();) {
			result.append(i.next());
			// The separator goes only between elements, so "a" and "b" with ',' append "a,b", and
			// an empty iterable appends nothing.
			if (i.hasNext())
				result.append(separator);
		}
	}

	public static void join(Object[] elements, char separator, StringBuilder result) {
		for (int i = 0, l = elements.length; i < l;) {
			result.append(elements[i]);
			if (++i < l)
				result.append(separator);
		}
	}

	@SuppressWarnings("unchecked")
    public static <T> T[] toArray(List<? extends T> list, Class<T> clazz) {
		// Creating the array with the runtime class lets list.toArray fill it in place, so the
		// result has element type clazz and exactly list.size() slots.
		T[] result = (T[]) Array.newInstance(clazz, list.size());
		list.toArray(result);
		return result;
	}

	public static <T> T[] append(T[] original, T... elements) {
		T[] result = Arrays.copyOf(original, original.length + elements.length);
		System.arraycopy(elements, 0, result, original.length, elements.length);
		return result;
	}

	public static <T, U> Iterator<T> castingIterator(Iterator<U> iterator, final Class<T> cls) {		
		return new IteratorDecorator<T, U>(iterator) {
			@Override
			public T next() {
				return cls.cast(this.iterator.next()); 
			}			
		};		
	}
	
	/**
	 * Subclasses supply only next; hasNext and remove go straight to the wrapped iterator.
	 */
	public static abstract class IteratorDecorator<T, U> implements Iterator<T> {				
		protected final Iterator<U> iterator;		
		public IteratorDecorator(Iterator<U> iterator) {			
			this.iterator = iterator;
		}
		@Override
		public boolean hasNext() {			
			return iterator.hasNext();
		}
		@Override
		public abstract T next();
		@Override
		public void remove() {
			iterator.remove();			
		}		
	}
	
	/**
	 * position is the slot the next append writes to. It wraps to 0 after the last slot, so once
	 * the buffer is full each append overwrites the oldest slice.
	 */
	public static class Timeline<T extends Timeline.Slice> implements Iterable<T> {
        private final Object[] slices;
        private int position;

        public Timeline(int capacity) {
            slices = new Object[capacity];
        }

        @SuppressWarnings("unchecked")
        public T last() {
            int p = position - 1;
            // Stepping back one slot from position 0 wraps to the last slot. Before any append,
            // this reads an empty slot and returns null.
            return (T) slices[p < 0? slices.length + p: p];
        }

        public void append(T slice) {
            slices[position] = slice;
            position = (position + 1) % slices.length;
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {
                private T current;
                private int pos = position, phase;

                @SuppressWarnings("unchecked")
                @Override
                public boolean hasNext() {
                    // current holds a slice that has been found but not yet returned, so repeated
                    // hasNext calls do not advance. Phase 0 walks from position to the array's end
                    // while slots are filled; once the buffer has wrapped, these are the oldest
                    // slices. Phase 1 then walks from 0 up to position. For example, with capacity
                    // 3 and appends A, B, C, D, the array is [D, B, C] with position 1, and
                    // iteration gives B, C, then D.
                    while (current == null) 
                        switch (phase) {
                        case 0:
                            if (pos < slices.length && slices[pos] != null) {
                                current = (T) slices[pos++];
                                return true;
                            }
                            // An empty slot means the buffer has not wrapped yet, so every stored
                            // slice lies between index 0 and position.
                            phase = 1;
                            pos = 0;

                            // no break
                        case 1:
                            if (pos == position)
                                return false;
                            current = (T) slices[pos++];
                            return true;                     
                        }
                    return true;
                }

                @Override
                public T next() {
                    if (current == null && pos >= slices.length)
                        throw new NoSuchElementException();
                    T r = current;
                    current = null;
                    return r;
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }               

        public static interface Slice {
            public long time();
        }
    }
}
