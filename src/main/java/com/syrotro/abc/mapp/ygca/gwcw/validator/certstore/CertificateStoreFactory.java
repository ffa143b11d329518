/*
 * Trust store for the whole process, held in one static instance. addCertsFromJar fills it from
 * class-path resources. verify checks the certificate's validity period, then looks for a trusted
 * entry that is either equal to the certificate or is its issuer with a key that verifies its
 * signature. Certificates must be loaded first, because an empty store rejects every certificate.
 * The list is copy-on-write, so each verify iterates a snapshot even while loading goes on.
 */
package com.syrotro.abc.mapp.ygca.gwcw.validator.certstore;

import com.syrotro.abc.mapp.ygca.gwcw.util.IOUtil;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 受信任证书库：证书须在有效期内，且本身受信任或由受信任证书签发
 */
public class CertificateStoreFactory {
    private static final Logger LOG = LoggerFactory.getLogger(CertificateStoreFactory.class);
    private static final CertificateStoreFactory INSTANCE = new CertificateStoreFactory();

    /**
     * addIfAbsent compares entries with X509Certificate.equals, which compares the encoded forms,
     * so loading the same file twice keeps one copy.
     */
    private final CopyOnWriteArrayList<X509Certificate> trustedCerts = new CopyOnWriteArrayList<>();

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static CertificateStoreFactory getInstance() {
        return INSTANCE;
    }

    /**
     * 从类路径加载受信任证书，缺失或无法解析的跳过
     */
    public static void addCertsFromJar(String[] resources) {
        for (String resource : resources) {
            // The class loader resolves names from the class-path root, so they carry no leading
            // slash.
            InputStream in = CertificateStoreFactory.class.getClassLoader().getResourceAsStream(resource);
            if (in == null) {
                LOG.warn("证书资源不存在: " + resource);
                continue;
            }
            try {
                // Reads one certificate, DER or PEM, from the stream; if a resource holds several,
                // only the first is kept.
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME)
                        .generateCertificate(in);
                INSTANCE.trustedCerts.addIfAbsent(cert);
                LOG.info("加载受信任证书: " + resource);
            } catch (Exception e) {
                LOG.warn("证书资源无法解析: " + resource, e);
            } finally {
                IOUtil.close(in);
            }
        }
    }

    /**
     * Returns normally at the first match. Throws for a certificate that is not X.509, one outside
     * its validity period, or one with no trusted match.
     */
    public void verify(Certificate certificate) throws CertificateStoreException {
        if (!(certificate instanceof X509Certificate)) {
            throw new CertificateStoreException("不是X509证书");
        }
        X509Certificate cert = (X509Certificate) certificate;
        try {
            // Checked against the current time, not the signing time, so a seal made while the
            // certificate was valid fails once the certificate expires.
            cert.checkValidity();
        } catch (GeneralSecurityException e) {
            throw new CertificateStoreException("证书不在有效期内", e);
        }
        // Covers one level only: the certificate must be trusted itself or be signed directly by a
        // trusted entry. Trusted entries are used as stored, without a date check of their own.
        for (X509Certificate trusted : trustedCerts) {
            if (trusted.equals(cert)) {
                return;
            }
            // Issuers are matched by name first. If a matching entry's key does not verify the
            // certificate, the failure is logged and the loop goes on, so another trusted entry
            // with the same subject can still succeed.
            if (trusted.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    cert.verify(trusted.getPublicKey(), BouncyCastleProvider.PROVIDER_NAME);
                    return;
                } catch (GeneralSecurityException e) {
                    LOG.warn("证书签名验证不通过: " + cert.getSubjectX500Principal(), e);
                }
            }
        }
        // Also reached when the store is empty.
        throw new CertificateStoreException("证书不受信任: " + cert.getSubjectX500Principal().getName());
    }
}
