/*
 * Recognises one GM/T-style signed-data layout inside a PDF signature's /Contents and checks it
 * with SM2 over SM3. parse walks the ASN.1 structure by fixed positions and rejects a signature
 * whose type, digest or signature OID differs, which lets PdfValidator try the next factory. The
 * signed message is SM3 of the covered PDF bytes followed by SM3 of the encoded server info. The
 * first embedded certificate's public key and the encoded signature sequence are kept in fields.
 * validate hands that state to the base class's SM3-with-SM2 check.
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
 * 第一种验签方式。
 * Parses a signature whose contents use the expected type, digest and signature OIDs. It
 * builds the signed message and the signature value for an SM2 check over SM3. The parse
 * method must run before validate, which reads the state parse leaves behind.
 */
public class PdfCztAlgorithm extends PdfValidateBase implements IPdfAlgorithm {
    private static final Logger LOG = LoggerFactory.getLogger(PdfCztAlgorithm.class);

    static {
        // Registers Bouncy Castle when this class loads, so its own use does not depend on
        // PdfValidator loading first.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Public key of the first certificate in the signature, set by parse.
     */
    private PublicKey publicKey;
    /**
     * The 64-byte message built by parse: the two SM3 hashes joined together.
     */
    private byte[] originMsg;
    /**
     * Holds the DER encoding of the signature-value sequence given to verification, not a hash.
     */
    private byte[] digest;

    public PdfCztAlgorithm(RandomAccessFileOrArray originalPDF, AcroFields acroFields, String signatureName) {
        super(originalPDF, acroFields, signatureName);
    }

    @Override
    public String getValidateName() {
        return "财政厅pdf验签算法";
    }

    @Override
    public Certificate parse() throws PdfAlgorithmParseException {
        try {

            PdfDictionary pdfDictionary = getAcroFields().getSignatureDictionary(getSignatureName());
            PdfString contents = pdfDictionary.getAsString(PdfName.CONTENTS);
            PdfArray byteRange = pdfDictionary.getAsArray(PdfName.BYTERANGE);

            // The bytes the signature covers, taken by the base-class helper from the PDF using
            // the /ByteRange array.
            byte[] originData = getOriginData(getOriginalPDF(), byteRange);
            byte[] signBytes = contents.getOriginalBytes();

            // Any layout that does not match makes one of the casts below throw, which is wrapped
            // as a parse failure so the next factory is tried.
            ASN1InputStream din = new ASN1InputStream(new ByteArrayInputStream(signBytes));
            ASN1Primitive pkcs = din.readObject();
            ASN1Sequence signedData = (ASN1Sequence) pkcs;

            ASN1ObjectIdentifier signedDataObjId = (ASN1ObjectIdentifier) signedData.getObjectAt(0);
            if (!PdfContants.SIGNED_DATA_TYPE_GMT.equals(signedDataObjId.getId())) {
                throw new PdfAlgorithmParseException("pdf签名数据类型不匹配");
            }

            // The tagged content is read by fixed index 0 to 5: version, certificates, digest
            // algorithm, signature algorithm, server info and signature value; a shorter sequence
            // throws and counts as a parse failure.
            ASN1Sequence content = (ASN1Sequence) ((ASN1TaggedObject) signedData.getObjectAt(1)).getObject();
            ASN1Integer version = (ASN1Integer) content.getObjectAt(0);
            int intValueExact = version.getValue().intValue();


            ASN1TaggedObject extendedCertificatesAndCertificates = (ASN1TaggedObject) content.getObjectAt(1);

            ASN1Sequence digestAlgorithm = (ASN1Sequence) content.getObjectAt(2);
            ASN1Sequence digestEncryptionAlgorithm = (ASN1Sequence) content.getObjectAt(3);
            ASN1Sequence serverInfo = (ASN1Sequence) content.getObjectAt(4);
            ASN1Sequence encryptDigest = (ASN1Sequence) content.getObjectAt(5);


            ASN1ObjectIdentifier algorithm = (ASN1ObjectIdentifier) digestAlgorithm.getObjectAt(0);
            if (!PdfContants.SM3_OID.equals(algorithm.getId())) {
                throw new PdfAlgorithmParseException("pdfHash算法不支持");
            }

            ASN1ObjectIdentifier encryptionAlgorithm = (ASN1ObjectIdentifier) digestEncryptionAlgorithm.getObjectAt(0);

            if (!PdfContants.SM2_OID.equals(encryptionAlgorithm.getId())) {
                throw new PdfAlgorithmParseException("pdf签名算法不支持");
            }

            // m1 is the SM3 hash of the signed PDF bytes, always 32 bytes long.
            SM3Digest dig1 = new SM3Digest();
            byte[] m1 = new byte[dig1.getDigestSize()];
            dig1.update(originData, 0, originData.length);
            dig1.doFinal(m1, 0);

            byte[] serverInfoBytes = serverInfo.getEncoded();
            // With no timestamp bytes, segment2 is a copy of the encoded server info; for example,
            // 120 bytes of server info give a 120-byte segment2.
            byte[] timeStampInfoBytes = new byte[0];

            int len = serverInfoBytes.length + timeStampInfoBytes.length;
            byte[] segment2 = new byte[len];
            System.arraycopy(serverInfoBytes, 0, segment2, 0, serverInfoBytes.length);
            System.arraycopy(timeStampInfoBytes, 0, segment2, serverInfoBytes.length, timeStampInfoBytes.length);

            SM3Digest dig2 = new SM3Digest();
            byte[] m2 = new byte[dig2.getDigestSize()];
            dig2.update(segment2, 0, segment2.length);
            dig2.doFinal(m2, 0);

            // msg is m1 followed by m2, so 32 + 32 = 64 bytes.
            byte[] msg = new byte[m1.length + m2.length];
            System.arraycopy(m1, 0, msg, 0, m1.length);
            System.arraycopy(m2, 0, msg, m1.length, m2.length);

            // Passing false reads the tagged certificate set as implicitly tagged, so its contents
            // are taken as the sequence itself.
            ASN1Sequence cert = ASN1Sequence.getInstance(extendedCertificatesAndCertificates, false);

            //证书集合，取第一个证书。
            ASN1Sequence certASN1Sequence = (ASN1Sequence) cert.getObjectAt(0);
            byte[] pemCertificate = certASN1Sequence.getEncoded();
            Certificate certificate = getCertByBytes(pemCertificate);
            if (certificate instanceof X509Certificate) {
                X509Certificate x509Cert = (X509Certificate) certificate;
                setPublicKey(x509Cert.getPublicKey());
            }

            // A certificate that is not X.509 leaves the key unset and ends in a parse failure.
            if (getPublicKey() == null) {
                throw new PdfAlgorithmParseException("获取证书公钥失败");
            }

            setDigest(encryptDigest.getEncoded());

            // Logs the Base64 of every intermediate value at info level so a failed check can be
            // compared step by step.
            LOG.info(String.format("m1: %s, segment2: %s, m2: %s, msg: %s, digest: %s",
                    new String(Base64.encode(m1)),
                    new String(Base64.encode(segment2)),
                    new String(Base64.encode(m2)),
                    new String(Base64.encode(msg)),
                    new String(Base64.encode(getDigest()))
                    ));

            // The message is stored last, only after every check above has passed.
            setOriginMsg(msg);

            return certificate;

        } catch (Exception e) {
            // Own parse exceptions are rethrown unchanged to keep their messages. Anything else,
            // such as a cast error or a missing dictionary entry, is wrapped so the validator
            // treats it as "not this format".
            if (e instanceof PdfAlgorithmParseException) {
                throw (PdfAlgorithmParseException) e;
            }
            throw new PdfAlgorithmParseException("签名信息解析失败", e);
        }
    }





    /**
     * Returns the base class's SM3-with-SM2 result; PdfValidator turns a false result into
     * PdfAlgorithmValidException.
     */
    @Override
    public Boolean validate() throws PdfAlgorithmValidException, PdfAlgorithmParseException {
        return super.verifySm3WithSm2(getOriginMsg(), getDigest(), getPublicKey());
    }




    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getOriginMsg() {
        return originMsg;
    }

    public void setOriginMsg(byte[] originMsg) {
        this.originMsg = originMsg;
    }

    public byte[] getDigest() {
        return digest;
    }

    public void setDigest(byte[] digest) {
        this.digest = digest;
    }









}
