/*
 * Holds the string keys under which FactorEventMapper stores factor identifiers in payload maps;
 * keys used in one Map.of must stay distinct, since Map.of throws on duplicates.
 */
package com.taldezo.iam.factor.infrastructure.mapper;

public final class FactorEventPayloadKeys {

    // FIDO
    public static final String DATA_FIDO_CREDENTIAL_ID = "fidoCredentialId";
    public static final String DATA_FIDO_RELYING_PARTY_ID = "fidoRelyingPartyId";
    // Airlock 2FA
    public static final String DATA_AIRLOCK_2FA_ACCOUNT_ID = "airlock2faAccountId";
    public static final String DATA_AIRLOCK_2FA_DEVICE_ID = "airlock2faDeviceId";

    private FactorEventPayloadKeys() {
        // utility class
    }
}
