/*
 * Exercises BizSignatureService2 through verify(data, type, params) for zip archives and bad
 * arguments, and also checks PluginLoader's certificate-store setup and HNVoucherUtil's parsing of
 * voucher XML. Signed inputs come from TestKit: PDFs are signed under a field name by a callback
 * over the covered bytes, and OFDs are sealed with a version 4 seal for a party. Each result is
 * read as a YesnoEnum outcome, a message and an ordered list of SignInfoVO. The plugin test
 * changes process-wide state and switches the certificate check back off in a finally block, so
 * later tests run without it.
 */
package com.syrotro.abc.mapp.ygca.ext;

import static com.syrotro.abc.mapp.ygca.TestKit.ALICE;
import static com.syrotro.abc.mapp.ygca.TestKit.BOB;
import static com.syrotro.abc.mapp.ygca.TestKit.gmt;
import static com.syrotro.abc.mapp.ygca.TestKit.pdf;
import static com.syrotro.abc.mapp.ygca.TestKit.signPdf;
import static com.syrotro.abc.mapp.ygca.TestKit.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrotro.abc.mapp.ygca.TestKit;
import com.syrotro.abc.mapp.ygca.exception.VerifyRuntimeException;
import com.syrotro.abc.mapp.ygca.ext.utils.HNVoucherUtil;
import com.syrotro.abc.mapp.ygca.ext.utils.PluginLoader;
import com.syrotro.abc.mapp.ygca.gwcw.common.config.ConfigTool;
import com.syrotro.abc.mapp.ygca.gwcw.common.types.YesnoEnum;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.SignInfoVO;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.VerifyResultVO;
import com.syrotro.abc.mapp.ygca.gwcw.validator.certstore.CertificateStoreException;
import com.syrotro.abc.mapp.ygca.gwcw.validator.certstore.CertificateStoreFactory;

import java.io.File;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceTest {
    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own service.
     */
    private final BizSignatureService2 service = new BizSignatureService2();

    @Test
    void zipVerifiesEachPdfAndOfd() throws Exception {
        // The callback receives the bytes the PDF signature covers and returns ALICE's GMT signed
        // data over them.
        byte[] signedPdf = signPdf(pdf(), "sig1", data -> gmt(ALICE, data));
        byte[] sealedOfd = TestKit.sealOfd(TestKit.ofd(), TestKit.v4(BOB));
        // Exactly two sign infos are expected, so the upper-case extension inside a folder must
        // still count and the text entry must be skipped.
        VerifyResultVO result = service.verify(zip("a.pdf", signedPdf, "dir/b.OFD", sealedOfd, "readme.txt", new byte[1]), "zip", null);
        assertEquals(YesnoEnum.YES, result.getSuccessed());
        assertEquals(2, result.getSignInfos().size());
        // Serials are compared as BigInteger.toString(16), lower-case hex with no leading zeros.
        // Index 1 is BOB's OFD because it follows a.pdf in the archive.
        assertEquals(BOB.cert.getSerialNumber().toString(16), result.getSignInfos().get(1).getCertInfo().getSerialNumber());
        // Signing the fixed bytes "other" instead of the covered data gives a signature value that
        // does not match the PDF content.
        byte[] badPdf = signPdf(pdf(), "sig1", data -> gmt(ALICE, "other".getBytes()));
        // One failing entry turns the whole archive to NO. The PDF's signature-value message is
        // reported even though the OFD entry comes first.
        result = service.verify(zip("a.ofd", sealedOfd, "b.pdf", badPdf), "zip", null);
        assertEquals(YesnoEnum.NO, result.getSuccessed());
        assertEquals("签名值验证不通过", result.getFailMessage());
        // An archive with no PDF or OFD entry gives NSP, not NO and not an exception.
        assertEquals(YesnoEnum.NSP, service.verify(zip("readme.txt", new byte[1]), "zip", null).getSuccessed());
    }

    @Test
    void badCalls() throws Exception {
        // Null data and an unknown type throw VerifyRuntimeException with fixed messages, and a
        // null type throws as well.
        assertEquals("参数错误：fileData为空。", assertThrows(VerifyRuntimeException.class, () -> service.verify(null, "pdf", null)).getMessage());
        assertEquals("不支持的文件类型", assertThrows(VerifyRuntimeException.class, () -> service.verify(new byte[1], "doc", null)).getMessage());
        assertThrows(VerifyRuntimeException.class, () -> service.verify(new byte[1], null, null));
        // The type is matched regardless of case: "PDF" reaches the PDF path, and an unsigned PDF
        // gives NSP.
        assertEquals(YesnoEnum.NSP, service.verify(pdf(), "PDF", null).getSuccessed());
    }

    @Test
    void loadPluginCopiesLibAndLoadsJarCerts() throws Exception {
        // Each refused certificate differs from ALICE's in one point: BOB's comes from another
        // party, the third is built with -1 as its last argument, and the fourth with OTHER_CA as
        // its third.
        X509Certificate byJarCa = ALICE.cert;
        X509Certificate byOtherCa = BOB.cert;
        X509Certificate expired = new TestKit.Party("CN=Expired", TestKit.CA, TestKit.CA, -1).cert;
        X509Certificate forged = new TestKit.Party("CN=Forged", TestKit.CA, TestKit.OTHER_CA, 365).cert;
        File libDir = new File("target/plugin-test/lib");
        // Deleting the library first makes the isFile check prove that this loadPlugin call copied
        // it.
        new File(libDir, "libautoseal.so").delete();
        // The true argument turns the certificate check on, as checkCert confirms below.
        PluginLoader.loadPlugin(libDir.getPath(), true);
        try {
            assertTrue(new File(libDir, "libautoseal.so").isFile());
            assertTrue(ConfigTool.checkCert());
            // verify returns normally for accepted certificates, including the CA's own, and
            // throws CertificateStoreException for refused ones.
            CertificateStoreFactory.getInstance().verify(byJarCa);
            CertificateStoreFactory.getInstance().verify(TestKit.CA.cert);
            for (X509Certificate refused : new X509Certificate[]{byOtherCa, expired, forged}) {
                assertThrows(CertificateStoreException.class, () -> CertificateStoreFactory.getInstance().verify(refused));
            }
        } finally {
            // The one-argument overload sets the check property to "0", as asserted after the
            // block, so later tests do not run with the check on.
            PluginLoader.loadPlugin(libDir.getPath());
        }
        assertEquals("0", System.getProperty(ConfigTool.CHECK_CERT_KEY));
    }

    @Test
    void voucherXmlGivesTwoSignInfos() throws Exception {
        // The three placeholders set the day, the serial suffix and the issuer suffix, so the two
        // signature elements differ; the second gives S2 and CN=CA2.
        String sig = "<Signature><SignatureValue>v</SignatureValue><SignatureTime>2024-05-0%d 12:30:00</SignatureTime>"
                + "<KeyInfo><SerialNumber>S%d</SerialNumber><X509IssuerName>CN=CA%d</X509IssuerName></KeyInfo></Signature>";
        List<SignInfoVO> infos = HNVoucherUtil.parseSignInfoVOs("<EInvoice><EInvoiceSignature>"
                + String.format(sig, 1, 1, 1) + String.format(sig, 2, 2, 2) + "</EInvoiceSignature></EInvoice>");
        assertEquals(2, infos.size());
        // The sign time must keep second precision. Formatting it back in the default time zone
        // must reproduce the XML text.
        assertEquals("2024-05-02 12:30:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(infos.get(1).getSignTime()));
        assertEquals("S2", infos.get(1).getCertInfo().getSerialNumber());
        assertEquals("CN=CA2", infos.get(1).getCertInfo().getIssuer());
        // Null and empty input give null, not an empty list.
        assertNull(HNVoucherUtil.parseSignInfoVOs(null));
        assertNull(HNVoucherUtil.parseSignInfoVOs(""));
    }
}
