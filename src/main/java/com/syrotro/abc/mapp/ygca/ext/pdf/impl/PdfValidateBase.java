/*
 * Holds the unsigned PDF source, its form fields and one signature field name for subclasses that
 * verify a PDF signature, and provides static helpers they share. getOriginData rebuilds the
 * signed byte sequence from a ByteRange, getCertByBytes parses the signer certificate, and
 * verifySm3WithSm2 checks the signature over those bytes with a public key. close releases streams
 * without throwing, and printSignedData logs signature bytes for diagnosis.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf.impl;

import com.itextpdf.text.io.RASInputStream;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.syrotro.abc.mapp.ygca.algorithm.util.Base64Kit;
import com.syrotro.abc.mapp.ygca.ext.pdf.IPdfAlgorithm;
import com.syrotro.abc.mapp.ygca.ext.pdf.PdfAlgorithmParseException;
import com.syrotro.abc.mapp.ygca.ext.pdf.PdfAlgorithmValidException;
import com.syrotro.abc.mapp.ygca.gwcw.util.GmUtil;
import org.ofdrw.sign.verify.exceptions.InvalidSignedValueException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 验证的基类，具有验证pdf需要的基本操作.
 */
public abstract class PdfValidateBase implements IPdfAlgorithm {
	
	private static final Logger LOG = LoggerFactory.getLogger(PdfValidateBase.class);
	/**
	 * Source of the PDF bytes that getOriginData reads the signed ranges from; subclasses get it
	 * through getOriginalPDF.
	 */
	private final RandomAccessFileOrArray originalPDF;
	/**
	 * Form field data holding the signature dictionaries, kept for subclasses to look up the field
	 * named by signatureName.
	 */
	private final AcroFields acroFields;
	private final String signatureName;
	
	/**
	 * 验证的基类，具有验证pdf需要的基本操作
	 * @param originalPDF 未经签章的PDF。
	 * @param acroFields 包含签章字段的信息。
	 * @param signatureName 签章名称。
	 */
	public PdfValidateBase(RandomAccessFileOrArray originalPDF, AcroFields acroFields, String signatureName) {
		this.originalPDF = originalPDF;
		this.acroFields = acroFields;
		this.signatureName = signatureName;
	}
	
	/**
	 * Logs the bytes as both Base64 and hex; any exception is only logged at warn level, so a
	 * verification is never interrupted by this.
	 */
	public static void printSignedData(byte[] signBytes) {
		try{
			String signBytesBase64 = Base64Kit.toBase64String(signBytes);
			String signBytesData = new String(Hex.encode(signBytes));
			LOG.info("signBytesBase64: " + signBytesBase64);
			LOG.info("signBytesData: " + signBytesData);
		} catch (Exception e) {
			LOG.warn("printSignedData error " , e);
		} 
	}

    /**
     * Reads only the ranges in byteRange, which under the PDF standard are offset and length
     * pairs, and joins them in order; for a signature this is the file without the signature
     * contents. Example: [0 100 300 50] yields bytes 0 to 99 followed by 300 to 349, 150 bytes in
     * all.
     */
    public static byte[] getOriginData(RandomAccessFileOrArray originalPDF, PdfArray byteRange) {
        byte[] originData = null;
        RASInputStream rg = null;
        ByteArrayOutputStream outputStream = null;
        try {
            rg = new RASInputStream(new RandomAccessSourceFactory()
            							.createRanged(originalPDF.createSourceView(),
                    							byteRange.asLongArray()));
            outputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n = 0;
            // Copies in 8192-byte chunks until the ranged stream reports end of input.
            while (-1 != (n = rg.read(buf))) {
                outputStream.write(buf, 0, n);
            }
            originData = outputStream.toByteArray();
        } catch (IOException e) {
            // The IOException is rethrown unchecked, and the finally block still closes both
            // streams.
            throw new RuntimeException("获取pdf原始数据错误", e);
        } finally {
        	close(rg);
            close(outputStream);
        }
        return originData;
    }
    
    /**
     * Closes each non-null argument in turn; a null array is ignored, and an IOException from one
     * is logged so the rest are still closed.
     */
    public static void close(Closeable ... closeable){
    	if(closeable == null){
    		return;
    	}
    	for (Closeable o : closeable) {
    		if(o != null){
    			try {
					o.close();
				} catch (IOException e) {
					LOG.warn("close error" , e);
				}
    		}
		}
    }
    
    /**
     * Returns GmUtil's boolean as is; only InvalidSignedValueException is converted, to
     * PdfAlgorithmParseException, so malformed signature data is reported as an exception rather
     * than as false.
     */
    public Boolean verifySm3WithSm2(byte[] originMsg, byte[] digest, PublicKey publicKey)
			throws PdfAlgorithmValidException, PdfAlgorithmParseException {
    	boolean result = false;
		try {
			result = GmUtil.verifySm3WithSm2(originMsg, digest, publicKey);
		} catch (InvalidSignedValueException e) {
			throw new PdfAlgorithmParseException(e);
		}
		return result;
	}
    
    /**
     * 解析证书。
     * 
     * @param pemCertificate pem编解码的证书。
     * @return 证书。
     * @throws PdfAlgorithmParseException
     */
    public static Certificate getCertByBytes(byte[] pemCertificate) throws PdfAlgorithmParseException {
        CertificateFactory certFactory = null;
        ByteArrayInputStream bis = null;
        try {
            // The provider must be registered under the name "BC", or this throws. Every
            // failure, including bad input bytes, is reported as PdfAlgorithmParseException.
            certFactory = CertificateFactory.getInstance("X.509", "BC");
            bis = new ByteArrayInputStream(pemCertificate);
            return certFactory.generateCertificate(bis);
        } catch (Exception e) {
            throw new PdfAlgorithmParseException("解析证书失败",  e);
        } finally{
        	// Runs whether parsing succeeded or threw.
        	close(bis);
        }
    }
    
	public RandomAccessFileOrArray getOriginalPDF() {
		return originalPDF;
	}
	
	public AcroFields getAcroFields() {
		return acroFields;
	}
	
	public String getSignatureName() {
		return signatureName;
	}
}
