/*
 * Loads the RSA keys once, in the constructor, and exposes a verifier, a signer and the CRC of the
 * public key's DER bytes, which tells the keys apart in signed lines. Any failure is logged and
 * leaves initializationOk false; getSigner then yields nothing, so AuditLogger writes unsigned
 * entries. Getters give the verifier and CRC as loaded, even when loading stopped part way.
 */
package com.taldezo.iam.log.audit;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.system.property.IamSystemProperties;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;
import java.util.zip.CRC32;

/**
 * The keys of the signed audit log. Signing is on when the system property
 * "iam.audit-log.signing.enabled" is true; "iam.audit-log.signing.config" then names a properties
 * file whose entries "publicKey" and "privateKey" name PEM files (an X.509 RSA public key and a
 * PKCS#8 RSA private key), relative to the file's folder. Verifying needs only the public key.
 */
public final class AuditLoggerKeyHandler {

    private static final ELogger LOG = ELoggerFactory.getLogger(AuditLoggerKeyHandler.class);
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Set as soon as the public key loads; may be set while initializationOk is false if the
     * private key fails afterwards.
     */
    private Signature verifier;
    private Signature signer;
    /**
     * Stays 0 when no public key was loaded.
     */
    private long publicKeyCrc;
    private boolean initializationOk;

    public AuditLoggerKeyHandler() {
        try {
            // Without a configured path nothing is loaded and no error is logged; signing is
            // simply off.
            Optional<Path> config = IamSystemProperties.getAuditLoggerConfig();
            if (config.isPresent()) {
                load(config.get());
                initializationOk = true;
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            LOG.error(LogTypes.CONFIGURATION_ERROR, "Audit log signing keys could not be loaded", e);
        }
    }

    private void load(Path config) throws IOException, GeneralSecurityException {
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(config)) {
            properties.load(in);
        }
        // Made absolute first, so that a bare file name still has a parent folder to resolve the
        // key files against.
        Path folder = config.toAbsolutePath().getParent();
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        byte[] publicKey = readPem(folder, properties.getProperty("publicKey"));
        verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
        verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(publicKey)));
        CRC32 crc = new CRC32();
        // The CRC covers the decoded DER bytes, not the PEM text, so line breaks or headers in the
        // file do not change it.
        crc.update(publicKey);
        publicKeyCrc = crc.getValue();
        String privateKey = properties.getProperty("privateKey");
        // The private key is optional, so a setup that only verifies can omit it; signer then
        // stays null.
        if (privateKey != null) {
            signer = Signature.getInstance(SIGNATURE_ALGORITHM);
            // If initSign throws, signer already holds an uninitialized Signature; getSigner only
            // hands it out when initializationOk is true.
            signer.initSign(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(readPem(folder, privateKey))));
        }
    }

    private static byte[] readPem(Path folder, String file) throws IOException {
        if (file == null) {
            throw new IOException("No \"publicKey\" in the audit log signing config");
        }
        // Removes the BEGIN and END lines; the MIME decoder then skips the remaining line breaks.
        String pem = Files.readString(folder.resolve(file)).replaceAll("-----[^-]+-----", "");
        return Base64.getMimeDecoder().decode(pem);
    }

    public boolean isInitializationOk() {
        return initializationOk;
    }

    public Signature getVerifier() {
        return verifier;
    }

    public long getPublicKeyCrc() {
        return publicKeyCrc;
    }

    Optional<Signature> getSigner() {
        // Empty both when loading failed and when no private key is configured.
        return initializationOk ? Optional.ofNullable(signer) : Optional.empty();
    }
}
