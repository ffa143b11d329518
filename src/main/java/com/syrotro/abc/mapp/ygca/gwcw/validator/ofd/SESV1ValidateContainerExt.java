/*
 * Runs the library's GM/T 0031 seal check. Only when ConfigTool.checkCert() is on does it also
 * check the certificate in TBS_Sign against the trust store, through the helper shared with
 * SESV4ValidateContainerExt.
 */
package com.syrotro.abc.mapp.ygca.gwcw.validator.ofd;

import com.syrotro.abc.mapp.ygca.gwcw.common.config.ConfigTool;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.ofdrw.core.signatures.SigType;
import org.ofdrw.gm.ses.v1.SES_Signature;
import org.ofdrw.sign.verify.container.SESV1ValidateContainer;

/**
 * GM/T 0031 电子签章验证，开启证书检查时同时验证签章人证书
 */
public class SESV1ValidateContainerExt extends SESV1ValidateContainer {

    @Override
    public void validate(SigType type, String signAlgName, byte[] tbsContent, byte[] signedValue) throws IOException, GeneralSecurityException {
        // The signature check comes first, so a trust failure is raised only for seals whose
        // signature verified.
        super.validate(type, signAlgName, tbsContent, signedValue);
        if (ConfigTool.checkCert()) {
            SESV4ValidateContainerExt.checkCert(SES_Signature.getInstance(signedValue).getToSign().getCert().getOctets());
        }
    }
}
