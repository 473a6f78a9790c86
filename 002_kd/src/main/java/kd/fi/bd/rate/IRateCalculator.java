package kd.fi.bd.rate;

/**
 * <h1>汇率计算器</h1>
 * <p>每种汇率类型（直接/间接）持有一个计算器</p>
 */
public interface IRateCalculator {
}
