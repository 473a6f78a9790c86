/*
 * Builds the string keys that cache the default book ID and the default account-book info per
 * organization; the two different prefixes keep both values apart for the same organization.
 */
package kd.fi.bd.plugin;

@Deprecated
public class ThreadCacheKey {

    private ThreadCacheKey() {
        throw new IllegalStateException("Utility class");
    }

    public static String getDefBookIdKey(Object orgId) {
        return "fi-bd-bookid-default-" + orgId;
    }

    /**
     * 账簿信息缓存
     *
     * @param orgId 组织ID
     * @return Key
     */
    public static String getDefAccountBookIdKey(Object orgId) {
        return "fi-bd-accountbook-default-" + orgId;
    }
}
