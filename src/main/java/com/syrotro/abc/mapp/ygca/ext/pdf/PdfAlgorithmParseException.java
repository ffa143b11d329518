/*
 * Checked exception for failures while parsing a PDF signature algorithm structure, declared by
 * IPdfAlgorithm.parse and validate. Each constructor passes its arguments straight to the matching
 * Exception constructor.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf;

/**
 * Pdf算法解析错误
 */
public class PdfAlgorithmParseException extends Exception {

    public PdfAlgorithmParseException() {
    }

    public PdfAlgorithmParseException(String msg) {
        super(msg);
    }

    public PdfAlgorithmParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public PdfAlgorithmParseException(Throwable cause) {
        super(cause);
    }

    public PdfAlgorithmParseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
