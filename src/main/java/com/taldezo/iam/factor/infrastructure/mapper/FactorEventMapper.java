/*
 * Turns FIDO credential and Airlock 2FA device domain events into EventPayloadData. Each default
 * method takes the map that mapAuthenticationDeviceEvent builds for the event and merges it via
 * mergeMaps with a small Map.of holding that factor's identifiers under keys from
 * FactorEventPayloadKeys. It then wraps the merged map in a new payload. The methods share no
 * state and can be called in any order.
 */
package com.taldezo.iam.factor.infrastructure.mapper;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceActivated;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceDeleted;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceInCooldownUsed;
import com.taldezo.iam.common.infrastructure.event.EventPayloadData;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialDeleted;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialRegistered;

import java.util.Map;

import org.mapstruct.Mapper;

import static com.taldezo.iam.base.misc.collection.IamMaps.mergeMaps;
import static com.taldezo.iam.common.infrastructure.mapper.event.CommonDomainEventMapper.mapAuthenticationDeviceEvent;
import static com.taldezo.iam.factor.infrastructure.mapper.FactorEventPayloadKeys.DATA_AIRLOCK_2FA_ACCOUNT_ID;
import static com.taldezo.iam.factor.infrastructure.mapper.FactorEventPayloadKeys.DATA_AIRLOCK_2FA_DEVICE_ID;
import static com.taldezo.iam.factor.infrastructure.mapper.FactorEventPayloadKeys.DATA_FIDO_CREDENTIAL_ID;
import static com.taldezo.iam.factor.infrastructure.mapper.FactorEventPayloadKeys.DATA_FIDO_RELYING_PARTY_ID;

/**
 * Every method has a default body, so an implementing class such as FactorEventMapperImpl inherits
 * all mapping behaviour and needs no members of its own.
 */
@Mapper
public interface FactorEventMapper {


    // ------
    // FIDO
    // ------

    default EventPayloadData mapFidoCredentialDeleted(FidoCredentialDeleted event) {
        // Map.of rejects null values, so a credential whose asString() returns null makes this
        // throw NullPointerException rather than yield a payload without the key.
        return new EventPayloadData(mergeMaps(
                mapAuthenticationDeviceEvent(event),
                Map.of(DATA_FIDO_CREDENTIAL_ID, event.credentialId().asString())
        ));
    }

    default EventPayloadData mapFidoCredentialRegistered(FidoCredentialRegistered event) {
        // The two keys differ ("fidoCredentialId" and "fidoRelyingPartyId"), so Map.of can only
        // fail here on a null credential or relying party ID, not on a duplicate key.
        return new EventPayloadData(mergeMaps(
                mapAuthenticationDeviceEvent(event),
                Map.of(
                        DATA_FIDO_CREDENTIAL_ID, event.credentialId().asString(),
                        DATA_FIDO_RELYING_PARTY_ID, event.relyingPartyId().getId()
                )
        ));
    }

    // --------------
    // Airlock 2FA
    // --------------

    default EventPayloadData mapAirlock2FADeviceActivated(Airlock2FADeviceActivated event) {
        // The account ID comes from getId() and the device ID from the id() accessor; both must be
        // non-null for Map.of.
        return new EventPayloadData(mergeMaps(
                mapAuthenticationDeviceEvent(event),
                Map.of(
                        DATA_AIRLOCK_2FA_ACCOUNT_ID, event.accountId().getId(),
                        DATA_AIRLOCK_2FA_DEVICE_ID, event.deviceId().id()
                )
        ));
    }

    default EventPayloadData mapAirlock2FADeviceDeleted(Airlock2FADeviceDeleted event) {
        // Writes the same two Airlock 2FA keys as the activation mapping, so these entries alone
        // do not tell activation and deletion apart.
        return new EventPayloadData(mergeMaps(
                mapAuthenticationDeviceEvent(event),
                Map.of(
                        DATA_AIRLOCK_2FA_ACCOUNT_ID, event.accountId().getId(),
                        DATA_AIRLOCK_2FA_DEVICE_ID, event.deviceId().id()
                )
        ));
    }

    default EventPayloadData mapAirlock2FADeviceInCooldownUsed(Airlock2FADeviceInCooldownUsed event) {
        // Uses the same account and device entries as the other two Airlock 2FA mappings.
        return new EventPayloadData(mergeMaps(
                mapAuthenticationDeviceEvent(event),
                Map.of(
                        DATA_AIRLOCK_2FA_ACCOUNT_ID, event.accountId().getId(),
                        DATA_AIRLOCK_2FA_DEVICE_ID, event.deviceId().id()
                )
        ));
    }
}
