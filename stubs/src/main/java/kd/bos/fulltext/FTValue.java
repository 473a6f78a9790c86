// Stand-in of the host platform (kd.bos.*): the value(s) of a full-text filter or field: plain values of a data type, texts in a language, or pinyin texts.
package kd.bos.fulltext;

public class FTValue {

    private final FTDataType dataType;
    private final Object[] values;
    private final String lang;
    private final boolean pinyin;

    private FTValue(FTDataType dataType, Object[] values, String lang, boolean pinyin) {
        this.dataType = dataType;
        this.values = values == null ? new Object[0] : values;
        this.lang = lang;
        this.pinyin = pinyin;
    }

    public static FTValue normal(FTDataType dataType, Object[] values) {
        return new FTValue(dataType, values, null, false);
    }

    public static FTValue lang(String lang, String[] values) {
        return new FTValue(FTDataType.STRING, values, lang, false);
    }

    public static FTValue pinyin(String[] values) {
        return new FTValue(FTDataType.STRING, values, null, true);
    }

    public boolean isLang() {
        return lang != null;
    }

    public boolean isPinyin() {
        return pinyin;
    }

    public String getLang() {
        return lang;
    }

    public Object[] getValues() {
        return values;
    }

    public FTDataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
