/*
 * Text summary of one X.509 certificate, filled by X509CertVOUtil.convert.
 */
package com.syrotro.abc.mapp.ygca.gwcw.domain.vo;

/**
 * 证书信息
 */
public class X509CertVO {
    private String subject;
    private String issuer;
    /**
     * Lower-case hexadecimal with no leading zeros; for example, serial 255 becomes "ff".
     */
    private String serialNumber;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String toString() {
        return "X509CertVO{subject=" + subject + ", issuer=" + issuer + ", serialNumber=" + serialNumber + "}";
    }
}
