/*
 * Checks a PDF signature whose Contents hold a DER-encoded SES_Signature, as modelled by the ofdrw
 * library. parse decodes it, builds the signer's X.509 certificate from the embedded bytes and
 * creates a Signature for the algorithm OID named inside the structure. It initialises that
 * Signature with the certificate, feeds it the DER encoding of the TBS_Sign part, and keeps the
 * signature value in digest. validate only calls verify on the prepared Signature, so parse must
 * run first. Because verify resets the Signature to its just-initialised state, each parse
 * prepares one meaningful validate call.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf.impl;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.syrotro.abc.mapp.ygca.ext.pdf.IPdfAlgorithm;
import com.syrotro.abc.mapp.ygca.ext.pdf.PdfAlgorithmParseException;
import com.syrotro.abc.mapp.ygca.ext.pdf.PdfAlgorithmValidException;
import org.ofdrw.gm.ses.v4.SES_Signature;
import org.ofdrw.gm.ses.v4.TBS_Sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 陕西信合票据pdf算法验证类.<br/>
 */
public class PdfSxxhAlgorithm extends PdfValidateBase implements IPdfAlgorithm {
    private static final Logger LOG = LoggerFactory.getLogger(PdfSxxhAlgorithm.class);

    /**
     * pdf签名摘要信息.
     */
    private byte[] digest;

    /**
     * sg签名.
     */
    private Signature sg;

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
    public PdfSxxhAlgorithm(RandomAccessFileOrArray originalPDF, AcroFields acroFields, String signatureName) {
        super(originalPDF, acroFields, signatureName);
    }

    @Override
    public String getValidateName() {
        return "陕西信合票据pdf验签算法";
    }

    @Override
    public Certificate parse() throws PdfAlgorithmParseException {
        final PdfDictionary pdfDictionary = this.getAcroFields().getSignatureDictionary(this.getSignatureName());
        final PdfString contents = pdfDictionary.getAsString(PdfName.CONTENTS);
        // Contents are parsed as DER directly from getBytes, with no Base64 step.
        final ASN1InputStream asn1InputStream = new ASN1InputStream(contents.getBytes());
        ASN1Sequence seq = null;
        try {
            // Only IOException is turned into a parse exception here; a top-level object that is
            // not a SEQUENCE raises a ClassCastException to the caller.
            seq = (ASN1Sequence) asn1InputStream.readObject();
        } catch (final IOException e) {
            throw new PdfAlgorithmParseException("asn1InputStream文件读取错误");
        }
        try {
            // The stream is closed before further parsing, since only the decoded sequence is
            // needed from here on.
            asn1InputStream.close();
        } catch (final IOException e) {
            throw new PdfAlgorithmParseException("asn1InputStream文件关闭错误");
        }
        SES_Signature sesSignature = null;
        try {
            // The sequence is re-encoded and parsed again as SES_Signature; both failure kinds map
            // to the same message, and the original cause is not kept.
            sesSignature = SES_Signature.getInstance(seq.getEncoded());
        } catch (final IOException e) {
            throw new PdfAlgorithmParseException("SES_Signature实例化错误");
        } catch (final IllegalArgumentException e) {
            throw new PdfAlgorithmParseException("SES_Signature实例化错误");
        }
        X509Certificate signCert = null;
        try {
            // Looking up the provider by the name BC relies on the static block having registered
            // BouncyCastle.
            final CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            signCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sesSignature.getCert().getOctets()));
        } catch (final CertificateException e) {
            throw new PdfAlgorithmParseException("CertificateException错误");
        } catch (final NoSuchProviderException e) {
            throw new PdfAlgorithmParseException("NoSuchProviderException错误");
        }
        final TBS_Sign toSign = sesSignature.getToSign();
        try {
            // The algorithm name passed is the OID string from the structure, and a new provider
            // instance is given directly, so no lookup by provider name is needed.
            this.sg = Signature.getInstance(sesSignature.getSignatureAlgID().toString(), new BouncyCastleProvider());
        } catch (final NoSuchAlgorithmException e) {
            throw new PdfAlgorithmParseException("NoSuchAlgorithmException错误");
        }
        try {
            // initVerify takes the public key from the signer's certificate.
            this.sg.initVerify(signCert);
        } catch (final InvalidKeyException e) {
            throw new PdfAlgorithmParseException("NoSuchAlgorithmException错误");
        }
        try {
            // The bytes checked are exactly the DER encoding of TBS_Sign; any other encoding of
            // the same content would not match the signature.
            this.sg.update(toSign.getEncoded("DER"));
        } catch (final SignatureException e) {
            throw new PdfAlgorithmParseException("SignatureException错误");
        } catch (final IOException e) {
            throw new PdfAlgorithmParseException("IOException错误");
        }
        // Raw bytes of the signature bit string, which validate hands to verify unchanged.
        this.digest = sesSignature.getSignature().getBytes();
        return signCert;
    }

    @Override
    public Boolean validate() throws PdfAlgorithmValidException, PdfAlgorithmParseException {
        boolean result = false;
        try {
            // If parse has not completed, sg is null and a NullPointerException escapes uncaught.
            result = this.getSg().verify(this.getDigest());
        } catch (final SignatureException e) {
            // The SignatureException is kept as the cause of the parse exception.
            throw new PdfAlgorithmParseException(e);
        }
        return result;
    }

    /**
     * 获取 pdf签名摘要信息.
     *
     * @return pdf签名摘要信息 digest
     */
    public byte[] getDigest() {
        return this.digest;
    }

    /**
     * 设置 pdf签名摘要信息.
     *
     * @param digest pdf签名摘要信息
     */
    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    /**
     * 获取 sg签名.
     *
     * @return sg签名 sg
     */
    public Signature getSg() {
        return this.sg;
    }

    /**
     * 设置 sg签名.
     *
     * @param sg sg签名 sg
     */
    public void setSg(Signature sg) {
        this.sg = sg;
    }

}
