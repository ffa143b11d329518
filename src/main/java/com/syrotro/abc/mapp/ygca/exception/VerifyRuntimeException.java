/*
 * Unchecked exception used when an archive or OFD file cannot be read at all, as opposed to a NO
 * verdict.
 */
package com.syrotro.abc.mapp.ygca.exception;

/**
 * 验签运行时异常
 */
public class VerifyRuntimeException extends RuntimeException {

    public VerifyRuntimeException(String message) {
        super(message);
    }

    public VerifyRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
