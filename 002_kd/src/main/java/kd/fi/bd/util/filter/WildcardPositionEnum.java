package kd.fi.bd.util.filter;

/**
 * Where a wildcard sits around a text: only after the fixed part (the text is a prefix), or on
 * both sides.
 */
public enum WildcardPositionEnum {
    /**
     * 前缀匹配：abc%
     */
    Prefix,
    /**
     * 前后模糊匹配：%abc%
     */
    Pre_Suffix
}
