/*
 * Defines static functions that turn selected domain events into maps from keys prefixed
 * "event.data." to plain values such as ids, joined id strings and sorted lists of scope names.
 * Each constant is a Function over one event type and builds its map with Map.of, or returns an
 * empty map. A private helper sorts scope names so the same set of scopes always yields the same
 * list. The class holds no mutable state and cannot be instantiated.
 */
package com.taldezo.iam.login.app.infrastructure.event;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceActivated;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceDeleted;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceInCooldownUsed;
import com.taldezo.iam.authentication.api.domain.model.event.AuthenticationFlowSuccessfullyCompleted;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.event.CrontoDeviceActivated;
import com.taldezo.iam.common.api.domain.model.event.LoginFromNewDeviceEvent;
import com.taldezo.iam.common.api.domain.model.event.PasswordChanged;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialDeleted;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialRegistered;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.event.OAuth2UserConsentEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class LoginappEventValues {

    /**
     * A private constructor leaves the static constants as the only way to use the class.
     */
    private LoginappEventValues() {
    }

    /**
     * Maps each element to a string and sorts by natural String order, so the result does not
     * depend on the collection's iteration order. Scopes named "profile" and "email" give
     * ["email", "profile"]. The list from toList is unmodifiable, and an empty collection gives an
     * empty list.
     */
    private static <S> List<String> collectionToSortedStringList(Collection<S> collection, Function<S, String> toString) {
        return collection.stream()
                .map(toString)
                .sorted()
                .toList();
    }

    /**
     * Joins method ids with ", " inside brackets into one string value. Ids "a" and "b" give "[a,
     * b]", and no methods give "[]".
     */
    public static final Function<AuthenticationFlowSuccessfullyCompleted, Map<String, Object>> AUTHENTICATION_SUCCESSFUL_VALUES =
            (event) -> Map.of("event.data.authenticationMethods", event.authenticationMethods().stream().map(AuthenticationMethod::getId)
                    .collect(Collectors.joining(", ", "[", "]")));
    /**
     * Map.of throws NullPointerException for a null value, so all five fields of the event must be
     * non-null for this function to succeed.
     */
    public static final Function<LoginFromNewDeviceEvent, Map<String, Object>> LOGIN_FROM_NEW_DEVICE_VALUES =
            (event) -> Map.of("event.data.browser", event.browser(),
                    "event.data.operatingSystem", event.operatingSystem(),
                    "event.data.device", event.device(),
                    "event.data.countryCode", event.countryCode(),
                    "event.data.city", event.city());
    /**
     * No extra data is recorded for a password change; the empty map is immutable, like the Map.of
     * results.
     */
    public static final Function<PasswordChanged, Map<String, Object>> PASSWORD_CHANGED_VALUES =
            (event) -> Collections.emptyMap();
    /**
     * All three Airlock 2FA functions emit the same two keys, taken from the ids of accountId and
     * deviceId.
     */
    public static final Function<Airlock2FADeviceActivated, Map<String, Object>> AIRLOCK_2FA_DEVICE_ACTIVATED_VALUES =
            (event) -> Map.of("event.data.airlock2FAAccountId", event.accountId()
                    .getId(), "event.data.airlock2FADeviceId", event.deviceId().getId());
    public static final Function<Airlock2FADeviceDeleted, Map<String, Object>> AIRLOCK_2FA_DEVICE_DELETED_VALUES =
            (event) -> Map.of("event.data.airlock2FAAccountId", event.accountId()
                    .getId(), "event.data.airlock2FADeviceId", event.deviceId().getId());
    public static final Function<Airlock2FADeviceInCooldownUsed, Map<String, Object>> AIRLOCK_2FA_DEVICE_IN_COOLDOWN_USED_VALUES =
            (event) -> Map.of("event.data.airlock2FAAccountId", event.accountId()
                    .getId(), "event.data.airlock2FADeviceId", event.deviceId().getId());
    /**
     * Records the device's internal id via getInternalId.
     */
    public static final Function<CrontoDeviceActivated, Map<String, Object>> CRONTO_DEVICE_ACTIVATED_VALUES =
            (event) -> Map.of("event.data.crontoDeviceId", event.deviceId().getInternalId());
    public static final Function<FidoCredentialDeleted, Map<String, Object>> FIDO_CREDENTIAL_DELETED_VALUES =
            (event) -> Map.of("event.data.fidoCredentialId", event.credentialId().asString());
    /**
     * Records three values: the credential id as a string, the public key credential id in its
     * base64Url form, and the relying party id.
     */
    public static final Function<FidoCredentialRegistered, Map<String, Object>> FIDO_CREDENTIAL_REGISTERED_VALUES =
            (event) -> Map.of("event.data.fidoCredentialId", event.credentialId().asString(),
                    "event.data.fidoPublicKeyCredentialId", event.publicKeyCredentialId().base64Url(),
                    "event.data.fidoRelyingPartyId", event.relyingPartyId().getId());
    /**
     * Each of the three scope collections becomes a sorted list of scope names through
     * collectionToSortedStringList, so equal consent decisions produce equal maps. An empty
     * collection yields an empty list, not a missing key.
     */
    public static final Function<OAuth2UserConsentEvent, Map<String, Object>> OAUTH2_USER_CONSENT_VALUES =
            (event) -> Map.of("event.data.oauth2.authorizationServerId", event.authorizationServerId().id(),
                    "event.data.oauth2.clientId", event.clientId().id(),
                    "event.data.oauth2.acceptedScopes", collectionToSortedStringList(event.acceptedScopes(), OAuth2Scope::name),
                    "event.data.oauth2.deniedScopes", collectionToSortedStringList(event.deniedScopes(), OAuth2Scope::name),
                    "event.data.oauth2.alwaysGrantedScopes", collectionToSortedStringList(event.alwaysGrantedScopes(), OAuth2Scope::name));

}
