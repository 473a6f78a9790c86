/*
 * Deep-copies values, first through a Java serialization round trip and, when that fails, by
 * rebuilding lists, sets, other collections and maps element by element with the same method.
 * Anything else that cannot be serialized is returned as the same instance, so the copy may still
 * share such objects with the source.
 */
package kd.fi.bd.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对象深拷贝
 */
public class ObjectCloneUtils {

    private ObjectCloneUtils() {
    }

    /**
     * 可序列化的对象以序列化方式复制；其余的列表、集合、映射逐层复制容器，元素本身不可序列化时与原对象共用
     */
    public static Object cloneObject(Object src) {
        if (src == null) {
            return null;
        }
        // Serializable containers holding unserializable elements throw here and fall through to
        // the container copies below.
        if (src instanceof Serializable) {
            try {
                return copyBySerialization(src);
            } catch (IOException | ClassNotFoundException e) {
                // not everything inside is serializable: copy the containers instead
            }
        }
        if (src instanceof List) {
            List<Object> copy = new ArrayList<>(((List<?>) src).size());
            for (Object o : (List<?>) src) {
                copy.add(cloneObject(o));
            }
            return copy;
        }
        if (src instanceof Set) {
            // Any set becomes a LinkedHashSet, keeping iteration order but not a sort order or
            // comparator.
            Set<Object> copy = new LinkedHashSet<>();
            for (Object o : (Set<?>) src) {
                copy.add(cloneObject(o));
            }
            return copy;
        }
        if (src instanceof Collection) {
            // Collections that are neither lists nor sets become array lists.
            List<Object> copy = new ArrayList<>(((Collection<?>) src).size());
            for (Object o : (Collection<?>) src) {
                copy.add(cloneObject(o));
            }
            return copy;
        }
        if (src instanceof Map) {
            // Only a LinkedHashMap keeps its order; other maps, including sorted ones, become
            // HashMaps.
            Map<Object, Object> copy = src instanceof LinkedHashMap ? new LinkedHashMap<>() : new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) src).entrySet()) {
                copy.put(cloneObject(entry.getKey()), cloneObject(entry.getValue()));
            }
            return copy;
        }
        return src;
    }

    private static Object copyBySerialization(Object src) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the output stream first flushes all bytes before they are read back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(src);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }
}
