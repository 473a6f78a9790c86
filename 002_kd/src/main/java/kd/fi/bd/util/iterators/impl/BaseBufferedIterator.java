package kd.fi.bd.util.iterators.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reads a source iterator in batches: each next() returns up to batchSize elements as an array.
 */
public class BaseBufferedIterator<T> implements Iterator<T[]> {

    private final Iterator<T> source;
    private final int batchSize;

    public BaseBufferedIterator(Iterator<T> source, int batchSize) {
        if (batchSize < 1) {
            throw new IllegalArgumentException("batchSize must be positive: " + batchSize);
        }
        this.source = source;
        this.batchSize = batchSize;
    }

    @Override
    public boolean hasNext() {
        return source != null && source.hasNext();
    }

    /**
     * The next batch. The array's component type is the nearest class of all its elements, so a
     * batch of Object[] rows comes back as Object[][].
     */
    @Override
    @SuppressWarnings("unchecked")
    public T[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        List<T> batch = new ArrayList<>(batchSize);
        while (batch.size() < batchSize && source.hasNext()) {
            batch.add(source.next());
        }
        Class<?> componentType = Object.class;
        for (T element : batch) {
            if (element == null) {
                continue;
            }
            if (componentType == Object.class) {
                componentType = element.getClass();
            } else if (!componentType.isInstance(element)) {
                // Widens to the nearest superclass of both, e.g. Integer and Long give Number.
                while (!componentType.isInstance(element)) {
                    componentType = componentType.getSuperclass();
                }
                if (componentType == Object.class) {
                    break;
                }
            }
        }
        T[] result = (T[]) Array.newInstance(componentType, batch.size());
        for (int i = 0; i < batch.size(); i++) {
            result[i] = batch.get(i);
        }
        return result;
    }
}
