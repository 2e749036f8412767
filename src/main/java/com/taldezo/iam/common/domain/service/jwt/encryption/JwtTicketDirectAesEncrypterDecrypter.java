/*
 * Encrypts signed JWTs into compact JWE tickets and decrypts them back, using the JOSE "dir"
 * algorithm, where the Base64-decoded shared key itself is the content key. The constructor builds
 * an encrypter and a decrypter from the same key and runs a round-trip self-test, so a badly sized
 * key or one that does not fit the chosen method fails at construction. decrypt parses the ticket,
 * requires the header to name dir and the configured method, then decrypts; encrypt builds a
 * matching header and serialises. The static validate runs similar key checks without building an
 * instance and returns an error instead of throwing.
 */
package com.taldezo.iam.common.domain.service.jwt.encryption;

import com.taldezo.iam.common.domain.model.jwt.encryption.DirectEncryptionMethod;
import com.taldezo.iam.common.domain.model.jwt.encryption.JweToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.service.jwt.DefaultSecureJwtConfig;
import com.taldezo.iam.common.domain.service.jwt.JwtSettingsValidationError;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWEProvider;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.impl.AAD;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Optional;

import lombok.Builder;

import org.apache.commons.codec.binary.Base64;

public class JwtTicketDirectAesEncrypterDecrypter implements JwtTicketEncrypter, JwtTicketDecrypter
{

    private static final ELogger LOG = ELoggerFactory.getLogger(JwtTicketDirectAesEncrypterDecrypter.class);

    /**
     * Configured content-encryption method; encrypt writes it into the header and decrypt refuses
     * any header naming another one.
     */
    private final DirectEncryptionMethod directEncryptionMethod;
    /**
     * Both providers are built from the same decoded key, so what one encrypts the other can
     * decrypt.
     */
    private final DirectEncrypter directEncrypter;
    private final DirectDecrypter directDecrypter;

    /**
     * Uses the project's default method; the key must be Base64 text whose decoded length that
     * method accepts, or construction throws.
     */
    public static JwtTicketDirectAesEncrypterDecrypter createDefaultEncryptorDecryptor(String encryptionKey)
    {
        return JwtTicketDirectAesEncrypterDecrypter.builder()
                .directEncryptionMethod(DefaultSecureJwtConfig.DEFAULT_ENCRYPTION_METHOD)
                .encryptionKey(encryptionKey).build();
    }

    /**
     * Never throws: an unmapped method or a key the library rejects lands in the catch as "Illegal
     * encryption key"; otherwise the encrypter's support is checked first and the decrypter's only
     * if that passes.
     */
    public static Optional<JwtSettingsValidationError> validate(DirectEncryptionMethod directEncryptionMethod, String encryptionKey)
    {
        try
        {
            EncryptionMethod encryptionMethod = encryptionMethod(directEncryptionMethod);

            DirectEncrypter directEncrypter = new DirectEncrypter(Base64.decodeBase64(encryptionKey));
            DirectDecrypter directDecrypter = new DirectDecrypter(Base64.decodeBase64(encryptionKey));

            Optional<JwtSettingsValidationError> encrypterResult = assertProviderSupportsAlgorithmEncryptionMethodAndKey(directEncrypter, JWEAlgorithm.DIR, encryptionMethod);
            return encrypterResult.isPresent()
                    ? encrypterResult
                    : assertProviderSupportsAlgorithmEncryptionMethodAndKey(directDecrypter, JWEAlgorithm.DIR, encryptionMethod);
        }
        catch (Exception e)
        {
            return Optional.of(new JwtSettingsValidationError("Illegal encryption key", Optional.of(e)));
        }
    }

    private static Optional<JwtSettingsValidationError> assertProviderSupportsAlgorithmEncryptionMethodAndKey(JWEProvider provider, JWEAlgorithm algorithm, EncryptionMethod encryptionMethod)
    {
        // Both lists come from a provider built with the key, which is why a miss is reported as
        // not supported for the given key.
        if (!provider.supportedJWEAlgorithms().contains(algorithm))
        {
            return Optional.of(new JwtSettingsValidationError("The provided algorithm is not supported for the given key: " + algorithm.getName(), Optional.empty()));
        }

        if (!provider.supportedEncryptionMethods().contains(encryptionMethod))
        {
            return Optional.of(new JwtSettingsValidationError("The provided encryption method is not supported for the given key: " + encryptionMethod.getName(), Optional.empty()));
        }

        return Optional.empty();
    }

    /**
     * Used only by the self-test; encrypt builds the same header inline.
     */
    private static JWEHeader jweHeader(JWEAlgorithm algorithm, EncryptionMethod encryptionMethod)
    {
        return new JWEHeader.Builder(algorithm, encryptionMethod)
                .contentType("JWT") // Identify JWT
                .build();
    }

    /**
     * Scans the methods the direct encrypter supports for one matching the project enum; no match
     * throws IllegalArgumentException, which propagates from the constructor and becomes an error
     * result in validate.
     */
    private static EncryptionMethod encryptionMethod(DirectEncryptionMethod encryptionMethod)
    {
        return DirectEncrypter.SUPPORTED_ENCRYPTION_METHODS.stream()
                    .filter(enc -> isEqual(enc, encryptionMethod))
                    .findAny()
                    .orElseThrow(() -> new IllegalArgumentException("Unsupported encryption method: " +
                            encryptionMethod.name()));
    }

    private static boolean isEqual(EncryptionMethod encryptionMethod, DirectEncryptionMethod dirEncryptionMethod)
    {
        try{
            // Library methods that DirectEncryptionMethod.of cannot map throw here and count as no
            // match, so the scan simply skips them.
            return DirectEncryptionMethod.of(encryptionMethod).equals(dirEncryptionMethod);
        } catch(IllegalArgumentException e)
        {
            return false;
        }
    }

    /**
     * A KeyLengthException from either provider is rethrown as IllegalArgumentException; a key
     * whose length suits some method but not the configured one surfaces only in the self-test, as
     * IllegalStateException.
     */
    @Builder
    JwtTicketDirectAesEncrypterDecrypter(DirectEncryptionMethod directEncryptionMethod, String encryptionKey)
    {
        this.directEncryptionMethod = directEncryptionMethod;

        try {
            this.directEncrypter = new DirectEncrypter(Base64.decodeBase64(encryptionKey));
            this.directDecrypter = new DirectDecrypter(Base64.decodeBase64(encryptionKey));
            // Runs after both providers exist, so no instance is returned unless a round trip with
            // the configured method succeeds.
            encryptionDecryptionSelfTest();
        }
        catch (KeyLengthException e)
        {
            throw new IllegalArgumentException("Could not initialize encrypter/decrypter with given key.", e);
        }
    }

    @Override
    public JsonWebSignatureToken decrypt(JweToken jweToken) throws TicketEncodingException
    {
        // The header is read from the parsed but still encrypted object, so a token with another
        // algorithm or method is refused before any decryption is tried.
        JWEObject jwe = parseJweObject(jweToken);

        checkAlgorithmAndEncryptionMethod(jwe.getHeader());

        return decrypt(jwe);
    }

    private JWEObject parseJweObject(JweToken jweToken) throws TicketEncodingException
    {
        final JWEObject result;
        try
        {
            result = JWEObject.parse(jweToken.getJwe());
        }
        catch (ParseException e)
        {
            throw new TicketEncodingException("Unable to parse the decoded JWT as an encrypted JWT. " +
                    "A reason could be that the JWT is not encrypted.", e);
        }
        return result;
    }

    private void checkAlgorithmAndEncryptionMethod(JWEHeader jweHeader) throws TicketEncodingException
    {
        if (!JWEAlgorithm.DIR.equals(jweHeader.getAlgorithm()))
        {
            throw new TicketEncodingException("Unexpected JWT Encryption Algorithm! Expected: DIR" +
                    ", but was: " + jweHeader.getAlgorithm().getName());
        }
        // Compares with the configured method, not just any the key would fit, so such a token is
        // still refused with both names in the message.
        EncryptionMethod encryptionMethod = encryptionMethod(directEncryptionMethod);
        if(!encryptionMethod.equals(jweHeader.getEncryptionMethod()))
        {
            throw new TicketEncodingException("Unexpected JWT Encryption Method! Expected: " +
                    directEncryptionMethod.name() + ", but was: " + jweHeader.getEncryptionMethod().getName());
        }
    }

    private JsonWebSignatureToken decrypt(JWEObject jwe) throws TicketEncodingException
    {
        try
        {
            // On success the object holds the plaintext, which for tickets made by encrypt is the
            // compact JWS string; a wrong key or failed authentication ends in JOSEException.
            jwe.decrypt(directDecrypter);
            LOG.debug("Successfully decrypted the JWT ticket.");
            return JsonWebSignatureToken.of(jwe.getPayload().toString());
        }
        catch (JOSEException e)
        {
            throw new TicketEncodingException("Unable to decrypt the JWT.", e);
        }
    }

    @Override
    public JweToken encrypt(JsonWebSignatureToken payload) throws TicketEncodingException
    {
        // Same dir algorithm and configured method that decrypt checks, so tickets from this
        // instance pass its own header check.
        final JWEObject encryptedJwt = new JWEObject(
            new JWEHeader.Builder(JWEAlgorithm.DIR, encryptionMethod(directEncryptionMethod))
                    .contentType("JWT") // hint: Mimetype for JWT
                    .build(), new Payload(payload.tokenString()));

        // Must precede serialize, which needs the encrypted state; the compact result has five
        // dot-separated parts, with an empty encrypted-key part under dir.
        applyEncryption(encryptedJwt);

        return JweToken.of(encryptedJwt.serialize());
    }

    private void applyEncryption(JWEObject encryptedJwt) throws TicketEncodingException
    {
        try
        {
            encryptedJwt.encrypt(directEncrypter);
        }
        catch (JOSEException e)
        {
            throw new TicketEncodingException("Error encrypting JWT.", e);
        }
    }

    /**
     * Round-trips three fixed bytes through the low-level calls with AAD computed from the header;
     * a library exception or a mismatched result becomes IllegalStateException.
     */
    private void encryptionDecryptionSelfTest()
    {
        try
        {
            byte[] data = new byte[]{1, 2, 3};
            JWEHeader jweHeader = jweHeader(JWEAlgorithm.DIR, encryptionMethod(directEncryptionMethod));
            JWECryptoParts cryptoParts = directEncrypter.encrypt(jweHeader, data, AAD.compute(jweHeader));
            JWEHeader header = cryptoParts.getHeader();
            // Uses the header returned by the encrypter and AAD recomputed from it, as decryption
            // of a parsed token would, so both sides must agree on the header.
            byte[] plaintext = directDecrypter.decrypt(
                    header,
                    cryptoParts.getEncryptedKey(),
                    cryptoParts.getInitializationVector(),
                    cryptoParts.getCipherText(),
                    cryptoParts.getAuthenticationTag(),
                    AAD.compute(header));
            if (!Arrays.equals(data, plaintext))
            {
                throw new IllegalStateException("Encryption-decryption test failed.");
            }
        } catch (JOSEException e)
        {
            throw new IllegalStateException("Encryption-decryption test failed.", e);
        }
    }
}
