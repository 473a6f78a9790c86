/*
 * Two rate types, each pairing a Boolean flag, its own calculator instance and a string code.
 * ExchangeRate.getValue reads the flag to choose the indirect rate when it is TRUE. getRateType
 * maps a stored code back to a constant and defaults to direct.
 */
package kd.fi.bd.rate;

/**
 * <h1>汇率类型</h1>
 *
 */
public enum RateType {

    /**
     * 直接汇率
     */
    DIRECT_RATE(Boolean.FALSE, new DirectRateCalculator(), "0"),

    /**
     * 间接汇率
     */
    INDIRECT_RATE(Boolean.TRUE, new IndirectRateCalculator(), "1");

    private final IRateCalculator rateCalculator;
    private final Boolean value;
    private final String strValue;

    RateType(Boolean value, IRateCalculator rateCalculator, String strValue) {
        this.value = value;
        this.rateCalculator = rateCalculator;
        this.strValue = strValue;
    }

    public IRateCalculator getRateCalculator() {
        return rateCalculator;
    }

    public Boolean getValue() {
        return value;
    }

    public String getStrValue() {
        return strValue;
    }

    /**
     * <h2>根据strValue获取汇率类型</h2>
     * <p>找不到时返回直接汇率</p>
     *
     * @param value strValue
     * @return 汇率类型
     */
    public static RateType getRateType(String value) {
        RateType[] values = RateType.values();
        for (RateType rateType : values) {
            if (rateType.getStrValue().equals(value)) {
                return rateType;
            }
        }
        // A null or unknown code matches no constant and falls through to direct.
        return DIRECT_RATE;
    }

}
