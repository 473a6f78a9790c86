/*
 * Mutable bean holding the edit state of an accounting-system page, keyed by accounting
 * organization id. Each map field starts as an empty HashMap, and each map setter turns null into
 * a new empty one, so the map getters never return null; only currentOrgId can be null. The
 * getters hand out the live maps, so callers change this state by mutating them directly.
 */
package kd.fi.bd.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 核算体系编辑界面的状态，按核算组织记录：当前组织、各组织的业务组织、各组织选用的视图，以及各组织的基本信息。
 * 以 JSON 形式保存在页面缓存中。
 */
public class AccountingSysViewInfo implements Serializable {

    private static final long serialVersionUID = -5215693054021871346L;

    /**
     * 当前核算组织id
     */
    private String currentOrgId;
    /**
     * 核算组织id -> 业务组织id
     */
    private Map<String, List<String>> bizOrgIds = new HashMap<>(8);
    /**
     * 选用的视图：视图id -> 标记
     */
    private Map<String, String> viewIds = new HashMap<>(8);
    /**
     * 核算组织id -> 基本信息（字段 -> 值）
     */
    private Map<String, Map<String, String>> baseInfo = new HashMap<>(8);

    public String getCurrentOrgId() {
        return currentOrgId;
    }

    public void setCurrentOrgId(String currentOrgId) {
        this.currentOrgId = currentOrgId;
    }

    public Map<String, List<String>> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Map<String, List<String>> bizOrgIds) {
        // A null argument is replaced rather than stored, so callers can always call
        // getBizOrgIds().put(...) without a null check; the same rule holds in the other two map
        // setters.
        this.bizOrgIds = bizOrgIds == null ? new HashMap<>(8) : bizOrgIds;
    }

    public Map<String, String> getViewIds() {
        return viewIds;
    }

    public void setViewIds(Map<String, String> viewIds) {
        this.viewIds = viewIds == null ? new HashMap<>(8) : viewIds;
    }

    public Map<String, Map<String, String>> getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(Map<String, Map<String, String>> baseInfo) {
        this.baseInfo = baseInfo == null ? new HashMap<>(8) : baseInfo;
    }
}
