/*
 * Verifies OFD files end to end through BizSignatureService2 with type "ofd" or "ofd2". Also tests
 * the pieces that path uses: the zdc seal validator, the certificate check and the temporary-file
 * helper. A file sealed once by ALICE with a version 4 seal, and a tampered copy of it, are built
 * once before all tests and shared. assertSigner checks the reported signer details of each seal.
 * Tests that change process-wide state (the BC security provider or the certificate check) restore
 * it in finally blocks.
 */
package com.syrotro.abc.mapp.ygca.ext.ofd;

import static com.syrotro.abc.mapp.ygca.TestKit.ALICE;
import static com.syrotro.abc.mapp.ygca.TestKit.BOB;
import static com.syrotro.abc.mapp.ygca.TestKit.ofd;
import static com.syrotro.abc.mapp.ygca.TestKit.sealOfd;
import static com.syrotro.abc.mapp.ygca.TestKit.v4;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrotro.abc.mapp.ygca.TestKit;
import com.syrotro.abc.mapp.ygca.exception.VerifyRuntimeException;
import com.syrotro.abc.mapp.ygca.ext.BizSignatureService2;
import com.syrotro.abc.mapp.ygca.ext.ofd.zhongdiancai.OfdSealZdcValidator;
import com.syrotro.abc.mapp.ygca.ext.utils.OFDFileUtils;
import com.syrotro.abc.mapp.ygca.ext.utils.PluginLoader;
import com.syrotro.abc.mapp.ygca.gwcw.common.types.YesnoEnum;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.SignInfoVO;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.VerifyResultVO;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.Collections;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ofdrw.core.signatures.SigType;
import org.ofdrw.sign.verify.exceptions.InvalidSignedValueException;

class OfdVerifyTest {
    private static byte[] sealed;
    private static byte[] tampered;

    @BeforeAll
    static void seal() throws Exception {
        sealed = sealOfd(ofd(), v4(ALICE));
        tampered = TestKit.tamper(sealed);
    }

    private static VerifyResultVO verify(byte[] ofd, String type, Map<String, String> params) {
        return new BizSignatureService2().verify(ofd, type, params);
    }

    private static void assertSigner(SignInfoVO info, TestKit.Party signer, String version) {
        // Subject and issuer use the RFC 2253 form from getName(), and the serial is lower-case
        // hex, so the service must report them in those forms.
        assertEquals(signer.cert.getSubjectX500Principal().getName(), info.getCertInfo().getSubject());
        assertEquals(signer.cert.getIssuerX500Principal().getName(), info.getCertInfo().getIssuer());
        assertEquals(signer.cert.getSerialNumber().toString(16), info.getCertInfo().getSerialNumber());
        assertNotNull(info.getSignTime());
        // The version is compared as text, "4" or "2" in these tests.
        assertEquals(version, info.getSignVersion());
    }

    @Test
    void v4SealsPassWithTheirSignInfos() throws Exception {
        VerifyResultVO result = verify(sealed, "ofd", null);
        assertEquals(YesnoEnum.YES, result.getSuccessed());
        // Even on success the message field carries a text, the pass message.
        assertEquals("文件验签通过", result.getFailMessage());
        assertSigner(result.getSignInfos().get(0), ALICE, "4");
        // Sealing the sealed file again with BOB gives two seals, and the sign infos must follow
        // seal order, ALICE first.
        result = verify(sealOfd(sealed, v4(BOB)), "ofd", null);
        assertEquals(YesnoEnum.YES, result.getSuccessed());
        assertSigner(result.getSignInfos().get(0), ALICE, "4");
        assertSigner(result.getSignInfos().get(1), BOB, "4");
    }

    @Test
    void signVersion2GoesThroughTheV1Validator() throws Exception {
        // The seal built by v1Version2 must be reported with sign version "2".
        byte[] v1 = sealOfd(ofd(), TestKit.v1Version2(ALICE));
        // A fresh host process that has verified no PDF has no "BC" provider.
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        // result is declared before try so that finally re-adds the provider even if verify
        // throws, and before any assertion runs.
        VerifyResultVO result;
        try {
            result = verify(v1, "ofd", null);
        } finally {
            // addProvider appends BC at the lowest priority, so it is still there for the tests
            // that follow.
            Security.addProvider(new BouncyCastleProvider());
        }
        assertEquals(YesnoEnum.YES, result.getSuccessed());
        assertSigner(result.getSignInfos().get(0), ALICE, "2");
        // Tampering the version 2 file must give NO, so this path checks the content too.
        assertEquals(YesnoEnum.NO, verify(TestKit.tamper(v1), "ofd", null).getSuccessed());
    }

    @Test
    void localIssuedUsesTheDefaultValidator() {
        // With issued=local, the same pass and fail outcomes are expected as without params.
        Map<String, String> params = Collections.singletonMap("issued", "local");
        assertEquals(YesnoEnum.YES, verify(sealed, "ofd", params).getSuccessed());
        assertEquals(YesnoEnum.NO, verify(tampered, "ofd", params).getSuccessed());
    }

    @Test
    void tamperedUnsignedAndNonOfd() throws Exception {
        VerifyResultVO result = verify(tampered, "ofd", null);
        assertEquals(YesnoEnum.NO, result.getSuccessed());
        // Only the end of the message is fixed. The full message is passed as the failure text so
        // a failure shows what came back.
        assertTrue(result.getFailMessage().endsWith("文件被篡改"), result.getFailMessage());
        result = verify(ofd(), "ofd", null);
        // An OFD with no seal gives NSP with the not-signed message, as an unsigned PDF does.
        assertEquals(YesnoEnum.NSP, result.getSuccessed());
        assertEquals("文件未进行电子签名", result.getFailMessage());
        // Bytes that are not an OFD throw, unlike the PDF path, which answers such input with NSP.
        assertThrows(VerifyRuntimeException.class, () -> verify("not an ofd".getBytes(), "ofd", null));
    }

    @Test
    void ofd2RunsTheZdcScheme() {
        assertEquals(YesnoEnum.YES, verify(sealed, "ofd2", null).getSuccessed());
        assertEquals(YesnoEnum.NO, verify(tampered, "ofd2", null).getSuccessed());
    }

    @Test
    void certCheckTrustsOnlyTheJarCa() throws Exception {
        byte[] byOtherCa = sealOfd(ofd(), v4(BOB));
        PluginLoader.enableCheckCert(true);
        try {
            // With the check on, BOB's seal gives NO here, while PdfVerifyTest expects NSP for a
            // PDF signed by BOB.
            assertEquals(YesnoEnum.NO, verify(byOtherCa, "ofd", null).getSuccessed());
            assertEquals(YesnoEnum.YES, verify(sealed, "ofd", null).getSuccessed());
        } finally {
            // Switched off in finally so other tests in the same process run with the check off.
            PluginLoader.enableCheckCert(false);
        }
    }

    @Test
    void zdcValidatorChecksTheWholeFile() throws Exception {
        // Type, algorithm and the empty byte arrays are the same in both calls and only the file
        // given to the constructor differs, so the outcome must come from that file.
        new OfdSealZdcValidator(sealed).validate(SigType.Seal, null, new byte[0], new byte[0]);
        assertThrows(InvalidSignedValueException.class,
                () -> new OfdSealZdcValidator(tampered).validate(SigType.Seal, null, new byte[0], new byte[0]));
    }

    @Test
    void tempFileIsDeletedAfterADelay() throws Exception {
        File file = OFDFileUtils.writeFile(sealed);
        // Canonical files are compared so that two different paths to the same temp directory
        // still count as equal.
        assertEquals(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile(), file.getParentFile().getCanonicalFile());
        assertTrue(file.getName().endsWith(".ofd"));
        assertEquals(sealed.length, Files.size(file.toPath()));
        // The loop lets deletion finish after deleteFile returns, polling up to 100 times at 100
        // ms, about 10 seconds, before the final check.
        OFDFileUtils.deleteFile(file);
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(file.exists());
    }
}
