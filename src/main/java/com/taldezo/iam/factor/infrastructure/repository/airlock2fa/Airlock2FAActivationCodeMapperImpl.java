/*
 * Converts Airlock 2FA activation codes to and from their stored string form. Writing HMACs and
 * encrypts the plain code through the injected JwtHmacAndAesGcmEncryption and stores the token's
 * string value. Reading wraps the stored string in a JweToken, decrypts it and checks the HMAC
 * before rebuilding the code. Encoding failures in either direction become FailureException.
 */
package com.taldezo.iam.factor.infrastructure.repository.airlock2fa;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.domain.model.jwt.JweToken;
import com.taldezo.iam.core.domain.model.jwt.Plaintext;
import com.taldezo.iam.core.domain.service.jwt.JwtHmacAndAesGcmEncryption;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationCodeMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

public class Airlock2FAActivationCodeMapperImpl implements Airlock2FAActivationCodeMapper {

    /**
     * Injected under the name bound to activation-code encryption; values written by one instance
     * can only be read back with matching keys.
     */
    private final JwtHmacAndAesGcmEncryption macAndEncrypter;

    @Inject
    public Airlock2FAActivationCodeMapperImpl(
            @Named("AIRLOCK_2FA_ACTIVATION_CODE_ENCRYPTION") JwtHmacAndAesGcmEncryption hmacAndAesGcmEncryption
    ) {
        macAndEncrypter = hmacAndAesGcmEncryption;
    }

    @Override
    public Airlock2FAActivationCode fromPersistencyValue(String value) {
        // A TicketEncodingException from decryption or the HMAC check is rethrown as
        // FailureException with the cause kept.
        try {
            return Airlock2FAActivationCode.airlock2FAActivationCode(
                    macAndEncrypter.decryptAndCheckHmac(new JweToken(value)).getValue()
            );
        } catch (TicketEncodingException e) {
            throw new FailureException("Failed to decrypt and verify authenticity of activation code", e);
        }
    }

    @Override
    public String toPersistencyValue(Airlock2FAActivationCode activationCode) {
        // Stores the token's string value, which fromPersistencyValue later wraps again in a
        // JweToken.
        try {
            return macAndEncrypter.hmacAndEncrypt(new Plaintext(activationCode.getValue())).getValue();
        } catch (TicketEncodingException e) {
            throw new FailureException("Failed to encrypt activation code", e);
        }
    }
}
