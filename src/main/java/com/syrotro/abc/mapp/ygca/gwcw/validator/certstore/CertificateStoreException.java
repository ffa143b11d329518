/*
 * Checked exception thrown by CertificateStoreFactory.verify; SESV4ValidateContainerExt.checkCert
 * rewraps it as InvalidSignedValueException.
 */
package com.syrotro.abc.mapp.ygca.gwcw.validator.certstore;

/**
 * 证书不受信任或无效
 */
public class CertificateStoreException extends Exception {

    public CertificateStoreException(String message) {
        super(message);
    }

    public CertificateStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
