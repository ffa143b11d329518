/*
 * Builds test data in memory. This covers SM2 parties with X.509 certificates, a plain PDF and one
 * with an attachment, PDF signatures through iText with caller-built /Contents, GM/T and PKCS#7
 * signature blobs, GB/T 38540 and GM/T 0031 seals, sealed and altered OFDs, and zip archives.
 * Loading the class registers Bouncy Castle, creates the four parties and writes the CA
 * certificate under the test class-path root, at the last name in PluginLoader.JarCertFiles. The
 * helpers chain: make a document, sign or seal it, optionally alter it, then pack results into a
 * zip.
 */
package com.syrotro.abc.mapp.ygca;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfFileSpecification;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.syrotro.abc.mapp.ygca.ext.utils.PluginLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jcajce.provider.digest.SM3;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.ofdrw.core.signatures.SigType;
import org.ofdrw.gm.ses.v1.SES_ESPictrueInfo;
import org.ofdrw.gm.ses.v1.SES_Header;
import org.ofdrw.gm.ses.v1.SES_SignInfo;
import org.ofdrw.gm.ses.v4.CertInfoList;
import org.ofdrw.gm.ses.v4.SES_CertList;
import org.ofdrw.gm.ses.v4.SES_ESPropertyInfo;
import org.ofdrw.gm.ses.v4.SES_SealInfo;
import org.ofdrw.gm.ses.v4.SES_Signature;
import org.ofdrw.gm.ses.v4.SESeal;
import org.ofdrw.gm.ses.v4.TBS_Sign;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.sign.ExtendSignatureContainer;
import org.ofdrw.sign.OFDSigner;
import org.ofdrw.sign.SignMode;
import org.ofdrw.sign.signContainer.SESV4Container;

/**
 * 测试用的 SM2 密钥与证书、签名 PDF、签章 OFD 和压缩包
 */
public final class TestKit {
    static {
        // Must run before the Party constants, because key generation asks for the "BC" provider
        // by name and static initializers run in text order.
        Security.addProvider(new BouncyCastleProvider());
    }

    /** 受信任 CA：证书放在 PluginLoader.JarCertFiles 的一个路径上 */
    public static final Party CA = new Party("CN=Test Root CA", null);
    /**
     * Self-signed like CA, but it is not written to the class path here.
     */
    public static final Party OTHER_CA = new Party("CN=Other CA", null);
    /**
     * Issued and signed by CA, so its certificate chains one level to the written CA certificate.
     */
    public static final Party ALICE = new Party("CN=Alice,O=Test", CA);
    /**
     * Issued and signed by OTHER_CA, so its issuer is not CA.
     */
    public static final Party BOB = new Party("CN=Bob,O=Test", OTHER_CA);

    static {
        // Runs after the Party fields because it reads CA.cert; placed above them, it would see
        // null.
        try {
            // Requires the class-path root to be a directory on the default file system; any
            // failure becomes IllegalStateException and fails class initialization.
            Path root = Paths.get(TestKit.class.getResource("/").toURI());
            // Uses the last entry of JarCertFiles, resolved against the root, and creates any
            // missing parent directories.
            Path caFile = root.resolve(PluginLoader.JarCertFiles[PluginLoader.JarCertFiles.length - 1]);
            Files.createDirectories(caFile.getParent());
            // Writes the DER form and overwrites the file each time the class loads.
            Files.write(caFile, CA.cert.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 签名者：SM2 密钥对与由 issuer 签发（为空则自签）的证书 */
    public static final class Party {
        public final KeyPair keys;
        public final X509Certificate cert;

        /**
         * The issuer also signs and the certificate lasts 365 days; a null issuer gives a
         * self-signed certificate.
         */
        Party(String dn, Party issuer) {
            this(dn, issuer, issuer, 365);
        }

        /** 证书颁发者名取自 issuer，由 signer 的私钥签发（为空则自签），days 天后到期 */
        public Party(String dn, Party issuer, Party signer, int days) {
            try {
                // SM2 keys are EC keys on the sm2p256v1 curve from Bouncy Castle.
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
                g.initialize(new ECGenParameterSpec("sm2p256v1"));
                keys = g.generateKeyPair();
                // With no issuer the certificate names itself; otherwise the issuer DN is rebuilt
                // from the RFC 2253 text of the issuer certificate's subject.
                X500Name issuerName = new X500Name(issuer == null ? dn : issuer.cert.getSubjectX500Principal().getName());
                long now = System.currentTimeMillis();
                // The serial is current millis plus the DN hash, taken as absolute; for example,
                // now 1000 and hash -5 give 995. Validity starts two days back and ends days days
                // ahead, so days = -1 ends one day ago and checkValidity rejects it. Passing
                // different issuer and signer gives a certificate that names one party but is
                // signed by another.
                cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(new JcaX509v3CertificateBuilder(
                        issuerName, BigInteger.valueOf(now + dn.hashCode()).abs(), new Date(now - 86400000L * 2),
                        new Date(now + 86400000L * days), new X500Name(dn), keys.getPublic())
                        .build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC")
                                .build((signer == null ? keys : signer.keys).getPrivate())));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Output is the DER signature from Bouncy Castle; gmt re-parses it as ASN.1.
         */
        public byte[] sign(byte[] data) throws GeneralSecurityException {
            Signature sg = Signature.getInstance("SM3withSM2", "BC");
            sg.initSign(keys.getPrivate());
            sg.update(data);
            return sg.sign();
        }
    }

    /** 由签名原文（ByteRange 数据）生成 /Contents */
    public interface Contents {
        /**
         * Receives the bytes covered by the ByteRange, meaning the whole PDF except the /Contents
         * gap; the result must fit the space that signPdf reserves.
         */
        byte[] make(byte[] data) throws Exception;
    }

    /**
     * The document must be closed before toByteArray, so the writer has flushed everything.
     */
    public static byte[] pdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, out);
        doc.open();
        doc.add(new Paragraph("test"));
        doc.close();
        return out.toByteArray();
    }

    /** 内嵌凭证 XML 的 PDF，第二个签名值为 secondValue */
    public static byte[] voucherPdf(String secondValue) throws Exception {
        // The template has three holes: signature value, day digit and serial digit. The first
        // signature uses a fixed value; the second uses secondValue.
        String sig = "<Signature><SignatureValue>%s</SignatureValue><SignatureTime>2024-01-0%d 10:00:00</SignatureTime>"
                + "<KeyInfo><SerialNumber>0%d</SerialNumber><X509IssuerName>CN=Voucher CA</X509IssuerName></KeyInfo></Signature>";
        // The two signatures differ in day and serial, giving serials "01" and "02".
        String xml = "<EInvoice><EInvoiceSignature>" + String.format(sig, "MEUCIQ", 1, 1)
                + String.format(sig, secondValue, 2, 2) + "</EInvoiceSignature></EInvoice>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, out);
        doc.open();
        doc.add(new Paragraph("voucher"));
        // Added before close so the embedded XML is written into the output.
        writer.addFileAttachment(PdfFileSpecification.fileEmbedded(writer, null, "voucher.xml", xml.getBytes(StandardCharsets.UTF_8)));
        doc.close();
        return out.toByteArray();
    }

    /** 以 iText 追加一个名为 name 的签名 */
    public static byte[] signPdf(byte[] pdf, String name, Contents contents) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Append mode (true) keeps earlier revisions and signatures, so calling signPdf again adds
        // a second signature; '\0' keeps the original PDF version.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), out, '\0', null, true);
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        // A zero-size rectangle on page 1 gives an invisible field with the given name.
        appearance.setVisibleSignature(new Rectangle(0, 0, 0, 0), 1, name);
        // 8192 is the space reserved for /Contents; if make returns more, iText fails with not
        // enough space.
        MakeSignature.signExternalContainer(appearance, new ExternalSignatureContainer() {
            @Override
            public byte[] sign(InputStream data) throws GeneralSecurityException {
                try {
                    // sign may throw only GeneralSecurityException, so every failure from make is
                    // rewrapped as one.
                    return contents.make(IOUtils.toByteArray(data));
                } catch (Exception e) {
                    throw new GeneralSecurityException(e);
                }
            }

            @Override
            public void modifySigningDictionary(PdfDictionary dic) {
                // Marks the field as adbe.pkcs7.detached whatever the container holds, so gmt
                // output can be tested under the same SubFilter.
                dic.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
                dic.put(PdfName.SUBFILTER, PdfName.ADBE_PKCS7_DETACHED);
            }
        }, 8192);
        return out.toByteArray();
    }

    /** GM/T 签名数据：签名值是对 SM3(原文) || SM3(serverInfo) 的 SM3withSM2 签名 */
    public static byte[] gmt(Party p, byte[] data) throws Exception {
        // serverInfo is hashed as its DER encoding, the same bytes that are placed in the
        // structure later.
        ASN1Primitive serverInfo = new DERSequence(new DERUTF8String("test server"));
        MessageDigest sm3 = MessageDigest.getInstance("SM3", "BC");
        byte[] m1 = sm3.digest(data);
        byte[] m2 = sm3.digest(serverInfo.getEncoded());
        // msg is the 32-byte SM3 of data followed by the 32-byte SM3 of serverInfo, 64 bytes in
        // all; SM3 digests are always 32 bytes, so the fixed offsets hold.
        byte[] msg = new byte[64];
        System.arraycopy(m1, 0, msg, 0, 32);
        System.arraycopy(m2, 0, msg, 32, 32);
        ASN1EncodableVector content = new ASN1EncodableVector();
        // Fields in order: version 1, the certificate, two algorithm OIDs, serverInfo, and the
        // signature parsed from DER so that it nests as a structure, not an octet string.
        content.add(new ASN1Integer(1));
        content.add(new DERTaggedObject(false, 0, new DERSequence(ASN1Primitive.fromByteArray(p.cert.getEncoded()))));
        content.add(new DERSequence(new ASN1ObjectIdentifier("1.2.156.10197.1.401")));
        content.add(new DERSequence(new ASN1ObjectIdentifier("1.2.156.10197.1.301.1")));
        content.add(serverInfo);
        content.add(ASN1Primitive.fromByteArray(p.sign(msg)));
        // Outer form: a content-type OID, then the body under explicit tag 0.
        return new DERSequence(new ASN1EncodableVector() {{
            add(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"));
            add(new DERTaggedObject(true, 0, new DERSequence(content)));
        }}).getEncoded();
    }

    /** PKCS#7 detached，SM3 with SM2 */
    public static byte[] pkcs7(Party p, byte[] data) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(p.keys.getPrivate()), p.cert));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(p.cert)));
        // false makes the data detached, so it is hashed but not embedded; this matches the
        // SubFilter that signPdf sets.
        return generator.generate(new CMSProcessableByteArray(data), false).getEncoded();
    }

    /** GB/T 38540 电子印章 */
    public static SESeal seal(Party p) throws Exception {
        ASN1GeneralizedTime now = new ASN1GeneralizedTime(new Date(), Locale.CHINA);
        // The header is V4 and the id comes from the certificate serial. It has type 1, a
        // certificate list holding this party's certificate, and a one-byte PNG-typed picture of
        // 40 by 40. All three time fields get the same instant.
        SES_SealInfo info = new SES_SealInfo()
                .setHeader(new SES_Header(SES_Header.V4, SES_Header.ID))
                .setEsID("seal-" + p.cert.getSerialNumber())
                .setProperty(new SES_ESPropertyInfo(new ASN1Integer(1), new DERUTF8String("测试章"), SES_ESPropertyInfo.CertListType,
                        new SES_CertList(new CertInfoList().add(new DEROctetString(p.cert.getEncoded()))), now, now, now))
                .setPicture(new SES_ESPictrueInfo().setType("PNG").setData(new byte[]{1}).setWidth(40).setHeight(40));
        // The same party signs the DER of the seal info, so one key pair makes the seal and signs
        // with it.
        return new SESeal().seteSealInfo(info).setCert(p.cert).setSignAlgID(GMObjectIdentifiers.sm2sign_with_sm3)
                .setSignedValue(p.sign(info.getEncoded("DER")));
    }

    /** GB/T 38540 电子签章数据，原文为 data */
    public static byte[] sesSignature(Party p, byte[] data) throws Exception {
        // TBS_Sign holds version 4, the seal, the current time, the SM3 of data and a fixed
        // property path; the signature covers the DER of TBS_Sign.
        TBS_Sign toSign = new TBS_Sign().setVersion(SES_Header.V4).setEseal(seal(p))
                .setTimeInfo(new ASN1GeneralizedTime(new Date(), Locale.CHINA))
                .setDataHash(new SM3.Digest().digest(data)).setPropertyInfo("/Doc_0/Signs/Sign_0/Signature.xml");
        // The certificate sits beside TBS_Sign, which is where getSinInfoBySealData and checkCert
        // read it for v4.
        return new SES_Signature().setToSign(toSign).setCert(p.cert).setSignatureAlgID(GMObjectIdentifiers.sm2sign_with_sm3)
                .setSignature(p.sign(toSign.getEncoded("DER"))).getEncoded("DER");
    }

    /** 一页的 OFD */
    public static byte[] ofd() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing OFDDoc writes the package to out, so the bytes are taken after the try block.
        try (OFDDoc doc = new OFDDoc(out)) {
            doc.add(new org.ofdrw.layout.element.Div(20d, 10d).setBackgroundColor(255, 0, 0));
        }
        return out.toByteArray();
    }

    public static ExtendSignatureContainer v4(Party p) throws Exception {
        // The library's v4 container signs with the party's key, seal and certificate.
        return new SESV4Container(p.keys.getPrivate(), seal(p), p.cert);
    }

    /** GM/T 0031 电子签章，TBS_Sign 版本为 2 */
    public static ExtendSignatureContainer v1Version2(Party p) throws Exception {
        ASN1UTCTime now = new ASN1UTCTime(new Date(), Locale.CHINA);
        // The v1 seal carries header version 2, and its property info uses UTC time.
        org.ofdrw.gm.ses.v1.SES_SealInfo info = new org.ofdrw.gm.ses.v1.SES_SealInfo()
                .setHeader(new SES_Header(new ASN1Integer(2), SES_Header.ID)).setEsID("seal-v1")
                .setProperty(new org.ofdrw.gm.ses.v1.SES_ESPropertyInfo(new ASN1Integer(1), new DERUTF8String("测试章"),
                        new DERSequence(new DEROctetString(p.cert.getEncoded())), now, now, now))
                .setPicture(new SES_ESPictrueInfo().setType("PNG").setData(new byte[]{1}).setWidth(40).setHeight(40));
        org.ofdrw.gm.ses.v1.SESeal seal = new org.ofdrw.gm.ses.v1.SESeal(info, new SES_SignInfo(new DEROctetString(p.cert.getEncoded()),
                GMObjectIdentifiers.sm2sign_with_sm3, new DERBitString(p.sign(info.getEncoded("DER")))));
        // Each call to sign hashes the stream with SM3 and returns a DER v1 SES_Signature that
        // reuses the seal built above.
        return new ExtendSignatureContainer() {
            public MessageDigest getDigestFnc() {
                return new SM3.Digest();
            }

            public ASN1ObjectIdentifier getSignAlgOID() {
                return GMObjectIdentifiers.sm2sign_with_sm3;
            }

            public byte[] sign(InputStream in, String propertyInfo) throws java.io.IOException, GeneralSecurityException {
                // The time is fixed text in DateUtil's pattern, held in a bit string. The
                // certificate sits inside TBS_Sign, where SESV1ValidateContainerExt and
                // getSinInfoBySealData read it.
                org.ofdrw.gm.ses.v1.TBS_Sign toSign = new org.ofdrw.gm.ses.v1.TBS_Sign().setVersion(new ASN1Integer(2)).setEseal(seal)
                        .setTimeInfo(new DERBitString("2024-03-01 08:30:00".getBytes(StandardCharsets.UTF_8)))
                        .setDataHash(new DERBitString(new SM3.Digest().digest(IOUtils.toByteArray(in))))
                        .setPropertyInfo(new DERIA5String(propertyInfo)).setCert(new DEROctetString(p.cert.getEncoded()))
                        .setSignatureAlgorithm(GMObjectIdentifiers.sm2sign_with_sm3);
                return new org.ofdrw.gm.ses.v1.SES_Signature(toSign, new DERBitString(p.sign(toSign.getEncoded("DER")))).getEncoded("DER");
            }

            public byte[] getSeal() throws java.io.IOException {
                return seal.getEncoded("DER");
            }

            // The seal type sends verification to validateSeal rather than to the GB/T 35275 path.
            public SigType getSignType() {
                return SigType.Seal;
            }
        };
    }

    /** 以 container 追加一个签章 */
    public static byte[] sealOfd(byte[] ofd, ExtendSignatureContainer container) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ContinueSign keeps existing signatures, so sealOfd can be chained to add several seals.
        try (OFDSigner signer = new OFDSigner(new OFDReader(new ByteArrayInputStream(ofd)), out)) {
            signer.setSignMode(SignMode.ContinueSign).setSignContainer(container).exeSign();
        }
        return out.toByteArray();
    }

    /** 签章后改动第一页的 Content.xml */
    public static byte[] tamper(byte[] ofd) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Rebuilds the archive entry by entry with new ZipEntry objects that copy only the names.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ofd)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = IOUtils.toByteArray(in);
                // Appending an XML comment changes the page's bytes, so its digest no longer
                // matches what the seal covers.
                if (e.getName().endsWith("Page_0/Content.xml")) {
                    data = (new String(data, StandardCharsets.UTF_8) + "<!-- 改动 -->").getBytes(StandardCharsets.UTF_8);
                }
                zip.putNextEntry(new ZipEntry(e.getName()));
                zip.write(data);
            }
        }
        return out.toByteArray();
    }

    /** 交替给出文件名和内容 */
    public static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Arguments alternate a String name and byte[] content. An odd count throws
            // ArrayIndexOutOfBoundsException at the last name, and wrong types throw
            // ClassCastException.
            for (int i = 0; i < entries.length; i += 2) {
                // Entries are written in argument order, which decides the first failing entry
                // that verifyZip returns.
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return out.toByteArray();
    }
}
