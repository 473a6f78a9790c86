/*
 * Collects, for one org, the ids of every account version it can use, and for each account code
 * the id of the latest version. Callers feed rows through addAccount and then read either view.
 */
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 一个组织可使用的科目：全部版本的科目id，以及每个编码的最新版本科目id
 */
public class OrgAccOwnershipVO implements Serializable {

    private static final long serialVersionUID = -6350285018791453405L;

    private final long orgId;
    /**
     * Insertion-ordered; adding an id a second time leaves one entry.
     */
    private final Set<Long> allAccIds = new LinkedHashSet<>(8);
    private final Map<String, Long> numberLatestAccId = new HashMap<>(8);

    public OrgAccOwnershipVO(long orgId) {
        this.orgId = orgId;
    }

    /**
     * 登记一个可使用的科目；latest 表示该科目是其编码的最新版本
     */
    public void addAccount(long accountId, String number, boolean latest) {
        allAccIds.add(accountId);
        if (latest) {
            // A later latest row for the same code overwrites the earlier one. For example, adding
            // (5, "1001", true) and then (8, "1001", true) leaves 8 as the latest id for 1001,
            // while allAccIds holds both.
            numberLatestAccId.put(number, accountId);
        }
    }

    public Set<Long> getAllAccIds() {
        return allAccIds;
    }

    /**
     * 各编码最新版本的科目id
     */
    public Set<Long> getLatestAccIds() {
        // Builds a new set on each call, so changes to it don't reach this object;
        // getNumberLatestAccId and getAllAccIds hand out the live collections.
        return new LinkedHashSet<>(numberLatestAccId.values());
    }

    public Map<String, Long> getNumberLatestAccId() {
        return numberLatestAccId;
    }

    public String getLogStr() {
        return String.format("org: %s, all accounts: %s, latest accounts: %s", orgId, allAccIds, numberLatestAccId);
    }

    @Override
    public String toString() {
        return getLogStr();
    }
}
