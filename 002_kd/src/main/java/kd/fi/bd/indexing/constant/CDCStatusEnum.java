/*
 * Record statuses, each stored as a single character code; getStringValue gives the same code as a
 * one-character string, e.g. ENABLE gives "3".
 */
package kd.fi.bd.indexing.constant;

public enum CDCStatusEnum {
    NEW('0'),
    ENABLE('3'),
    DELETED('9'),
    FAILURE('8'),
    DISABLE('2'),
    PROCESSING('1');

    private char value;

    CDCStatusEnum(char value) {
        this.value = value;
    }

    public char getValue() {
        return value;
    }

    public String getStringValue() {
        return String.valueOf(value);
    }
}
