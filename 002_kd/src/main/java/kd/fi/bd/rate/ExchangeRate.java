package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * <h1>汇率对象封装类</h1>
 * <p>包含了汇率类型、直接汇率、间接汇率、精度、生效日期</p>
 *
 */
public class ExchangeRate implements Cloneable {

    /**
     * 汇率类型
     */
    private RateType rateType;
    /**
     * 间接汇率
     */
    private BigDecimal indirectRate;
    /**
     * 直接汇率
     */
    private BigDecimal directRate;
    /**
     * 精度
     */
    private int precision = 8;
    /**
     * 生效日期
     */
    private Date effectDate;


    /**
     * <h2>获取汇率类型</h2>
     * <p>取不到不报错，返回直接汇率</p>
     *
     * @return 汇率类型
     */
    public RateType getRateType() {
        // The getter writes DIRECT_RATE into the field when it is unset, so later reads and any
        // clone see it as set.
        if (rateType == null) {
            rateType = RateType.DIRECT_RATE;
        }
        return rateType;
    }

    /**
     * <h2>设置汇率类型</h2>
     *
     * @param rateType 汇率类型
     */
    public void setRateType(RateType rateType) {
        this.rateType = rateType;
    }

    /**
     * <h2>获取间接汇率</h2>
     *
     * @return 间接汇率
     */
    public BigDecimal getIndirectRate() {
        return indirectRate == null || indirectRate.scale() <= getPrecision() ? indirectRate
                : indirectRate.setScale(getPrecision(), RoundingMode.HALF_UP);
    }

    /**
     * <h2>获取间接汇率</h2>
     * 不按精度处理，返回原始值
     *
     * @return 间接汇率
     */
    public BigDecimal getIndirectRateNoPrecision() {
        return indirectRate;
    }

    /**
     * <h2>设置间接汇率</h2>
     *
     * @param indirectRate 间接汇率
     */
    public void setIndirectRate(BigDecimal indirectRate) {
        this.indirectRate = indirectRate;
    }

    /**
     * <h2>获取直接汇率</h2>
     * 按精度四舍五入
     *
     * @return 直接汇率
     */
    public BigDecimal getDirectRate() {
        // Rounds half up to the current precision on every read. For example, 1.234567895 at
        // precision 8 gives 1.23456790, and changing precision later changes what this returns.
        return directRate == null ? null : directRate.setScale(getPrecision(), RoundingMode.HALF_UP);
    }

    /**
     * <h2>获取直接汇率</h2>
     * 不按精度处理，返回原始值
     *
     * @return 直接汇率
     */
    public BigDecimal getDirectRateNoPrecision() {
        return directRate;
    }

    /**
     * <h2>设置直接汇率</h2>
     *
     * @param directRate 直接汇率
     */
    public void setDirectRate(BigDecimal directRate) {
        this.directRate = directRate;
    }

    /**
     * <h2>获取精度</h2>
     *
     * @return 精度
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * <h2>设置精度</h2>
     *
     * @param precision 精度
     */
    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * <h2>获取生效日期</h2>
     *
     * @return 生效日期
     */
    public Date getEffectDate() {
        return effectDate;
    }

    /**
     * <h2>设置生效日期</h2>
     *
     * @param effectDate 生效日期
     */
    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    /**
     * <h2>根据配置获取汇率值</h2>
     * <p>如果配置是间接汇率，则取间接汇率</p>
     * <p>如果是直接汇率或未取到，则取直接汇率</p>
     *
     * @return 根据汇率配置取到的汇率
     */
    public BigDecimal getValue() {
        // A rate type whose value is true selects the indirect rate, rounded where it is longer
        // than the precision. Otherwise the direct rate is used, rounded to precision. An unset
        // rate type reads as direct through the getter.
        return Boolean.TRUE.equals(getRateType().getValue()) ? getIndirectRate() : getDirectRate();
    }

    /**
     * <h2>根据配置获取汇率值</h2>
     * <p>如果配置是间接汇率，则取间接汇率</p>
     * <p>如果是直接汇率或未取到，则取直接汇率</p>
     *
     * @return 根据汇率配置取到的汇率
     */
    public BigDecimal getValueNoPrecision() {
        return Boolean.TRUE.equals(getRateType().getValue()) ? getIndirectRateNoPrecision() : getDirectRateNoPrecision();
    }

    @Override
    public Object clone() {
        try {
            // This is a shallow copy, so the copy shares the same effectDate object and a change
            // to that Date shows in both. The BigDecimal fields are immutable.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            //实现了Cloneable，不会发生
            throw new RuntimeException(e);
        }
    }
}
