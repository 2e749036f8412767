/*
 * Static conversions from the domain's FIDO value types and enums to the Yubico webauthn library's
 * types. Binary input is read in three ways: domain binary values are copied as is, Base64Url
 * strings are decoded, and client data JSON text is encoded to UTF-8. Each enum mapper switches
 * over the domain constants and throws IllegalStateException for a constant it does not cover. The
 * remaining methods unwrap a single value from a domain wrapper.
 */
package com.taldezo.iam.factor.infrastructure.service.fido;

import com.taldezo.iam.factor.domain.model.fido.FidoCredentialDisplayName;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialName;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingPartyName;
import com.taldezo.iam.factor.domain.model.fido.FidoTimeout;
import com.taldezo.iam.factor.domain.model.fido.SupportedCoseAlgorithmIdentifier;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationType;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAuthenticatorType;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoUserVerificationPreference;
import com.taldezo.iam.fido.api.domain.model.FidoBinaryValue;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.yubico.webauthn.data.AttestationConveyancePreference;
import com.yubico.webauthn.data.AuthenticatorAttachment;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.COSEAlgorithmIdentifier;
import com.yubico.webauthn.data.PublicKeyCredentialParameters;
import com.yubico.webauthn.data.UserVerificationRequirement;
import com.yubico.webauthn.data.exception.Base64UrlException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

final class YubicoDecoder {

    /**
     * Wraps the checked Base64UrlException in an unchecked IllegalArgumentException, so
     * decodeBase64Url can be called from constructors and lambdas without a throws clause.
     */
    private static final Function<String, ByteArray> DECODER_BASE64_URL = s -> {
        try {
            return ByteArray.fromBase64Url(s);
        } catch (Base64UrlException e) {
            throw new IllegalArgumentException("Invalid Base64Url formatted string", e);
        }
    };

    /**
     * Throwing AssertionError stops even reflective calls from creating an instance.
     */
    private YubicoDecoder() {

        throw new AssertionError();
    }

    static ByteArray decode(FidoBinaryValue value) {

        return new ByteArray(value.bytes());
    }

    static ByteArray decodeBase64Url(String base64UrlData) {

        return DECODER_BASE64_URL.apply(base64UrlData);
    }

    /**
     * UTF-8 encoding yields the exact JSON bytes that the library parses and hashes; the string is
     * taken as JSON text, not as Base64Url.
     */
    static ByteArray decodeClientDataJson(String clientDataJson) {

        return new ByteArray(clientDataJson.getBytes(StandardCharsets.UTF_8));
    }

    static AttestationConveyancePreference attestationConveyancePreference(FidoAttestationType attestationType) {

        // A null argument makes the switch throw NullPointerException before any case is checked;
        // the default branch runs only for a domain constant that has no matching case.
        switch (attestationType) {
            case INDIRECT:
                return AttestationConveyancePreference.INDIRECT;

            case DIRECT:
                return AttestationConveyancePreference.DIRECT;

            case NONE:
                return AttestationConveyancePreference.NONE;

            default:
                throw new IllegalStateException(String.format("Unknown FIDO attestation conveyance type '%s'", attestationType));
        }
    }

    static UserVerificationRequirement userVerificationRequirement(
        FidoUserVerificationPreference fidoUserVerificationPreference) {

        // Names correspond one to one; for example, PREFERRED becomes
        // UserVerificationRequirement.PREFERRED.
        switch (fidoUserVerificationPreference) {
            case DISCOURAGED:
                return UserVerificationRequirement.DISCOURAGED;

            case PREFERRED:
                return UserVerificationRequirement.PREFERRED;

            case REQUIRED:
                return UserVerificationRequirement.REQUIRED;

            default:
                throw new IllegalStateException(String.format("Unknown FIDO user verification preference '%s'", fidoUserVerificationPreference));
        }
    }

    /**
     * ROAMING_ONLY maps to CROSS_PLATFORM and BOUND_ONLY to PLATFORM. ALL returns an empty
     * Optional, which leaves the attachment unset so that any kind of authenticator is allowed.
     */
    static Optional<AuthenticatorAttachment> authenticatorAttachment(FidoAuthenticatorType fidoAuthenticatorType) {

        switch (fidoAuthenticatorType) {
            case ROAMING_ONLY:
                return Optional.of(AuthenticatorAttachment.CROSS_PLATFORM);

            case BOUND_ONLY:
                return Optional.of(AuthenticatorAttachment.PLATFORM);

            case ALL:
                return Optional.empty();

            default:
                throw new IllegalStateException(String.format("Unknown FIDO authenticator type '%s'", fidoAuthenticatorType));
        }
    }

    /**
     * The order of the input list is kept, since WebAuthn treats pubKeyCredParams as a preference
     * order. A constant whose id is -7 becomes ES256, but fromId returns empty for an id the
     * library does not know, and that aborts with IllegalStateException naming the constant. The
     * resulting list is unmodifiable.
     */
    static List<PublicKeyCredentialParameters> publicKeyCredentialParameters(List<SupportedCoseAlgorithmIdentifier> preferredAlgorithms) {

        return preferredAlgorithms.stream()
                                  .map(alg -> PublicKeyCredentialParameters.builder()
                                                                           .alg(COSEAlgorithmIdentifier.fromId(alg.getId())
                                                                                                       .orElseThrow(() -> new IllegalStateException(String.format("Algorithm '%s' is not supported by our FIDO library", alg))))
                                                                           .build())
                                  .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Returns milliseconds as a long, which is the unit the creation options' timeout field takes.
     */
    static long timeoutInMillis(FidoTimeout fidoTimeout) {

        return fidoTimeout.toMillis();
    }

    static String credentialName(FidoCredentialName credentialName) {

        return credentialName.getName();
    }

    static String credentialDisplayName(FidoCredentialDisplayName displayName) {

        return displayName.getName();
    }

    /**
     * This method and the three around it only unwrap the string held by each domain wrapper,
     * without further checks.
     */
    static String relyingPartyId(FidoRelyingPartyId relyingPartyId) {

        return relyingPartyId.getId();
    }

    static String relyingPartyName(FidoRelyingPartyName fidoRelyingPartyEntity) {

        return fidoRelyingPartyEntity.getName();
    }
}
