/*
 * Seal validator. For each seal it first pulls the signer's certificate summary, signing time and
 * structure version into the inherited list. It then checks the seal with the v1 or v4 container,
 * according to the version found in the data. A failure to extract details is logged and skipped,
 * so the seal can still pass; errors from the chosen container propagate.
 */
package com.syrotro.abc.mapp.ygca.gwcw.validator.ofd;

import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.SignInfoVO;
import com.syrotro.abc.mapp.ygca.gwcw.util.DateUtil;
import com.syrotro.abc.mapp.ygca.gwcw.util.X509CertVOUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.CertificateFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ofdrw.core.signatures.SigType;
import org.ofdrw.gm.ses.parse.SESVersion;
import org.ofdrw.gm.ses.parse.SESVersionHolder;
import org.ofdrw.gm.ses.parse.VersionParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按电子签章数据版本选择验证器，并记录签章信息
 */
public class OFDValidateProxyContainer extends OFDValidateAbstractContainer {
    private static final Logger LOG = LoggerFactory.getLogger(OFDValidateProxyContainer.class);

    @Override
    protected void validateSeal(SigType sigType, String signAlgName, byte[] tbsContent, byte[] signedValue) throws IOException, GeneralSecurityException {
        // Details are recorded before the check, so a seal that then fails has already added an
        // entry; verifyOfd drops the list on any failure.
        SignInfoVO signInfoVO = getSinInfoBySealData(signedValue);
        if (signInfoVO != null) {
            getSignInfoS().add(signInfoVO);
        }
        // The version is parsed again here, and any version other than v1 goes to the v4
        // container. Unlike the detail extraction, nothing here catches exceptions.
        if (VersionParser.parseSES_SignatureVersion(signedValue).getVersion() == SESVersion.v1) {
            new SESV1ValidateContainerExt().validate(sigType, signAlgName, tbsContent, signedValue);
        } else {
            new SESV4ValidateContainerExt().validate(sigType, signAlgName, tbsContent, signedValue);
        }
    }

    /**
     * 解析电子签章数据中的签章人证书、签章时间和 TBS_Sign 版本，无法解析返回 null
     */
    public SignInfoVO getSinInfoBySealData(byte[] signedValue) {
        try {
            SESVersionHolder holder = VersionParser.parseSES_SignatureVersion(signedValue);
            SignInfoVO signInfoVO = new SignInfoVO();
            byte[] cert;
            // In this method any version other than v4 is parsed as v1. v4 keeps the certificate
            // beside TBS_Sign, while v1 keeps it inside TBS_Sign and stores the time as text.
            if (holder.getVersion() == SESVersion.v4) {
                org.ofdrw.gm.ses.v4.SES_Signature signature = org.ofdrw.gm.ses.v4.SES_Signature.getInstance(holder.getObjSeq());
                cert = signature.getCert().getOctets();
                signInfoVO.setSignTime(signature.getToSign().getTimeInfo().getDate());
                signInfoVO.setSignVersion(signature.getToSign().getVersion().getValue().toString());
            } else {
                org.ofdrw.gm.ses.v1.SES_Signature signature = org.ofdrw.gm.ses.v1.SES_Signature.getInstance(holder.getObjSeq());
                cert = signature.getToSign().getCert().getOctets();
                // The v1 time is a bit string holding UTF-8 text in DateUtil's pattern; any other
                // layout fails to parse, and the whole method then returns null.
                signInfoVO.setSignTime(DateUtil.parse(new String(signature.getToSign().getTimeInfo().getOctets(), StandardCharsets.UTF_8)));
                signInfoVO.setSignVersion(signature.getToSign().getVersion().getValue().toString());
            }
            // 注册国密
            Security.addProvider(new BouncyCastleProvider());
            // "BC" is the same name as BouncyCastleProvider.PROVIDER_NAME, so the lookup needs the
            // provider registered just above.
            signInfoVO.setCertInfo(X509CertVOUtil.convert(CertificateFactory.getInstance("X.509", "BC")
                    .generateCertificate(new ByteArrayInputStream(cert))));
            return signInfoVO;
        } catch (Exception e) {
            LOG.warn("解析签章信息失败", e);
            return null;
        }
    }
}
