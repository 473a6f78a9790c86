// Stand-in for outside code (finance extension library): builds a local cache key from a prefix and its parts.
package kd.bos.ext.fi.ai.dap.cache;

public class LocalCacheKey {

    /** The prefix name followed by each part, joined by "_" (e.g. GL_PRESET_CASHFLOW_100_200). */
    public static String getCacheKey(CacheKeyPrefix prefix, Object... parts) {
        StringBuilder sb = new StringBuilder(prefix.name());
        if (parts != null) {
            for (Object part : parts) {
                sb.append('_').append(part);
            }
        }
        return sb.toString();
    }
}
