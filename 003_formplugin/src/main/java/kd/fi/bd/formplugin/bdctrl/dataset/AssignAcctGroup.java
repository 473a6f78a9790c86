package kd.fi.bd.formplugin.bdctrl.dataset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The selected accounts under one first-level account: its number, the deepest selected level
 * (0 until set), the selected numbers below it and the accounts found per master id.
 */
public class AssignAcctGroup {

    private String number;

    private int level;

    private final Set<String> subNums = new HashSet<>(16);

    private final Map<Long, AccountData> mastermap = new HashMap<>(16);

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Set<String> getSubNums() {
        return subNums;
    }

    public Map<Long, AccountData> getMastermap() {
        return mastermap;
    }
}
