/*
 * Details of one signature: a certificate summary, the signing time and the signature-structure
 * version. OFDValidateProxyContainer fills it from seal data, and results carry lists of it.
 */
package com.syrotro.abc.mapp.ygca.gwcw.domain.vo;

import java.util.Date;

/**
 * 签名信息
 */
public class SignInfoVO {
    private X509CertVO certInfo;
    /**
     * For v4 seal data it comes from the ASN.1 time; for v1 it is parsed from text by DateUtil, so
     * it is read in the default time zone.
     */
    private Date signTime;
    /**
     * Decimal text of the TBS_Sign version INTEGER; for example "2" for the GM/T 0031 data that
     * TestKit builds.
     */
    private String signVersion;

    public SignInfoVO() {
    }

    public SignInfoVO(X509CertVO certInfo) {
        this.certInfo = certInfo;
    }

    public X509CertVO getCertInfo() {
        return certInfo;
    }

    public void setCertInfo(X509CertVO certInfo) {
        this.certInfo = certInfo;
    }

    public Date getSignTime() {
        return signTime;
    }

    public void setSignTime(Date signTime) {
        this.signTime = signTime;
    }

    public String getSignVersion() {
        return signVersion;
    }

    public void setSignVersion(String signVersion) {
        this.signVersion = signVersion;
    }

    @Override
    public String toString() {
        // Fields that are not set print as "null"; the certificate prints through
        // X509CertVO.toString.
        return "SignInfoVO{certInfo=" + certInfo + ", signTime=" + signTime + ", signVersion=" + signVersion + "}";
    }
}
