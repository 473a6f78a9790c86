/*
 * Builds trees of nodes linked both ways, where each node holds a fixed id and data plus a map of
 * free-form properties. Links are changed only through setParent and disconnectParent, which keep
 * a child's parent pointer and its parent's child list in step. The traversals walk a copy of each
 * child list, so a visitor may re-link nodes while the walk runs. collect, tagNodeWithLevel and
 * showFormatTree build on the same recursive pre-order walk.
 */
package kd.fi.bd.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

/**
 * 双向链接的树节点：节点知道其上级和下级。每个节点带一个id、一份数据和一组可自由存放的属性值。
 *
 * @param <K> id 的类型
 * @param <V> 数据的类型
 */
public class BiTreeNode<K, V> implements Serializable {

    private static final long serialVersionUID = -1260311540617417340L;

    private final K id;
    private final V data;
    private BiTreeNode<K, V> parent;
    /**
     * Children in insertion order; getChild returns this list itself, so edits made through it
     * bypass the parent pointer that setParent maintains.
     */
    private final List<BiTreeNode<K, V>> child = new ArrayList<>(4);
    /**
     * Synchronized wrapper, so single get and put calls from several threads do not corrupt the
     * map; the tree links themselves are not synchronized.
     */
    private final Map<String, Object> props = Collections.synchronizedMap(new HashMap<>(4));

    public BiTreeNode(K id, V data) {
        this.id = id;
        this.data = data;
    }

    public K getId() {
        return id;
    }

    public V getData() {
        return data;
    }

    public BiTreeNode<K, V> getParent() {
        return parent;
    }

    /**
     * 直接下级（可修改的原列表，不为 null）
     */
    public List<BiTreeNode<K, V>> getChild() {
        return child;
    }

    /**
     * 挂到新的上级下：先从原上级摘下，再加入新上级的下级列表；null 即成为根节点
     */
    public void setParent(BiTreeNode<K, V> parent) {
        // Detaching first keeps the node in at most one child list; re-attaching to the same
        // parent moves it to the end of that list.
        disconnectParent();
        if (parent != null) {
            this.parent = parent;
            parent.child.add(this);
        }
    }

    /**
     * 从上级摘下，本节点成为一棵树的根
     */
    public void disconnectParent() {
        if (this.parent != null) {
            // Removal relies on equals, which this class does not override, so the exact node
            // instance is removed.
            this.parent.child.remove(this);
            this.parent = null;
        }
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    /**
     * 先序遍历：先本节点，再依次遍历各下级
     */
    public void preTravel(Consumer<BiTreeNode<K, V>> visitor) {
        visitor.accept(this);
        // Iterating a copy lets the visitor detach or move nodes without a
        // ConcurrentModificationException; children added during the walk are not visited.
        for (BiTreeNode<K, V> node : new ArrayList<>(child)) {
            node.preTravel(visitor);
        }
    }

    /**
     * 深度优先后序遍历：先遍历各下级，再本节点
     */
    public void deepFirstTravel(Consumer<BiTreeNode<K, V>> visitor) {
        for (BiTreeNode<K, V> node : new ArrayList<>(child)) {
            node.deepFirstTravel(visitor);
        }
        visitor.accept(this);
    }

    /**
     * 按先序取每个节点的值
     */
    public <R> Collection<R> collect(Function<BiTreeNode<K, V>, R> mapper) {
        List<R> result = new ArrayList<>();
        preTravel(x -> result.add(mapper.apply(x)));
        return result;
    }

    /**
     * 按先序逐个处理节点，并按层级（本节点为第 1 层）归集节点
     */
    public ListMultimap<Integer, BiTreeNode<K, V>> tagNodeWithLevel(Consumer<BiTreeNode<K, V>> visitor) {
        ListMultimap<Integer, BiTreeNode<K, V>> result = ArrayListMultimap.create();
        tagNodeWithLevel(1, visitor, result);
        return result;
    }

    private void tagNodeWithLevel(int level, Consumer<BiTreeNode<K, V>> visitor, ListMultimap<Integer, BiTreeNode<K, V>> result) {
        result.put(level, this);
        if (visitor != null) {
            visitor.accept(this);
        }
        for (BiTreeNode<K, V> node : new ArrayList<>(child)) {
            node.tagNodeWithLevel(level + 1, visitor, result);
        }
    }

    /**
     * 以缩进显示整棵树，每个节点一行，显示其id
     */
    public String showFormatTree(String lineSeparator) {
        return showFormatTree(lineSeparator, x -> String.valueOf(x.getId()));
    }

    /**
     * 以缩进显示整棵树，每个节点一行，行内容由 formatter 给出
     */
    public String showFormatTree(String lineSeparator, Function<BiTreeNode<K, V>, String> formatter) {
        StringBuilder builder = new StringBuilder();
        appendFormatTree(builder, 0, lineSeparator, formatter);
        return builder.toString();
    }

    private void appendFormatTree(StringBuilder builder, int depth, String lineSeparator, Function<BiTreeNode<K, V>, String> formatter) {
        if (builder.length() > 0) {
            builder.append(lineSeparator);
        }
        for (int i = 0; i < depth; i++) {
            // Each level indents by two spaces, so for root A with child B and grandchild C the
            // lines read "A", "  |- B" and "    |- C".
            builder.append("  ");
        }
        builder.append(depth == 0 ? "" : "|- ").append(formatter.apply(this));
        for (BiTreeNode<K, V> node : new ArrayList<>(child)) {
            node.appendFormatTree(builder, depth + 1, lineSeparator, formatter);
        }
    }

    @Override
    public String toString() {
        return "BiTreeNode{id=" + id + ", childCount=" + child.size() + ", data=" + data + '}';
    }
}
