package kd.fi.bd.rate;

/**
 * <h1>间接汇率计算器</h1>
 */
public class IndirectRateCalculator implements IRateCalculator {
}
