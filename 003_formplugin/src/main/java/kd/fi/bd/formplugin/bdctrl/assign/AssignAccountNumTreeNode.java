package kd.fi.bd.formplugin.bdctrl.assign;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One account number of an assign or unassign run, placed in a tree of the run's numbers. The
 * parent is the node of the account's parent number when that number is part of the run as well;
 * otherwise the node is a top node and its parent number is null.
 */
public class AssignAccountNumTreeNode {

    private final String number;

    private String pnumber;

    private AssignAccountNumTreeNode parent;

    private final Set<String> childNumbers = new LinkedHashSet<>(8);

    public AssignAccountNumTreeNode(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getPnumber() {
        return pnumber;
    }

    public AssignAccountNumTreeNode getParent() {
        return parent;
    }

    public Set<String> getChildNumbers() {
        return childNumbers;
    }

    /**
     * Builds the tree of the given numbers from a map of number to parent number (null for a
     * first-level account). Numbers are kept in the order given.
     */
    public static Map<String, AssignAccountNumTreeNode> buildTree(Collection<String> numbers,
            Map<String, String> parentNumbers) {
        Map<String, AssignAccountNumTreeNode> nodeMap = new HashMap<>(numbers.size());
        for (String number : numbers) {
            nodeMap.put(number, new AssignAccountNumTreeNode(number));
        }
        for (String number : numbers) {
            String pnumber = parentNumbers.get(number);
            AssignAccountNumTreeNode parentNode = pnumber == null ? null : nodeMap.get(pnumber);
            if (parentNode != null) {
                AssignAccountNumTreeNode node = nodeMap.get(number);
                node.pnumber = pnumber;
                node.parent = parentNode;
                parentNode.childNumbers.add(number);
            }
        }
        return nodeMap;
    }
}
