/*
 * Immutable check message, built only through the two factories. of gives a failing or skipped
 * result with no proxy org; ofDelay gives a result that waits on another org and carries that
 * org's id.
 */
package kd.fi.bd.vo;

import java.io.Serializable;

/**
 * 校验消息：编码、文本和处理方式（失败、跳过、等待代理组织）
 */
public class MessageVO implements Serializable {

    private static final long serialVersionUID = 3164719320453811260L;

    public enum Type {
        /**
         * 失败
         */
        FAILED,
        /**
         * 跳过
         */
        SKIP,
        /**
         * 延后，由代理组织上的同一科目任务决定结果
         */
        DELAY
    }

    private final String code;
    private final String name;
    private final Type type;
    /**
     * Boxed so it can be null: of always leaves it null, and ofDelay always fills it.
     */
    private final Long proxyOrgId;

    private MessageVO(String code, String name, Type type, Long proxyOrgId) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.proxyOrgId = proxyOrgId;
    }

    public static MessageVO of(String code, String name, Type type) {
        return new MessageVO(code, name, type, null);
    }

    /**
     * The parameter is a primitive long, so a message built here never has a null proxy org.
     */
    public static MessageVO ofDelay(String code, String name, long proxyOrgId) {
        return new MessageVO(code, name, Type.DELAY, proxyOrgId);
    }

    public String getCode() {
        return code;
    }

    /**
     * 消息文本
     */
    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * 代理组织，仅 DELAY 消息有值
     */
    public Long getProxyOrgId() {
        return proxyOrgId;
    }

    @Override
    public String toString() {
        return "MessageVO{code=" + code + ", type=" + type + ", name=" + name + ", proxyOrgId=" + proxyOrgId + '}';
    }
}
