/*
 * Turns a certificate into the text summary used in results.
 */
package com.syrotro.abc.mapp.ygca.gwcw.util;

import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.X509CertVO;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * 证书信息转换
 */
public class X509CertVOUtil {

    /**
     * 取主题、颁发者和序列号（十六进制）
     */
    public static X509CertVO convert(Certificate certificate) {
        // The cast throws ClassCastException for a certificate that is not X.509; callers in this
        // code pass certificates from an X.509 CertificateFactory.
        X509Certificate x509 = (X509Certificate) certificate;
        X509CertVO vo = new X509CertVO();
        vo.setSubject(x509.getSubjectX500Principal().getName());
        vo.setIssuer(x509.getIssuerX500Principal().getName());
        vo.setSerialNumber(x509.getSerialNumber().toString(16));
        return vo;
    }
}
