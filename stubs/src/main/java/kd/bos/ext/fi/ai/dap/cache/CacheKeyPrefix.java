// Stand-in for outside code (finance extension library): the prefixes of the local cache keys.
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheKeyPrefix {
    GL_PRESET_CASHFLOW,
    GL_PRESET_CASHFLOW_FILTERKEY,
    GL_PRESET_CASHFLOW_PRESETIDS
}
