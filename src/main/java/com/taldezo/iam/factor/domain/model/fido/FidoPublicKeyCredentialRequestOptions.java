/*
 * Holds one WebAuthn authentication request (relying party, challenge, optional allow-list,
 * settings and creation time) and renders it in two forms: persisted map values through mapify and
 * demapify, and a browser-facing attribute map through asAdditionalAttribute. A null allow-list
 * marks the passwordless case, and every method branches on that null rather than on an empty
 * list. The persisted isPasswordless flag carries that distinction across a round trip. The end of
 * the validity window is derived in the constructor from createdAt plus the configured timeout and
 * is never stored, so demapify recomputes it.
 */
package com.taldezo.iam.factor.domain.model.fido;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;
import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyInstant;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * The WebAuthN authentication options ("public key credential request options").
 */
@Getter
@EqualsAndHashCode
@ToString
public final class FidoPublicKeyCredentialRequestOptions implements Mapifiable {

    /**
     * Keys of the persisted map; demapify reads the same keys, so renaming one stops it from
     * reading values stored under the old name.
     */
    private static final String CHALLENGE_KEY = "challenge";
    private static final String ALLOWED_CREDENTIAL_IDS_AND_TRANSPORTS_KEY = "allowedCredentialIdsAndTransports";
    private static final String IS_PASSWORDLESS_KEY = "isPasswordless";
    private static final String AUTHENTICATION_SETTINGS_KEY = "authenticationSettings";
    private static final String CREATED_AT_KEY = "createdAt";
    private static final String RELYING_PARTY_ID_KEY = "relyingPartyId";

    /**
     * Names in the map built by asAdditionalAttribute, matching the field names of WebAuthn
     * request options.
     */
    private static final String CHALLENGE_ATTRIBUTE = "challenge";
    private static final String TIMEOUT_ATTRIBUTE = "timeout";
    private static final String USER_VERIFICATION_ATTRIBUTE = "userVerification";
    private static final String RP_ID_ATTRIBUTE = "rpId";
    @VisibleForTesting
    static final String ALLOW_CREDENTIALS_ATTRIBUTE = "allowCredentials";
    /**
     * The challenge as cryptographically random data that must be signed by the authenticator
     */
    @NonNull
    private final FidoChallenge challenge;

    /**
     * The credential IDs and transports of FIDO credentials that may be used, or null if any credential can be used
     * (passwordless).
     */
    @Nullable
    private final List<FidoCredentialIdAndTransports> allowedCredentialIdsAndTransports;

    /**
     * The {@link FidoCredentialAuthenticationSettings}.
     */
    @NonNull
    private final FidoCredentialAuthenticationSettings authenticationSettings;

    /**
     * The timestamp when the options were created.
     */
    @NonNull
    private final Instant createdAt;

    /**
     * The instant until which the request is valid.
     */
    @NonNull
    private final Instant validUntil;

    /**
     * The ID of the relying party.
     */
    @NonNull
    private final FidoRelyingPartyId relyingPartyId;

    @Builder(toBuilder = true)
    private FidoPublicKeyCredentialRequestOptions(@NonNull FidoRelyingPartyId relyingPartyId,
                                                  @NonNull FidoChallenge challenge,
                                                  @Nullable List<FidoCredentialIdAndTransports> allowedCredentialIdsAndTransports,
                                                  @NonNull FidoCredentialAuthenticationSettings authenticationSettings,
                                                  @NonNull Instant createdAt) {
        this.relyingPartyId = relyingPartyId;
        this.challenge = challenge;
        this.allowedCredentialIdsAndTransports = allowedCredentialIdsAndTransports;
        this.authenticationSettings = authenticationSettings;
        this.createdAt = createdAt;
        // Example: createdAt 10:00:00 with a 300000 ms timeout gives validUntil 10:05:00; any
        // sub-millisecond part of the timeout is dropped by toMillis.
        this.validUntil = createdAt.plusMillis(authenticationSettings.authenticationTimeout().toMillis());
    }

    /**
     * Checks if the options are valid during a specific instant in time.
     *
     * @param now The instant to check
     * @return true if the options are valid otherwise false
     */
    public boolean isValidAt(Instant now) {
        // Both bounds are inclusive: with createdAt 10:00:00 and validUntil 10:05:00, exactly
        // 10:05:00 is valid but 10:05:00.001 is not, and an instant before creation is rejected
        // too.
        return !now.isBefore(createdAt) && !now.isAfter(validUntil);
    }

    /**
     * Returns the list of allowed credential IDs if any are provided.
     *
     * @return The list of allowed credential IDs if any provided otherwise {@link Optional#empty()}
     */
    public Optional<List<FidoPublicKeyCredentialId>> getAllowedCredentialIds() {
        // A null allow-list gives an empty Optional, while a non-passwordless request with an
        // empty list gives an Optional holding an empty list.
        if (isPasswordless()) {
            return Optional.empty();
        }

        return Optional.of(allowedCredentialIdsAndTransports.stream()
                                                            .map(FidoCredentialIdAndTransports::publicKeyCredentialId)
                                                            .toList());
    }

    @Override
    public MapifiedValues mapify() {
        // validUntil is not written; demapify rebuilds it from the stored createdAt and timeout.
        // The passwordless flag is written on its own because demapifyAllowedCredentials reads it,
        // not the list key, to restore a null allow-list.
        return mapifiedValues().put(RELYING_PARTY_ID_KEY, relyingPartyId.getId())
                               .put(CHALLENGE_KEY, challenge.mapify())
                               .put(IS_PASSWORDLESS_KEY, isPasswordless())
                               .putIfNotEmpty(ALLOWED_CREDENTIAL_IDS_AND_TRANSPORTS_KEY, mapifyAllowedCredentialsAndTransports())
                               .put(AUTHENTICATION_SETTINGS_KEY,
                                    FidoCredentialAuthenticationSettingsMapifier.mapifyFidoCredentialAuthenticationSettings(authenticationSettings))
                               .put(CREATED_AT_KEY, mapifyInstant(createdAt))
                               .build();
    }

    /**
     * The passwordless case yields an empty list, so putIfNotEmpty gets a non-null value to test.
     */
    private List<Object> mapifyAllowedCredentialsAndTransports() {
        if (isPasswordless()) {
            return Collections.emptyList();
        }

        return mapifyCollection(allowedCredentialIdsAndTransports, FidoCredentialIdAndTransports::mapify);
    }

    /**
     * Creates a {@link FidoPublicKeyCredentialRequestOptions} instance from a {@link MapifiedValues} object.
     *
     * @param mapifiedValues The values we previously persisted
     * @return A {@link FidoPublicKeyCredentialRequestOptions} instance
     */
    public static FidoPublicKeyCredentialRequestOptions demapify(MapifiedValues mapifiedValues) {
        // Goes through the constructor, so validUntil is recomputed from the restored createdAt
        // and the restored authentication timeout.
        return new FidoPublicKeyCredentialRequestOptions(
            FidoRelyingPartyId.relyingPartyId((String) mapifiedValues.get(RELYING_PARTY_ID_KEY)),
            mapifiedValues.demapifyValue(CHALLENGE_KEY, FidoChallenge::demapify),
            demapifyAllowedCredentials(mapifiedValues),
            mapifiedValues.demapifyValue(AUTHENTICATION_SETTINGS_KEY,
                                         FidoCredentialAuthenticationSettingsMapifier::demapifyFidoCredentialAuthenticationSettings),
            mapifiedValues.demapifyValue(CREATED_AT_KEY, MapificationUtils::demapifyInstant));
    }

    /**
     * The passwordless marker is null, not an empty list.
     */
    private boolean isPasswordless() {
        return allowedCredentialIdsAndTransports == null;
    }

    private static List<FidoCredentialIdAndTransports> demapifyAllowedCredentials(MapifiedValues mapifiedValues) {
        // When the flag is true, the stored list key is not read at all.
        if (mapifiedValues.getBoolean(IS_PASSWORDLESS_KEY)) {
            return null;
        }

        // The stored entries are read as a set and turned into an unmodifiable list whose order
        // follows that set's iteration order.
        return mapifiedValues.<MapifiedValues>getSet(ALLOWED_CREDENTIAL_IDS_AND_TRANSPORTS_KEY)
                             .stream()
                             .map(FidoCredentialIdAndTransports::demapify)
                             .toList();
    }

    /**
     * Maps the {@link FidoPublicKeyCredentialRequestOptions} to a map that can be attached as additional attribute.
     * Example:<br>
     * <pre><code>
     * "rpId": "rp.example",
     * "challenge": "i1DWkp2Juu...",
     * "timeout": 300000,
     * "userVerification": "preferred",
     * "allowCredentials": [
     * {
     * "type": "public-key",
     * "id": "AAECAwQFBgcICQ.."
     * }
     * ]
     * </code></pre>
     *
     * @return A map with belonging values to the request options
     */
    public Map<String, Object> asAdditionalAttribute() {
        // A fresh mutable map is built on each call, and in the passwordless case allowCredentials
        // is left out entirely.
        var additionalAttribute = new HashMap<String, Object>();
        additionalAttribute.put(CHALLENGE_ATTRIBUTE, challenge.base64Url());
        additionalAttribute.put(TIMEOUT_ATTRIBUTE, authenticationSettings.authenticationTimeout().toMillis());
        // The enum name is lowercased, e.g. PREFERRED becomes "preferred"; Locale.ROOT keeps the
        // result independent of the default locale.
        additionalAttribute.put(USER_VERIFICATION_ATTRIBUTE,
                                authenticationSettings.userVerification().name().toLowerCase(Locale.ROOT));
        additionalAttribute.put(RP_ID_ATTRIBUTE, relyingPartyId.getId());

        if (allowedCredentialIdsAndTransports != null) {
            additionalAttribute.put(ALLOW_CREDENTIALS_ATTRIBUTE, allowCredentials(allowedCredentialIdsAndTransports));
        }

        return additionalAttribute;
    }

    @SuppressWarnings("java:S4277")
    private List<Map<String, Object>> allowCredentials(List<FidoCredentialIdAndTransports> credentialIdsAndTransports) {
        // Credentials whose stored transports share none with the configured ones are dropped, so
        // the result can be shorter than the allow-list, even empty.
        return credentialIdsAndTransports.stream()
                                         .filter(this::isCredentialWithConfiguredOrEmptyTransports)
                                         .map(this::mapAllowCredentials)
                                         .toList();
    }

    /**
     * Example with configured [usb]: a credential with [] is kept, one with [usb, nfc] is kept,
     * and one with [internal] is dropped.
     */
    private boolean isCredentialWithConfiguredOrEmptyTransports(FidoCredentialIdAndTransports fidoCredentialIdAndTransports) {
        if (noTransportsPersistedAtRegistration(fidoCredentialIdAndTransports)) {
            return true; // credentials without transports information are always allowed
        }
        return matchesConfiguredTransports(fidoCredentialIdAndTransports);
    }

    private boolean matchesConfiguredTransports(FidoCredentialIdAndTransports fidoCredentialIdAndTransports) {
        var configuredTransports = authenticationSettings.transportsAsStrings();
        // An empty configuration applies no restriction, so every credential passes.
        if (configuredTransports.isEmpty()) {
            return true;
        }
        return fidoCredentialIdAndTransports.transports().stream().anyMatch(configuredTransports::contains);
    }

    private static boolean noTransportsPersistedAtRegistration(FidoCredentialIdAndTransports fidoCredentialIdAndTransports) {
        return fidoCredentialIdAndTransports.transports().isEmpty();
    }

    private Map<String, Object> mapAllowCredentials(FidoCredentialIdAndTransports credentialIdAndTransports) {
        // The entry is copied into a HashMap because Map.of is immutable and a transports entry
        // may be added below; id is the base64url form of the credential ID.
        Map<String, Object> allowCredentials = new HashMap<>(Map.of("id",
                                                    credentialIdAndTransports.publicKeyCredentialId().base64Url(),
                                                    "type",
                                                    "public-key"));

        // A credential registered without transports is sent the configured transports, or no
        // transports key if none are configured; otherwise its own stored transports are sent
        // unfiltered, e.g. [usb, nfc] even when only usb is configured.
        if (noTransportsPersistedAtRegistration(credentialIdAndTransports)) {
            addConfiguredTransports(allowCredentials);
        } else {
            allowCredentials.put("transports", credentialIdAndTransports.transports().stream().toList());
        }

        return allowCredentials;
    }

    private void addConfiguredTransports(Map<String, Object> allowCredentials) {
        var configuredTransports = authenticationSettings.transportsAsStrings();
        if (!configuredTransports.isEmpty()) {
            allowCredentials.put("transports", configuredTransports);
        }
    }
}
