package kd.fi.bd.util.exception;

import kd.bos.exception.KDBizException;

/**
 * Builds the business exceptions the finance base data raises.
 */
public class KDExceptionBuilder {

    private KDExceptionBuilder() {
    }

    public static KDBizException buildKDBizException(String message) {
        return new KDBizException(message);
    }
}
