/*
 * Checks a PDF signature whose Contents hold raw DER of PKCS#7 signed data, and leaves the
 * cryptography to iText's PdfPKCS7 with the BouncyCastle provider. parse confirms the content-type
 * OID and adds SM3 and SM2 entries to iText's static OID-to-name tables through reflection, so
 * iText can name those algorithms. It then has AcroFields.verifySignature build a PdfPKCS7 and
 * returns that object's first certificate. validate calls verify on the stored object, so parse
 * must succeed first.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf.impl;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.EncryptionAlgorithms;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.syrotro.abc.mapp.ygca.ext.pdf.IPdfAlgorithm;
import com.syrotro.abc.mapp.ygca.ext.pdf.PdfAlgorithmParseException;
import com.syrotro.abc.mapp.ygca.ext.pdf.PdfAlgorithmValidException;
import com.syrotro.abc.mapp.ygca.ext.pdf.PdfContants;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 国标pdf算法验证类.
 */
public class PdfGbAlgorithm extends PdfValidateBase implements IPdfAlgorithm {
    private static final Logger LOG = LoggerFactory.getLogger(PdfGbAlgorithm.class);

    /**
     * pdfPKCS7算法.
     */
    private PdfPKCS7 pkcs7;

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
    public PdfGbAlgorithm(RandomAccessFileOrArray originalPDF, AcroFields acroFields, String signatureName) {
        super(originalPDF, acroFields, signatureName);
    }

    @Override
    public String getValidateName() {
        return "国标pdf验签算法";
    }

    @Override
    public Certificate parse() throws PdfAlgorithmParseException {
        // Stays null unless the certificate array is non-empty; every other path throws.
        Certificate certificate = null;
        // Declared outside the try so the finally block can close it whether parsing succeeds or
        // fails.
        ASN1InputStream din = null;
        try {
            final PdfDictionary pdfDictionary = this.getAcroFields().getSignatureDictionary(this.getSignatureName());
            final PdfString contents = pdfDictionary.getAsString(PdfName.CONTENTS);
            // 解析签名二进制内容
            final byte[] signBytes = contents.getOriginalBytes();
            // Unlike PdfFssAlgorithm, this class reads the Contents bytes directly as DER, with no
            // Base64 step.
            din = new ASN1InputStream(new ByteArrayInputStream(signBytes));
            final ASN1Primitive pkcs = din.readObject();
            final ASN1Sequence signedData = (ASN1Sequence) pkcs;
            final ASN1ObjectIdentifier signedDataObjId = (ASN1ObjectIdentifier) signedData.getObjectAt(0);
            // 数据类型
            if (!PdfContants.SIGNED_DATA_TYPE_PKCS7.equals(signedDataObjId.getId())) {
                throw new PdfAlgorithmParseException("pdf签名数据类型不匹配");
            }
            // 注册国密到定义的解析
            // 初始化国密
            Security.addProvider(new BouncyCastleProvider());
            // digestNames is a private static map inside iText, so this put changes lookups for
            // every PDF verified in the JVM, not just this one. Putting the same pair again leaves
            // the map unchanged.
            final Field digestNamesField = DigestAlgorithms.class.getDeclaredField("digestNames");
            digestNamesField.setAccessible(true);
            final HashMap<String, String> digestNames = (HashMap<String, String>) digestNamesField
                    .get(null);
            // 两张表是各线程共用的静态 HashMap，写入须互斥
            synchronized (digestNames) {
                digestNames.put(PdfContants.SM3_OID, "SM3");
            }
            final Field algorithmNamesField = EncryptionAlgorithms.class.getDeclaredField("algorithmNames");
            algorithmNamesField.setAccessible(true);
            final HashMap<String, String> algorithmNames = (HashMap<String, String>) algorithmNamesField
                    .get(null);
            synchronized (algorithmNames) {
                // Maps this OID to the name SM2 in iText's equally shared encryption-algorithm
                // table; both tables are filled before verifySignature runs below.
                algorithmNames.put("1.2.156.10197.1.501", "SM2");
            }
            // 验证签名数据
            this.pkcs7 = this.getAcroFields().verifySignature(this.getSignatureName(), "BC");
            // pkcs7.getCertificates() chains
            final Certificate[] certificates = this.pkcs7.getCertificates();
            // The first certificate returned by PdfPKCS7 is taken as the signer's; a null or empty
            // array is rejected.
            if (certificates != null && certificates.length > 0) {
                certificate = certificates[0];
            } else {
                throw new PdfAlgorithmParseException("证书列表为空");
            }
        } catch (final Exception e) {
            // Own exceptions are rethrown unchanged; reflection failures and iText errors are
            // wrapped as generic parse failures, with the cause kept.
            if (e instanceof PdfAlgorithmParseException) {
                throw (PdfAlgorithmParseException) e;
            } else {
                throw new PdfAlgorithmParseException("签名信息解析失败", e);
            }
        } finally {
            // Runs on every path, including the early throw on a type mismatch.
            this.close(din);
        }
        return certificate;
    }

    @Override
    public Boolean validate() throws PdfAlgorithmValidException, PdfAlgorithmParseException {
        boolean result;
        try {
            // Uses the PdfPKCS7 built in parse; if parse has not completed, pkcs7 is null and a
            // NullPointerException escapes uncaught.
            result = this.pkcs7.verify();
        } catch (final GeneralSecurityException e) {
            // Algorithm or key errors during verify are reported as parse errors rather than as a
            // false result.
            throw new PdfAlgorithmParseException("签名值算法匹配失败", e);
        }
        return result;
    }

}
