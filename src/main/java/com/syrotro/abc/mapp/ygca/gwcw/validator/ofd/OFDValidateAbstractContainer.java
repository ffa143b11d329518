/*
 * Base validator that the OFD reader calls once per signature. SigType.Sign goes to the library's
 * GB/T 35275 container; every other type goes to the subclass's validateSeal. Signature details
 * gather in the instance across calls, so an instance reused for a second document would still
 * hold the first document's entries.
 */
package com.syrotro.abc.mapp.ygca.gwcw.validator.ofd;

import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.SignInfoVO;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ofdrw.core.signatures.SigType;
import org.ofdrw.sign.verify.SignedDataValidateContainer;
import org.ofdrw.sign.verify.container.GBT35275ValidateContainer;

/**
 * OFD验签容器：电子签章交给 validateSeal，电子签名按 GB/T 35275 验证
 */
public abstract class OFDValidateAbstractContainer implements SignedDataValidateContainer {
    private byte[] fileData;
    private final Map<String, String> extraData = new HashMap<>();
    /**
     * Filled only by subclasses. Sign-type signatures add nothing, so a document with only such
     * signatures passes with an empty list.
     */
    private final List<SignInfoVO> signInfoS = new ArrayList<>();

    @Override
    public void validate(SigType type, String signAlgName, byte[] tbsContent, byte[] signedValue) throws IOException, GeneralSecurityException {
        // Any type other than Sign, including null, is handled as a seal.
        if (type == SigType.Sign) {
            new GBT35275ValidateContainer().validate(type, signAlgName, tbsContent, signedValue);
        } else {
            validateSeal(type, signAlgName, tbsContent, signedValue);
        }
    }

    protected abstract void validateSeal(SigType sigType, String signAlgName, byte[] tbsContent, byte[] signedValue) throws IOException, GeneralSecurityException;

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public Map<String, String> getExtraData() {
        return extraData;
    }

    /**
     * Returns the live list, which verifyOfd puts directly into the YES result.
     */
    public List<SignInfoVO> getSignInfoS() {
        return signInfoS;
    }
}
