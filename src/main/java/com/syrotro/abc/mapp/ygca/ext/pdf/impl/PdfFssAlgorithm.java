/*
 * Checks a PDF signature whose Contents field holds Base64 text of an ASN.1 structure marked with
 * the SIGNED_DATA_TYPE_GMT type OID and signed with SM2 over SM3 hashes. parse decodes that
 * structure and rejects any other digest or signature algorithm. It then takes the first embedded
 * certificate and its public key, and builds the signed message: the SM3 hash of the document's
 * signed byte ranges followed by the SM3 hash of the encoded serverInfo element. The key, that
 * message and the encoded signature value are kept in instance fields, and validate passes them to
 * verifySm3WithSm2 in the base class, so parse must succeed before validate is called.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf.impl;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.syrotro.abc.mapp.ygca.ext.pdf.IPdfAlgorithm;
import com.syrotro.abc.mapp.ygca.ext.pdf.PdfAlgorithmParseException;
import com.syrotro.abc.mapp.ygca.ext.pdf.PdfAlgorithmValidException;
import com.syrotro.abc.mapp.ygca.ext.pdf.PdfContants;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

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
 * 电子非税收缴款书算法验证类.
 */
public class PdfFssAlgorithm extends PdfValidateBase implements IPdfAlgorithm {
    /**
     * Used only in parse, at info level, to log Base64 forms of both hashes, the hashed serverInfo
     * bytes, the combined message and the signature bytes.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PdfFssAlgorithm.class);

    /**
     * 公钥.
     */
    private PublicKey publicKey;
    /**
     * 原始摘要信息.
     */
    private byte[] originMsg;
    /**
     * pdf签名摘要信息.
     */
    private byte[] digest;

    static {
        // 初始化国密
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 构造函数.
     *
     * @param originalPDF    原始文档
     * @param acroFields     文档字段
     * @param signatureName 签名名称
     */
    public PdfFssAlgorithm(RandomAccessFileOrArray originalPDF, AcroFields acroFields, String signatureName) {
        // Only stores the inputs in the base class; no PDF data is read until parse runs.
        super(originalPDF, acroFields, signatureName);
    }

    @Override
    public String getValidateName() {
        return "电子非税收缴款书pdf验签算法";
    }

    @Override
    public Certificate parse() throws PdfAlgorithmParseException {
        // Every failure in this block ends as a PdfAlgorithmParseException, including a
        // ClassCastException from a structure of the wrong shape.
        try {
            final PdfDictionary pdfDictionary = this.getAcroFields().getSignatureDictionary(this.getSignatureName());
            final PdfString contents = pdfDictionary.getAsString(PdfName.CONTENTS);
            // ByteRange lists the spans of the file covered by the signature; getOriginData reads
            // those spans from the original PDF into one array, which m1 hashes below.
            final PdfArray byteRange = pdfDictionary.getAsArray(PdfName.BYTERANGE);
            // 获取摘取的数据
            final byte[] originData = this.getOriginData(this.getOriginalPDF(), byteRange);
            // 解析签名二进制内容
            final byte[] signBytes = contents.getOriginalBytes();
            // Base64 java 8
            final byte[] signBytes2 = Base64.getMimeDecoder().decode(signBytes);
            // The MIME decoder above ignores line breaks and other characters outside the Base64
            // alphabet, so Contents may be wrapped text. The decoded DER is read as one object,
            // expected to be a SEQUENCE whose first element is the type OID.
            ASN1InputStream din = new ASN1InputStream(new ByteArrayInputStream(signBytes2));
            final ASN1Primitive pkcs = din.readObject();
            final ASN1Sequence signedData = (ASN1Sequence) pkcs;
            final ASN1ObjectIdentifier signedDataObjId = (ASN1ObjectIdentifier) signedData.getObjectAt(0);
            // 数据类型
            if (!PdfContants.SIGNED_DATA_TYPE_GMT.equals(signedDataObjId.getId())) {
                throw new PdfAlgorithmParseException("pdf签名数据类型不匹配");
            }

            // Element 1 is a tagged wrapper around a SEQUENCE that is read by fixed position: 0
            // version, 1 certificates, 2 digest algorithm, 3 signature algorithm, 4 serverInfo, 5
            // signature value. A shorter sequence throws and is wrapped as a parse failure.
            final ASN1TaggedObject taggedObject = (ASN1TaggedObject) signedData.getObjectAt(1);
            final ASN1Sequence content = (ASN1Sequence) taggedObject.getObject();
            ((ASN1Integer) content.getObjectAt(0)).getValue().intValue();
            // The certificate set is implicitly tagged, which is why it is unwrapped later with
            // getInstance(..., false) rather than by a cast.
            final ASN1TaggedObject extendedCertificatesAndCertificates = (ASN1TaggedObject) content.getObjectAt(1);
            // 摘要算法
            final ASN1Sequence digestAlgorithm = (ASN1Sequence) content.getObjectAt(2);
            // 摘要加密算法
            final ASN1Sequence digestEncryptionAlgorithm = (ASN1Sequence) content.getObjectAt(3);
            // serverInfo
            final ASN1Sequence serverInfo = (ASN1Sequence) content.getObjectAt(4);
            // 签名值
            final ASN1Sequence encryptDigest = (ASN1Sequence) content.getObjectAt(5);

            // sm3 摘要算法
            final ASN1ObjectIdentifier algorithm = (ASN1ObjectIdentifier) digestAlgorithm.getObjectAt(0);
            // Only the SM3 OID is accepted; any other digest OID stops parsing before any hashing
            // is done.
            if (!PdfContants.SM3_OID.equals(algorithm.getId())) {
                throw new PdfAlgorithmParseException("pdfHash算法不支持");
            }
            // sm2 加密算法
            final ASN1ObjectIdentifier encryptionAlgorithm = (ASN1ObjectIdentifier) digestEncryptionAlgorithm
                    .getObjectAt(0);
            // Likewise, only the SM2 OID is accepted as the signature algorithm.
            if (!PdfContants.SM2_OID.equals(encryptionAlgorithm.getId())) {
                throw new PdfAlgorithmParseException("pdf签名算法不支持");
            }
            // m1 is the SM3 hash of the signed byte ranges; getDigestSize gives 32 bytes.
            final SM3Digest dig1 = new SM3Digest();
            final byte[] m1 = new byte[dig1.getDigestSize()];
            dig1.update(originData, 0, originData.length);
            dig1.doFinal(m1, 0);
            // serverInfo is hashed in its full DER encoding, with tag and length included.
            // timeStampInfoBytes is empty, so segment2 is a byte-for-byte copy of serverInfoBytes;
            // for example, a 120-byte serverInfo gives a 120-byte segment2.
            final byte[] serverInfoBytes = serverInfo.getEncoded();
            final byte[] timeStampInfoBytes = new byte[0];
            final byte[] segment2 = new byte[serverInfoBytes.length + timeStampInfoBytes.length];
            System.arraycopy(serverInfoBytes, 0, segment2, 0, serverInfoBytes.length);
            System.arraycopy(timeStampInfoBytes, 0, segment2, serverInfoBytes.length, timeStampInfoBytes.length);
            // m2 is the 32-byte SM3 hash of segment2.
            final SM3Digest dig2 = new SM3Digest();
            final byte[] m2 = new byte[dig2.getDigestSize()];
            dig2.update(segment2, 0, segment2.length);
            dig2.doFinal(m2, 0);
            // msg is m1 followed by m2: bytes 0 to 31 hold m1 and bytes 32 to 63 hold m2, 64 bytes
            // in all. This order must match what the signer hashed.
            final byte[] msg = new byte[m1.length + m2.length];
            System.arraycopy(m1, 0, msg, 0, m1.length);
            System.arraycopy(m2, 0, msg, m1.length, m2.length);
            // 取证书链的第一张
            final ASN1Sequence cert = ASN1Sequence
                    .getInstance(extendedCertificatesAndCertificates, false);
            // 证书信息
            final ASN1Sequence certASN1Sequence = (ASN1Sequence) cert.getObjectAt(0);
            // 获取证书编码
            final byte[] pemCertificate = certASN1Sequence.getEncoded();
            // Only the first certificate of the set is used; getCertByBytes in the base class
            // turns its DER encoding into a Certificate.
            final Certificate certificate = this.getCertByBytes(pemCertificate);
            // A certificate that is not an X509Certificate leaves publicKey unset, and the null
            // check below then rejects it.
            if (certificate instanceof X509Certificate) {
                final X509Certificate x509Cert = (X509Certificate) certificate;
                this.setPublicKey(x509Cert.getPublicKey());
            }
            if (this.getPublicKey() == null) {
                throw new PdfAlgorithmParseException("获取证书公钥失败");
            }
            // The stored signature value is the DER encoding of the whole element-5 SEQUENCE, with
            // tag and length included, and verifySm3WithSm2 receives it in that form.
            this.setDigest(encryptDigest.getEncoded());
            LOG.info(String.format("m1: %s, segment2: %s, m2: %s, msg: %s, digest: %s",
                    Base64.getMimeEncoder().encodeToString(m1), Base64.getMimeEncoder().encodeToString(segment2), Base64.getMimeEncoder().encodeToString(m2), Base64.getMimeEncoder().encodeToString(msg), Base64.getMimeEncoder().encodeToString(this.getDigest())));
            // originMsg is set only after every check has passed, so a failed parse leaves it
            // unchanged.
            this.setOriginMsg(msg);
            return certificate;
        } catch (final Exception e) {
            // Exceptions raised by this method itself keep their specific message; any other
            // exception is wrapped with a generic message and kept as the cause.
            if (e instanceof PdfAlgorithmParseException) {
                throw (PdfAlgorithmParseException) e;
            } else {
                throw new PdfAlgorithmParseException("签名信息解析失败", e);
            }
        }
    }

    @Override
    public Boolean validate() throws PdfAlgorithmValidException, PdfAlgorithmParseException {
        // Reads the three fields filled by parse; before a successful parse they are null.
        return super.verifySm3WithSm2(this.getOriginMsg(), this.getDigest(), this.getPublicKey());
    }

    /**
     * 获取公钥.<br/>
     *
     * @return 公钥 返回 publicKey
     */
    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    /**
     * 设置公钥.<br/>
     *
     * @param publicKey 公钥 publicKey
     */
    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * 获取原始摘要信息.<br/>
     *
     * @return 原始摘要信息 原始摘要信息 originMsg
     */
    public byte[] getOriginMsg() {
        // Returns the stored array itself, so changes made by the caller affect what validate
        // verifies.
        return this.originMsg;
    }

    /**
     * 设置原始摘要信息.<br/>
     *
     * @param originMsg 原始摘要信息 originMsg
     */
    public void setOriginMsg(byte[] originMsg) {
        this.originMsg = originMsg;
    }

    /**
     * 获取 pdf签名摘要信息.<br/>
     *
     * @return pdf签名摘要信息 pdf签名摘要信息 返回 digest
     */
    public byte[] getDigest() {
        return this.digest;
    }

    /**
     * 设置 pdf签名摘要信息.<br/>
     *
     * @param digest pdf签名摘要信息 digest
     */
    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

}
