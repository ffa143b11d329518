/*
 * Verifies PDF signatures through BizSignatureService2 with type "pdf", and calls PdfValidator and
 * PdfGmAlgorithm directly. Each signed input comes from TestKit.signPdf, whose callback turns the
 * covered bytes into one signature encoding: raw GMT signed data, its Base64 text, an SES
 * signature or PKCS#7. assertPasses requires YES, the pass message and one sign info per expected
 * signer, in the given order. The certificate-check test switches a process-wide setting on and
 * turns it off again in finally.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf;

import static com.syrotro.abc.mapp.ygca.TestKit.ALICE;
import static com.syrotro.abc.mapp.ygca.TestKit.BOB;
import static com.syrotro.abc.mapp.ygca.TestKit.gmt;
import static com.syrotro.abc.mapp.ygca.TestKit.pdf;
import static com.syrotro.abc.mapp.ygca.TestKit.signPdf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.syrotro.abc.mapp.ygca.TestKit;
import com.syrotro.abc.mapp.ygca.ext.BizSignatureService2;
import com.syrotro.abc.mapp.ygca.ext.utils.PluginLoader;
import com.syrotro.abc.mapp.ygca.gwcw.common.types.YesnoEnum;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.SignInfoVO;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.VerifyListSignResultVO;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.VerifyResultVO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class PdfVerifyTest {

    private static VerifyResultVO verify(byte[] pdf) {
        return new BizSignatureService2().verify(pdf, "pdf", null);
    }

    private static void assertPasses(byte[] pdf, TestKit.Party... signers) {
        VerifyResultVO result = verify(pdf);
        assertEquals(YesnoEnum.YES, result.getSuccessed());
        assertEquals("文件验签通过", result.getFailMessage());
        // Both count and order are checked, so an extra sign info or a reordered list fails.
        assertEquals(signers.length, result.getSignInfos().size());
        for (int i = 0; i < signers.length; i++) {
            SignInfoVO info = result.getSignInfos().get(i);
            // Subject and issuer are compared in the RFC 2253 form from getName(), and the serial
            // as lower-case hex.
            assertEquals(signers[i].cert.getSubjectX500Principal().getName(), info.getCertInfo().getSubject());
            assertEquals(signers[i].cert.getIssuerX500Principal().getName(), info.getCertInfo().getIssuer());
            assertEquals(signers[i].cert.getSerialNumber().toString(16), info.getCertInfo().getSerialNumber());
        }
    }

    @Test
    void cztSignedDataPasses() throws Exception {
        assertPasses(signPdf(pdf(), "sig1", data -> gmt(ALICE, data)), ALICE);
    }

    @Test
    void fssBase64SignedDataPasses() throws Exception {
        // The same signed data, Base64-encoded before it goes into the PDF, must also pass.
        assertPasses(signPdf(pdf(), "sig1", data -> Base64.getEncoder().encode(gmt(ALICE, data))), ALICE);
    }

    @Test
    void sxxhSesSignaturePasses() throws Exception {
        assertPasses(signPdf(pdf(), "sig1", data -> TestKit.sesSignature(ALICE, data)), ALICE);
    }

    @Test
    void gbPkcs7Passes() throws Exception {
        assertPasses(signPdf(pdf(), "sig1", data -> TestKit.pkcs7(ALICE, data)), ALICE);
    }

    @Test
    void twoSignersPassInNameOrder() throws Exception {
        // BOB signs first under b-sig, then ALICE under a-sig. The expected order ALICE, BOB shows
        // that sign infos follow field-name order, not signing order.
        byte[] once = signPdf(pdf(), "b-sig", data -> gmt(BOB, data));
        assertPasses(signPdf(once, "a-sig", data -> TestKit.pkcs7(ALICE, data)), ALICE, BOB);
    }

    @Test
    void mismatchUnsignedAndNonPdf() throws Exception {
        // Signed data over bytes other than the covered ones fails with the signature-value
        // message.
        VerifyResultVO result = verify(signPdf(pdf(), "sig1", data -> gmt(ALICE, "other".getBytes())));
        assertEquals(YesnoEnum.NO, result.getSuccessed());
        assertEquals("签名值验证不通过", result.getFailMessage());
        result = verify(pdf());
        assertEquals(YesnoEnum.NSP, result.getSuccessed());
        assertEquals("文件未进行电子签名", result.getFailMessage());
        // Bytes that are not a PDF give NSP with an unsupported-PDF message instead of an
        // exception.
        result = verify("not a pdf".getBytes());
        assertEquals(YesnoEnum.NSP, result.getSuccessed());
        assertEquals("pdf验签不支持", result.getFailMessage());
    }

    @Test
    void voucherWithoutSignature() throws Exception {
        // The voucher PDF built with a non-empty argument passes with two sign infos, and the
        // second has serial "02".
        VerifyResultVO result = verify(TestKit.voucherPdf("MEYCIQ"));
        assertEquals(YesnoEnum.YES, result.getSuccessed());
        assertEquals(2, result.getSignInfos().size());
        assertEquals("02", result.getSignInfos().get(1).getCertInfo().getSerialNumber());
        // With the empty argument, the outcome is NO with the general fail message.
        result = verify(TestKit.voucherPdf(""));
        assertEquals(YesnoEnum.NO, result.getSuccessed());
        assertEquals("文件验签不通过", result.getFailMessage());
    }

    @Test
    void validateFileAndStream() throws Exception {
        // A missing file gives NSP and a message instead of an exception.
        VerifyListSignResultVO missing = PdfValidator.validate(new File("target/missing.pdf"));
        assertEquals(YesnoEnum.NSP, missing.getSuccessed());
        assertEquals("pdf文件不存在", missing.getFailMessage());
        byte[] signed = signPdf(pdf(), "sig1", data -> gmt(ALICE, data));
        // fastjson serializes through getters, so equal JSON means the byte-array and stream entry
        // points give the same visible result.
        assertEquals(JSON.toJSONString(PdfValidator.validate2(signed)),
                JSON.toJSONString(PdfValidator.validate(new ByteArrayInputStream(signed))));
    }

    @Test
    void verifyGmtReturnsSignerOrRejectsOtherData() throws Exception {
        byte[] data = "origin".getBytes();
        // verifyGMT returns the signer's certificate when the signed data matches the given
        // content.
        assertEquals(ALICE.cert, PdfGmAlgorithm.verifyGMT(gmt(ALICE, data), data));
        // Other content raises PdfValidException with the same message the service reports for a
        // signature mismatch.
        PdfValidException e = assertThrows(PdfValidException.class, () -> PdfGmAlgorithm.verifyGMT(gmt(ALICE, data), "x".getBytes()));
        assertEquals("签名值验证不通过", e.getMessage());
    }

    @Test
    void certCheckTrustsOnlyTheJarCa() throws Exception {
        byte[] byOtherCa = signPdf(pdf(), "sig1", data -> gmt(BOB, data));
        byte[] byJarCa = signPdf(pdf(), "sig1", data -> gmt(ALICE, data));
        PluginLoader.enableCheckCert(true);
        try {
            // With the check on, BOB's signature gives NSP for a PDF, while OfdVerifyTest expects
            // NO for the same case. ALICE's signature still passes.
            assertEquals(YesnoEnum.NSP, verify(byOtherCa).getSuccessed());
            assertPasses(byJarCa, ALICE);
        } finally {
            PluginLoader.enableCheckCert(false);
        }
    }
}
