/*
 * Checked exception declared by IPdfAlgorithm.validate for a signature whose certificate is
 * invalid, per that interface's contract. Each constructor passes its arguments straight to the
 * matching Exception constructor.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf;

/**
 * Pdf算法验签错误
 */
public class PdfAlgorithmValidException extends Exception {

    public PdfAlgorithmValidException() {
    }

    public PdfAlgorithmValidException(String msg) {
        super(msg);
    }

    public PdfAlgorithmValidException(String message, Throwable cause) {
        super(message, cause);
    }

    public PdfAlgorithmValidException(Throwable cause) {
        super(cause);
    }

    public PdfAlgorithmValidException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
