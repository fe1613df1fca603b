package cc.halley.kata;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A test on items: gives the items of an iterator that pass it, or counts them.
 */
public abstract class Filter<T> {
    public abstract boolean passes(T item);

    // The returned iterator reads the source lazily, one passing item ahead at most.
    public Iterator<T> filter(final Iterator<T> source) {
        return new Iterator<T>() {
            private T next = null;
            private boolean ready = false;

            public boolean hasNext() {
                // While an item is held, further hasNext calls read nothing, so calling it twice
                // never skips an item.
                while (!ready && source.hasNext()) {
                    T item = source.next();
                    if (passes(item)) {
                        next = item;
                        ready = true;
                    }
                }
                return ready;
            }

            public T next() {
                if (!hasNext()) throw new NoSuchElementException();
                // Clearing ready makes the next hasNext read from the source again.
                ready = false;
                return next;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Reads the source to its end, so the same iterator cannot be used again afterwards.
     */
    public int count(Iterator<T> source) {
        int count = 0;
        while (source.hasNext()) {
            if (passes(source.next())) count++;
        }
        return count;
    }
}
