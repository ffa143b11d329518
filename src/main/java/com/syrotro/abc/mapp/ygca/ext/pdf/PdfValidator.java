/*
 * Verifies the signatures in a PDF held as bytes and reports the outcome as a
 * VerifyListSignResultVO. The File and InputStream entry points read the whole document into
 * memory and pass it to validate2, which uses iText to list signature fields. Each field goes
 * through the ordered list of algorithm factories until one parses it. The matched certificate may
 * then be checked against the certificate store, and the signature value is verified. When a PDF
 * has no signature fields, the bytes are treated as an electronic voucher and checked through
 * HNVoucherFileUtil instead. verifyPdfSignList and verifyPdf wrap validate2 for callers that want
 * an exception on bad input or a single summary result.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf;

import com.alibaba.fastjson.JSONObject;
import com.hnxc.soft.api.HNVoucherFileUtil;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.syrotro.abc.mapp.ygca.exception.VerifyRuntimeException;
import com.syrotro.abc.mapp.ygca.ext.pdf.impl.PdfCztAlgorithmFactory;
import com.syrotro.abc.mapp.ygca.ext.pdf.impl.PdfFssAlgorithmFactory;
import com.syrotro.abc.mapp.ygca.ext.pdf.impl.PdfGbAlgorithmFactory;
import com.syrotro.abc.mapp.ygca.ext.pdf.impl.PdfSxxhAlgorithmFactory;
import com.syrotro.abc.mapp.ygca.ext.utils.HNVoucherUtil;
import com.syrotro.abc.mapp.ygca.gwcw.common.config.ConfigTool;
import com.syrotro.abc.mapp.ygca.gwcw.common.types.YesnoEnum;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.SignInfoVO;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.VerifyListSignResultVO;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.VerifyResultVO;
import com.syrotro.abc.mapp.ygca.gwcw.util.IOUtil;
import com.syrotro.abc.mapp.ygca.gwcw.util.X509CertVOUtil;
import com.syrotro.abc.mapp.ygca.gwcw.validator.certstore.CertificateStoreException;
import com.syrotro.abc.mapp.ygca.gwcw.validator.certstore.CertificateStoreFactory;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF签名验签。
 */
public class PdfValidator {


    private static final Logger LOG = LoggerFactory.getLogger(PdfValidator.class);

    /**
     * Order matters: verifySignature stops at the first factory whose algorithm parses a
     * signature, so a later factory only sees signatures that every earlier one rejected.
     */
    private static final List<IPdfAlgorithmFactory> pdfAlgorithmFactories;

    static {
        pdfAlgorithmFactories = new ArrayList<IPdfAlgorithmFactory>();
        pdfAlgorithmFactories.add(new PdfCztAlgorithmFactory());
        pdfAlgorithmFactories.add(new PdfFssAlgorithmFactory());
        pdfAlgorithmFactories.add(new PdfSxxhAlgorithmFactory());
        pdfAlgorithmFactories.add(new PdfGbAlgorithmFactory());

        // Registers Bouncy Castle as a JCA provider once, when the class loads, before any
        // validation runs.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Only static methods are offered, so instances are not created.
     */
    private PdfValidator() {
    }

    /**
     * A missing file becomes an NSP result rather than an exception; otherwise the whole file is
     * read into memory first.
     */
    public static VerifyListSignResultVO validate(File file)  {
        InputStream is = null;
        byte[] fileData = null;
        try {
            is = new FileInputStream(file);
            fileData = IOUtil.toByteArray(is);
        } catch (FileNotFoundException e) {
            return new VerifyListSignResultVO(YesnoEnum.NSP, "pdf文件不存在", null);
        } finally {
            // Runs on both the success path and the missing-file return; on that return the stream
            // is still null, and close skips it.
            close(is);
        }

        return validate2(fileData);
    }

    /**
     * The caller's stream is read to the end but not closed here, so closing it stays with the
     * caller.
     */
    @SuppressWarnings({"PMD.CloseResource"})
    public static VerifyListSignResultVO validate(InputStream is)  {
        byte[] fileData = IOUtil.toByteArray(is);
        return validate2(fileData);
    }

    /**
     * Closes each non-null argument in turn, logging and swallowing IOException so a failed close
     * cannot replace the caller's result.
     */
    private static void close(Closeable... closeable) {
        if (closeable != null) {
            for (Closeable o : closeable) {
                if (o != null) {
                    try {
                        o.close();
                    } catch (IOException e) {
                        LOG.warn("close error", e);
                    }
                }
            }
        }
    }

    /**
     * The result is YES when every signature verifies or the voucher check passes. It is NO with a
     * message when a signature value or the voucher check fails. It is NSP when nothing is signed
     * or the input is unsupported; any exception other than PdfAlgorithmValidException, such as a
     * malformed PDF, an unknown format or a certificate-store rejection, also ends as NSP.
     */
    public static VerifyListSignResultVO validate2(byte[] fileData)  {
        VerifyListSignResultVO listSignResultVO = new VerifyListSignResultVO();

        PdfReader reader = null;
        ByteArrayInputStream bai  = null;
        try {
            bai = new ByteArrayInputStream(fileData);
            reader = new PdfReader(bai);
            AcroFields acroFields = reader.getAcroFields();
            ArrayList<String> signatureNames = acroFields.getSignatureNames();
            if (signatureNames != null && signatureNames.size() > 0) {
                //签名按名称升序排列。
                signatureNames.sort(String::compareTo);
                List<SignInfoVO> signInfos = new ArrayList<>();
                // The first signature that fails throws and aborts the whole loop; details of the
                // signatures already verified are discarded with it.
                for (String signatureName : signatureNames) {
                    // getSafeFile exposes the reader's underlying bytes, which the algorithm needs
                    // to rebuild the signed byte ranges.
                    Certificate certificate = verifySignature(reader.getSafeFile(), acroFields, signatureName);
                    SignInfoVO signInfoVO = new SignInfoVO(X509CertVOUtil.convert(certificate));
                    signInfos.add(signInfoVO);
                }
                listSignResultVO.setSignInfos(signInfos);
            } else {
                //如果PdfReader没有解析到电子签名，可能是电子凭证。

                String xmlStr = HNVoucherFileUtil.xtractXMLFromPDF(fileData);


                // Signer details are set before the null check below; on that path a fresh result
                // object is returned, so these details are dropped.
                listSignResultVO.setSignInfos(HNVoucherUtil.parseSignInfoVOs(xmlStr));
                // 未进行电子签名
                if (xmlStr == null) {
                    return new VerifyListSignResultVO(YesnoEnum.NSP, "文件未进行电子签名", null);
                }

                // 执行验签
                boolean result = HNVoucherFileUtil.verifyVoucher(fileData);

                // 校验失败
                if (!result) {
                    // Returns early and keeps the signer details, so the YES status and the
                    // success log at the end are skipped.
                    listSignResultVO.setSuccessed(YesnoEnum.NO);
                    listSignResultVO.setFailMessage("文件验签不通过");
                    return listSignResultVO;
                }
            }



        } catch (Exception e) {
            LOG.warn("pdf验签失败", e);

            // This exception means an algorithm matched but the signature value did not verify, so
            // it maps to NO with its message; every other failure maps to NSP.
            if (e instanceof PdfAlgorithmValidException) {
                return new VerifyListSignResultVO(YesnoEnum.NO, e.getMessage(), null);
            }
            return new VerifyListSignResultVO(YesnoEnum.NSP, "pdf验签不支持", null);
        } finally {
            if (bai != null) {
                try {
                    bai.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        // Reached only when no earlier return happened: either every PDF signature verified or the
        // voucher check passed.
        listSignResultVO.setSuccessed(YesnoEnum.YES);
        listSignResultVO.setFailMessage("文件验签通过");


        LOG.info(String.format("validate pdf status: %s,  result: %s", listSignResultVO.getSuccessed(), JSONObject.toJSONString(listSignResultVO)));
        return listSignResultVO;
    }

    /**
     * For each factory in order, parse is tried, and a PdfAlgorithmParseException means "not this
     * format", so the next factory is tried. The first algorithm that parses is the one used, with
     * no fallback afterwards. A certificate-store rejection or a false validate result propagates
     * at once. On success the matched certificate is returned.
     */
    private static Certificate verifySignature(RandomAccessFileOrArray originalPDF, AcroFields acroFields, String signatureName)
            throws CertificateStoreException, PdfAlgorithmValidException, PdfAlgorithmParseException {

        Certificate targetCertificate = null;
        for (IPdfAlgorithmFactory pdfAlgorithmFactory : pdfAlgorithmFactories) {
            IPdfAlgorithm pdfAlgorithm = pdfAlgorithmFactory.produce(originalPDF, acroFields, signatureName);
            Certificate certificate = null;
            try {
                certificate = pdfAlgorithm.parse();
                LOG.info(String.format("签章:[%s],算法[%s]匹配成功", signatureName, pdfAlgorithm.getValidateName()));
            } catch (PdfAlgorithmParseException e) {
                continue;
            }
            //可能不需要验证证书。
            if (ConfigTool.checkCert()) {
                // With certificate checking enabled, a rejected certificate throws
                // CertificateStoreException, which validate2 turns into an NSP result.
                CertificateStoreFactory.getInstance().verify(certificate);
            }

            Boolean validateResult = pdfAlgorithm.validate();
            targetCertificate = certificate;
            //这种情况下肯定是验签失败了。算法对了，解析位数也对了。
            if (!validateResult) {
                throw new PdfAlgorithmValidException("签名值验证不通过");
            }

            // Stops at the first algorithm that parsed and verified.
            break;
        }
        //没有任何算法匹配成功。
        if (targetCertificate == null) {
            // Null here means no parse succeeded, or the matching parse returned no certificate.
            LOG.warn(String.format("签章:[%s],没有算法匹配成功", signatureName));
            throw new PdfAlgorithmParseException("算法不支持。");
        }

        //如果验签通过，返回证书信息。
        return targetCertificate;

    }



    /**
     * Null input throws instead of producing a result object, and any exception escaping validate2
     * is wrapped in VerifyRuntimeException.
     */
    public static VerifyListSignResultVO verifyPdfSignList(byte[] fileData)  {
        if (fileData == null) {
            throw new VerifyRuntimeException("参数错误：fileData为空。");
        }

        try {
            return validate2(fileData);
        } catch (Exception e) {
            throw new VerifyRuntimeException("验签不支持。", e);
        }
    }


    /**
     * Collapses the per-signature list into a single result via VerifyResultVO.from.
     */
    public static VerifyResultVO verifyPdf(byte[] fileData)  {
        VerifyListSignResultVO listSignResult = verifyPdfSignList(fileData);
        return VerifyResultVO.from(listSignResult);
    }


}
