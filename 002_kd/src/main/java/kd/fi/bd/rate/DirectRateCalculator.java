package kd.fi.bd.rate;

/**
 * <h1>直接汇率计算器</h1>
 */
public class DirectRateCalculator implements IRateCalculator {
}
