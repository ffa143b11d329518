/*
 * Checked exception thrown by PdfGmAlgorithm.verifyGMT, both for its own rejections and, with the
 * cause attached, for any other exception during parsing or verification.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf;

/**
 * Pdf算法验签错误
 */
public class PdfValidException extends Exception {

    public PdfValidException() {
    }

    public PdfValidException(String msg) {
        super(msg);
    }

    public PdfValidException(String message, Throwable cause) {
        super(message, cause);
    }

    public PdfValidException(Throwable cause) {
        super(cause);
    }

    public PdfValidException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
