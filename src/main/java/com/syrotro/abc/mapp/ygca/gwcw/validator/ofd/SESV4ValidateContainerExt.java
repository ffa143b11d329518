/*
 * GB/T 38540 seal check with an optional trust-store check of the certificate held directly in
 * SES_Signature. checkCert is package-private and also used by the v1 container. It parses the DER
 * bytes into an X.509 certificate and converts a store rejection into InvalidSignedValueException,
 * so callers see a GeneralSecurityException for both bad signatures and untrusted certificates.
 */
package com.syrotro.abc.mapp.ygca.gwcw.validator.ofd;

import com.syrotro.abc.mapp.ygca.gwcw.common.config.ConfigTool;
import com.syrotro.abc.mapp.ygca.gwcw.validator.certstore.CertificateStoreException;
import com.syrotro.abc.mapp.ygca.gwcw.validator.certstore.CertificateStoreFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.CertificateFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ofdrw.core.signatures.SigType;
import org.ofdrw.gm.ses.v4.SES_Signature;
import org.ofdrw.sign.verify.container.SESV4ValidateContainer;
import org.ofdrw.sign.verify.exceptions.InvalidSignedValueException;

/**
 * GB/T 38540 电子签章验证，开启证书检查时同时验证签章人证书
 */
public class SESV4ValidateContainerExt extends SESV4ValidateContainer {

    @Override
    public void validate(SigType type, String signAlgName, byte[] tbsContent, byte[] signedValue) throws IOException, GeneralSecurityException {
        super.validate(type, signAlgName, tbsContent, signedValue);
        if (ConfigTool.checkCert()) {
            // The property is read on each call, so toggling it affects the next seal checked.
            checkCert(SES_Signature.getInstance(signedValue).getCert().getOctets());
        }
    }

    /**
     * certDER must hold one encoded certificate; a parse error surfaces as CertificateException,
     * which is also a GeneralSecurityException.
     */
    static void checkCert(byte[] certDER) throws GeneralSecurityException {
        // 注册国密
        Security.addProvider(new BouncyCastleProvider());
        try {
            CertificateStoreFactory.getInstance().verify(CertificateFactory.getInstance("X.509", "BC")
                    .generateCertificate(new ByteArrayInputStream(certDER)));
        } catch (CertificateStoreException e) {
            // The store's message is appended, for example the untrusted-subject text.
            throw new InvalidSignedValueException("证书有效性验证不通过：" + e.getMessage(), e);
        }
    }
}
