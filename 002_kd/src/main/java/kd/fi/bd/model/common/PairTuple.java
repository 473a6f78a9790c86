package kd.fi.bd.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * A mutable key/value pair. Equality and hash code follow the two values, so a pair can serve as a
 * set or map key; reset() must not be called on a pair that is held in such a set or map.
 */
public class PairTuple<K, V> implements Serializable {

    private static final long serialVersionUID = 5046937722105638472L;

    private K key;
    private V value;

    public PairTuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    /**
     * Replaces both values and returns this pair, so one instance can be reused as a lookup key.
     */
    public PairTuple<K, V> reset(K key, V value) {
        this.key = key;
        this.value = value;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PairTuple)) {
            return false;
        }
        PairTuple<?, ?> other = (PairTuple<?, ?>) o;
        return Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
