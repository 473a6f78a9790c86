package kd.fi.bd.consts;

/**
 * 余额类实体（科目余额、现金流量余额等）的标记接口
 */
public interface IBalance {
}
