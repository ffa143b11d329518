/*
 * Verifies a GM/T-format PDF signature blob against the signed original bytes and returns the
 * signing certificate. verifyGMT reads the blob as an ASN.1 SignedData and checks its type, digest
 * and signature OIDs. It then hashes the original and the serverInfo element with SM3 into a
 * 64-byte message and takes the first embedded certificate. That certificate is optionally checked
 * against the certificate store, and the signature value is verified with SM2 through GmUtil.
 * Every exception leaves the method as PdfValidException.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf;

import com.syrotro.abc.mapp.ygca.gwcw.common.config.ConfigTool;
import com.syrotro.abc.mapp.ygca.gwcw.util.GmUtil;
import com.syrotro.abc.mapp.ygca.gwcw.validator.certstore.CertificateStoreException;
import com.syrotro.abc.mapp.ygca.gwcw.validator.certstore.CertificateStoreFactory;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理国密的验签
 */
public class PdfGmAlgorithm {
    private static final Logger LOG = LoggerFactory.getLogger(PdfGmAlgorithm.class);

    static {
        // Runs once when the class loads and makes provider "BC" available to the
        // CertificateFactory below; addProvider leaves the list unchanged if a provider with that
        // name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 验证国密签名算法
     *
     * @param signBytes  签名数据
     * @param originData 签名的原文
     * @return 签名证书
     * @throws PdfValidException 如果签名数据不支持、证书无效或签名值验证不通过, 抛出异常
     */
    public static Certificate verifyGMT(byte[] signBytes, byte[] originData) throws PdfValidException {
        // A blob of the wrong shape fails on a cast or a missing element rather than on a named
        // check, and the catch at the end reports that as unsupported.
        try {
            // Only the first ASN.1 object is read, and any bytes after it are ignored.
            ASN1InputStream din = new ASN1InputStream(new ByteArrayInputStream(signBytes));
            ASN1Primitive pkcs = din.readObject();
            //获取签名数据结构
            ASN1Sequence signedData = (ASN1Sequence) pkcs; //SignedData ::= SEQUENCE
            //signedData里面的第0个field是签名数据类型的oid，须为“1.2.156.10197.6.1.4.2.2”
            ASN1ObjectIdentifier signedDataObjId = (ASN1ObjectIdentifier) signedData.getObjectAt(0);
            if (!PdfContants.SIGNED_DATA_TYPE_GMT.equals(signedDataObjId.getId())) {
                //不支持的签名数据类型
                throw new PdfValidException("pdf签名数据类型不支持");
            }
            //signedData里面的第1个field的0号内容就是签名内容结构
            ASN1Sequence content = (ASN1Sequence) ((ASN1TaggedObject) signedData.getObjectAt(1)).getObject();
            //签名内容结构里面的第0个field是version，它的类型是INTEGER
            ((ASN1Integer) content.getObjectAt(0)).getValue().intValue();
            //签名内容结构里面的第1个field是certificates
            ASN1TaggedObject extendedCertificatesAndCertificates = (ASN1TaggedObject) content.getObjectAt(1);
            //DigestAlgorithm ::= SEQUENCE 只有一个元素
            ASN1Sequence digestAlgorithm = (ASN1Sequence) content.getObjectAt(2);
            //DigestEncryptionAlgorithm ::= SEQUENCE 只有一个元素
            ASN1Sequence digestEncryptionAlgorithm = (ASN1Sequence) content.getObjectAt(3);
            // Element 4 is not checked further; its whole encoding feeds the second hash.
            ASN1Sequence serverInfo = (ASN1Sequence) content.getObjectAt(4);
            //encryptDigest就是签名值
            ASN1Sequence encryptDigest = (ASN1Sequence) content.getObjectAt(5);
            //DigestAlgorithm ::= SEQUENCE 只有一个元素
            ASN1ObjectIdentifier algorithm = (ASN1ObjectIdentifier) digestAlgorithm.getObjectAt(0);
            if (!PdfContants.SM3_OID.equals(algorithm.getId())) {
                //不支持的杂凑算法
                throw new PdfValidException("pdfHash算法不支持");
            }
            //DigestEncryptionAlgorithm ::= SEQUENCE 只有一个元素
            ASN1ObjectIdentifier encryptionAlgorithm = (ASN1ObjectIdentifier) digestEncryptionAlgorithm.getObjectAt(0);
            if (!PdfContants.SM2_OID.equals(encryptionAlgorithm.getId())) {
                //不支持的签名算法
                throw new PdfValidException("pdf签名算法不支持");
            }
            //m1=杂凑算法(原文内容)
            SM3Digest dig1 = new SM3Digest();
            byte[] m1 = new byte[dig1.getDigestSize()];
            // m1 is 32 bytes because SM3 output is 256 bits; a null originData throws here and
            // ends in the generic unsupported error.
            dig1.update(originData, 0, originData.length);
            dig1.doFinal(m1, 0);

            // getEncoded gives the full DER encoding, tag and length included, so the hash covers
            // the whole element and not only its contents.
            byte[] serverInfoBytes = serverInfo.getEncoded();
            // With no timestamp bytes, segment2 equals serverInfoBytes; for example, a 120-byte
            // serverInfo encoding gives a 120-byte segment2.
            byte[] timeStampInfoBytes = new byte[]{};

            //segment2=serverInfo||timeStampInfo
            byte[] segment2 = new byte[serverInfoBytes.length + timeStampInfoBytes.length];
            System.arraycopy(serverInfoBytes, 0, segment2, 0, serverInfoBytes.length);
            System.arraycopy(timeStampInfoBytes, 0, segment2, serverInfoBytes.length, timeStampInfoBytes.length);
            //m2=杂凑算法(segment2)=杂凑算法(serverInfo||timeStampInfo)
            SM3Digest dig2 = new SM3Digest();
            byte[] m2 = new byte[dig2.getDigestSize()];
            dig2.update(segment2, 0, segment2.length);
            dig2.doFinal(m2, 0);
            // Msg=m1||m2
            byte[] msg = new byte[m1.length + m2.length];
            // msg is 64 bytes, with m1 at offsets 0 to 31 and m2 at 32 to 63; the order matters
            // for the signature check.
            System.arraycopy(m1, 0, msg, 0, m1.length);
            System.arraycopy(m2, 0, msg, m1.length, m2.length);

            PublicKey publicKey = null;
            X509Certificate x509Cert = null;
            // Passing false reads the tagged element as implicitly tagged, taking its contents as
            // a SEQUENCE of certificates.
            ASN1Sequence cert = ASN1Sequence.getInstance(extendedCertificatesAndCertificates, false);
            //每一个证书元素都是个X509Certificate，取第一个
            ASN1Sequence certASN1Sequence = (ASN1Sequence) cert.getObjectAt(0);
            // Only the first certificate is used: its DER bytes are parsed below and any further
            // certificates are ignored.
            byte[] pemCertificate = certASN1Sequence.getEncoded();
            // The provider name "BC" must be registered, or getInstance throws and the catch
            // wraps it.
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "BC");
            ByteArrayInputStream bis = new ByteArrayInputStream(pemCertificate);
            Certificate certificate = certFactory.generateCertificate(bis);
            // A non-X.509 result leaves publicKey null, which the check below rejects.
            if (certificate instanceof X509Certificate) {
                x509Cert = (X509Certificate) certificate;
                publicKey = x509Cert.getPublicKey();

                // 验证证书
                if (ConfigTool.checkCert()) {
                    // The certificate store check runs only when ConfigTool.checkCert is true;
                    // otherwise the certificate is used without that check.
                    try {
                        CertificateStoreFactory.getInstance().verify(certificate);
                    } catch (CertificateStoreException e) {
                        throw new PdfValidException("证书有效性验证不通过", e);
                    }
                }
            }
            //获取公钥失败
            if (publicKey == null) {
                throw new PdfValidException("获取证书公钥失败");
            }
            // 获取签名值
            byte[] digest = encryptDigest.getEncoded();
            // Logs the hash inputs and outputs in Base64 at info level on every call.
            LOG.info(String.format("m1: %s, segment2: %s, m2: %s, msg: %s, digest: %s",
                    new String(Base64.encode(m1)),
                    new String(Base64.encode(segment2)),
                    new String(Base64.encode(m2)),
                    new String(Base64.encode(msg)),
                    new String(Base64.encode(digest))
            ));
            // 验签
            boolean result = GmUtil.verifySm3WithSm2(msg, digest, publicKey);
            // GmUtil receives digest as the full DER encoding of element 5, SEQUENCE header
            // included; a false result means the signature does not match msg.
            if (!result) {
                //签名不匹配错误
                throw new PdfValidException("签名值验证不通过");
            }
            return x509Cert;
        } catch (Exception e) {
            // The method's own rejections are rethrown as they are so their messages reach the
            // caller; everything else becomes the generic unsupported error with the cause kept.
            if (e instanceof PdfValidException) {
                throw (PdfValidException) e;
            }
            throw new PdfValidException("验签不支持", e);
        }
    }
}
