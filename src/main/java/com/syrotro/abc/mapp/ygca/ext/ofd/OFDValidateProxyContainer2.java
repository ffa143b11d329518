/*
 * Picks and runs a seal validator for each OFD seal. The choice rests first on the issued value in
 * the container's extra data, then on the sign version read from the seal, and otherwise falls
 * back to the SESV4 default. validateSeal also records the parsed sign info in the inherited list
 * before validating. BizSignatureService2's ofd2 path sets the issued value to issuedLocal or
 * issuedZdc before the container is used.
 */
package com.syrotro.abc.mapp.ygca.ext.ofd;

import com.syrotro.abc.mapp.ygca.ext.ofd.zhongdiancai.OfdSealZdcValidator;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.SignInfoVO;
import com.syrotro.abc.mapp.ygca.gwcw.validator.ofd.OFDValidateProxyContainer;
import com.syrotro.abc.mapp.ygca.gwcw.validator.ofd.SESV1ValidateContainerExt;
import com.syrotro.abc.mapp.ygca.gwcw.validator.ofd.SESV4ValidateContainerExt;
import org.ofdrw.core.signatures.SigType;
import org.ofdrw.sign.verify.SignedDataValidateContainer;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OFDValidateProxyContainer2 extends OFDValidateProxyContainer {
    private static final Logger LOG = LoggerFactory.getLogger(OFDValidateProxyContainer2.class);

    /**
     * Key under which callers put one of the issued values below into the extra-data map.
     */
    public static final String issuedKey = "issued";
    public static final String issuedGd = "303";
    public static final String issuedZdc = "999";
    public static final String issuedLocal = "local";

    /**
     * Sign version that selects the SESV1 validator in getValidatorBySinInfo.
     */
    public static final String signVersion2 = "2";

    protected void validateSeal(SigType sigType, String signAlgName, byte[] tbsContent, byte[] signedValue) throws IOException, GeneralSecurityException {
        SignInfoVO signInfoVO = getSinInfoBySealData(signedValue);
        if (signInfoVO != null) {
            // Sign info is recorded even if the validation below then throws.
            getSignInfoS().add(signInfoVO);
        }
        // 选择验证器：先按附加参数，再按签章信息，最后使用默认验证器
        SignedDataValidateContainer validator = null;
        Map<String, String> extraData = getExtraData();
        if (!extraData.isEmpty()) {
            validator = getValidatorByExtraData(extraData);
        }
        if (validator == null) {
            validator = getValidatorBySinInfo(signInfoVO);
        }
        if (validator == null) {
            validator = createDefaultValidate();
        }
        // Exceptions from the chosen validator propagate unchanged to the caller, and the log line
        // below runs only after a successful validation.
        validator.validate(sigType, signAlgName, tbsContent, signedValue);
        LOG.info(String.format("verifyOfd seal start by: %s with cert: %s", validator.getClass().getSimpleName(), signInfoVO));
    }

    private String getSubject(SignInfoVO signInfoVO) {
        if (signInfoVO == null || signInfoVO.getCertInfo() == null || signInfoVO.getCertInfo().getSubject() == null) {
            return null;
        }
        return signInfoVO.getCertInfo().getSubject();
    }

    private SignedDataValidateContainer getValidatorByExtraData(Map<String, String> extraData) {
        SignedDataValidateContainer sealValidate = null;
        String issued = extraData.get(issuedKey);
        // With issuedZdc on Windows this condition fails, so the method returns null and the
        // sign-info choice decides instead.
        if (issuedZdc.equals(issued) && isLinux()) {
            sealValidate = new OfdSealZdcValidator(getFileData());
        }
        // issuedZdc (on Linux) and issuedLocal yield a validator here. Any other value returns null
        // and falls through to the sign-info choice.
        if (issuedLocal.equals(issued)) {
            sealValidate = createDefaultValidate();
        }
        return sealValidate;
    }

    private static boolean isLinux() {
        // Any os.name without "win" counts as Linux here: "Mac OS X" gives true and "Windows 10"
        // gives false.
        return !System.getProperty("os.name").toLowerCase().contains("win");
    }

    private SignedDataValidateContainer getValidatorBySinInfo(SignInfoVO signInfoVO) {
        SignedDataValidateContainer sealValidate = null;
        getSubject(signInfoVO);
        // Only sign version "2" yields a validator here; a null signInfoVO or any other version
        // returns null, which leads to the SESV4 default.
        if (signInfoVO != null && signVersion2.equals(signInfoVO.getSignVersion())) {
            sealValidate = createSESV1Validate();
        }
        return sealValidate;
    }

    private SignedDataValidateContainer createDefaultValidate() {
        return new SESV4ValidateContainerExt();
    }

    private SignedDataValidateContainer createSESV1Validate() {
        return new SESV1ValidateContainerExt();
    }
}
