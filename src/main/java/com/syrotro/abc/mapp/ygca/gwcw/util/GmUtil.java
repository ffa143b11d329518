/*
 * Checks an SM2 signature over an SM3 digest through the Bouncy Castle provider, which is
 * registered once when the class loads.
 */
package com.syrotro.abc.mapp.ygca.gwcw.util;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ofdrw.sign.verify.exceptions.InvalidSignedValueException;

/**
 * 国密算法工具
 */
public class GmUtil {

    static {
        // Security.addProvider returns -1 and changes nothing if a provider with the same name is
        // already installed, so other classes doing the same add no duplicates.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * SM3withSM2 验签。签名值不匹配返回 false，签名值格式错误抛出 InvalidSignedValueException
     */
    public static boolean verifySm3WithSm2(byte[] msg, byte[] signature, PublicKey publicKey) throws InvalidSignedValueException {
        try {
            Signature sg = Signature.getInstance("SM3withSM2", BouncyCastleProvider.PROVIDER_NAME);
            sg.initVerify(publicKey);
            sg.update(msg);
            return sg.verify(signature);
        } catch (GeneralSecurityException e) {
            // Errors from the key, the provider or the signature encoding all become this single
            // exception.
            throw new InvalidSignedValueException("签名值无法验证", e);
        }
    }
}
