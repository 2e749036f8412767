/*
 * Converts domain events into payload maps wrapped in EventPayloadData, and an unknown event
 * source into an EventPayloadSource, with every conversion written as a method body on this
 * MapStruct mapper interface. Device events share a static helper that records the authentication
 * method id. Richer events merge that base map with event-specific maps through IamMaps.mergeMaps.
 * Events with nothing extra to record get an empty payload. Keys all come from
 * CommonEventPayloadKeys, and the maps built with Map.of throw on a null value or on a key
 * repeated within one call.
 */
package com.taldezo.iam.common.infrastructure.mapper.event;

import com.taldezo.iam.base.domain.model.event.UnknownEventSource;
import com.taldezo.iam.base.misc.collection.IamMaps;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.event.AuthenticationDeviceAdded;
import com.taldezo.iam.common.api.domain.model.event.AuthenticationDeviceDeleted;
import com.taldezo.iam.common.api.domain.model.event.AuthenticationDeviceEvent;
import com.taldezo.iam.common.api.domain.model.event.AuthenticationDeviceUsed;
import com.taldezo.iam.common.api.domain.model.event.AuthenticationMethodChanged;
import com.taldezo.iam.common.api.domain.model.event.ContextDataChanged;
import com.taldezo.iam.common.api.domain.model.event.CrontoDeviceActivated;
import com.taldezo.iam.common.api.domain.model.event.CrontoDeviceDeleted;
import com.taldezo.iam.common.api.domain.model.event.CrontoLetterOrdered;
import com.taldezo.iam.common.api.domain.model.event.DeviceTokenDeleted;
import com.taldezo.iam.common.api.domain.model.event.DeviceTokenRegistered;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressAdded;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressChanged;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressDeleted;
import com.taldezo.iam.common.api.domain.model.event.EventWithOldPhoneNumber;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenDeleted;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenPhoneNumberChanged;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenRegistered;
import com.taldezo.iam.common.api.domain.model.event.OathOtpSecretAdded;
import com.taldezo.iam.common.api.domain.model.event.OathOtpSecretViewed;
import com.taldezo.iam.common.api.domain.model.event.PasswordChanged;
import com.taldezo.iam.common.api.domain.model.event.PasswordLetterOrdered;
import com.taldezo.iam.common.api.domain.model.event.UserCreated;
import com.taldezo.iam.common.api.domain.model.event.UserDeleted;
import com.taldezo.iam.common.api.domain.model.event.UserLocked;
import com.taldezo.iam.common.api.domain.model.event.UserRolesChanged;
import com.taldezo.iam.common.api.domain.model.event.UserUnlocked;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.common.infrastructure.event.EventPayloadData;
import com.taldezo.iam.common.infrastructure.event.EventPayloadSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mapstruct.Mapper;

@Mapper
public interface CommonDomainEventMapper {

    /**
     * Base payload for every device event: the authentication method id under its key. A null
     * authentication method fails at getId(), and a null id makes Map.of throw, so a device event
     * never yields a partial payload. Being static, it can be called from the default methods
     * below and merged with their event-specific maps.
     */
    static Map<String, Object> mapAuthenticationDeviceEvent(AuthenticationDeviceEvent event) {
        return Map.of(CommonEventPayloadKeys.DATA_AUTHENTICATION_METHOD, event.authenticationMethod().getId());
    }

    /**
     * Returns the same map as mapAuthenticationDeviceEvent; mapMtanTokenPhoneNumberChanged builds
     * on it.
     */
    default Map<String, Object> mapAuthenticationDeviceChangedEvent(AuthenticationDeviceEvent event) {
        return mapAuthenticationDeviceEvent(event);
    }

    /**
     * This method and the two after it return the base device map unchanged, one method per
     * concrete device event type.
     */
    default Map<String, Object> mapAuthenticationDeviceAdded(AuthenticationDeviceAdded event) {
        return mapAuthenticationDeviceEvent(event);
    }

    default Map<String, Object> mapAuthenticationDeviceDeleted(AuthenticationDeviceDeleted event) {
        return mapAuthenticationDeviceEvent(event);
    }

    default Map<String, Object> mapAuthenticationDeviceUsed(AuthenticationDeviceUsed event) {
        return mapAuthenticationDeviceEvent(event);
    }

    /**
     * Records the phone number before the change, shared by MTAN deletion and phone-number change
     * so both write it under the same key.
     */
    default Map<String, Object> mapEventWithOldPhoneNumber(EventWithOldPhoneNumber event) {
        return Map.of(CommonEventPayloadKeys.DATA_OLD_PHONE_NUMBER, event.oldPhoneNumber().getValue());
    }

    /**
     * Device base map plus the device token id; mapDeviceTokenRegistered below builds the same
     * two-key shape.
     */
    default EventPayloadData mapDeviceTokenDeleted(DeviceTokenDeleted event) {
        return new EventPayloadData(IamMaps.mergeMaps(
                mapAuthenticationDeviceEvent(event),
                Map.of(CommonEventPayloadKeys.DATA_DEVICE_TOKEN_ID, event.deviceTokenId().id())
        ));
    }

    default EventPayloadData mapDeviceTokenRegistered(DeviceTokenRegistered event) {
        return new EventPayloadData(IamMaps.mergeMaps(
                mapAuthenticationDeviceEvent(event),
                Map.of(CommonEventPayloadKeys.DATA_DEVICE_TOKEN_ID, event.deviceTokenId().id())
        ));
    }

    /**
     * Merges three maps, so the payload has three keys: authenticationMethod, oldPhoneNumber and
     * mtanNumberId.
     */
    default EventPayloadData mapMtanTokenDeleted(MtanTokenDeleted event) {
        return new EventPayloadData(IamMaps.mergeMaps(
                mapAuthenticationDeviceEvent(event),
                mapEventWithOldPhoneNumber(event),
                Map.of(CommonEventPayloadKeys.DATA_MTAN_NUMBER_ID, event.mtanNumberId().getId())
        ));
    }

    /**
     * Registration has no previous number, so only the new phone number is recorded alongside the
     * method id and MTAN number id.
     */
    default EventPayloadData mapMtanTokenRegistered(MtanTokenRegistered event) {
        return new EventPayloadData(IamMaps.mergeMaps(
                mapAuthenticationDeviceEvent(event),
                Map.of(CommonEventPayloadKeys.DATA_MTAN_NUMBER_ID, event.mtanNumberId().getId(),
                        CommonEventPayloadKeys.DATA_NEW_PHONE_NUMBER, event.newPhoneNumber().getValue())
        ));
    }

    /**
     * Carries both old and new phone numbers plus the method id and MTAN number id, four keys in
     * total.
     */
    default EventPayloadData mapMtanTokenPhoneNumberChanged(MtanTokenPhoneNumberChanged event) {
        return new EventPayloadData(IamMaps.mergeMaps(
                mapAuthenticationDeviceChangedEvent(event),
                mapEventWithOldPhoneNumber(event),
                Map.of(CommonEventPayloadKeys.DATA_MTAN_NUMBER_ID, event.mtanNumberId().getId(),
                        CommonEventPayloadKeys.DATA_NEW_PHONE_NUMBER, event.newPhoneNumber().getValue())
        ));
    }

    /**
     * Stores the lock reason's resource key rather than the reason object, so the payload value is
     * a single string.
     */
    default EventPayloadData mapUserLocked(UserLocked event) {
        return new EventPayloadData(Map.of(CommonEventPayloadKeys.DATA_LOCK_REASON, event.lockReason().getResourceKey()));
    }

    /**
     * These events record no extra fields, so the payload map is empty.
     */
    default EventPayloadData mapUserCreated(UserCreated event) {
        return new EventPayloadData(Collections.emptyMap());
    }

    default EventPayloadData mapUserDeleted(UserDeleted event) {
        return new EventPayloadData(Collections.emptyMap());
    }

    default EventPayloadData mapUserUnlocked(UserUnlocked event) {
        return new EventPayloadData(Collections.emptyMap());
    }

    /**
     * Added and removed roles are stored as string lists from RolesUtil, each under its own key,
     * so both sides of the change are read from one payload.
     */
    default EventPayloadData mapUserRolesChanged(UserRolesChanged event) {
        return new EventPayloadData(
                Map.of(CommonEventPayloadKeys.DATA_ADDED_ROLES, RolesUtil.rolesToStringList(event.addedRoles()),
                        CommonEventPayloadKeys.DATA_REMOVED_ROLES, RolesUtil.rolesToStringList(event.removedRoles()))
        );
    }

    default EventPayloadData mapEmailAddressDeleted(EmailAddressDeleted event) {
        return new EventPayloadData(
                Map.of(CommonEventPayloadKeys.DATA_OLD_EMAIL, event.oldEmailAddress().value()));
    }

    default EventPayloadData mapEmailAddressAdded(EmailAddressAdded event) {
        return new EventPayloadData(
                Map.of(CommonEventPayloadKeys.DATA_NEW_EMAIL, event.newEmailAddress().value()));
    }

    /**
     * Holds both addresses under separate keys, with value() unwrapping each address object.
     */
    default EventPayloadData mapEmailAddressChanged(EmailAddressChanged event) {
        return new EventPayloadData(
                Map.of(CommonEventPayloadKeys.DATA_NEW_EMAIL, event.newEmailAddress().value(),
                        CommonEventPayloadKeys.DATA_OLD_EMAIL, event.oldEmailAddress().value())
        );
    }

    /**
     * Either side may be absent, and an absent Optional is stored as an empty string because
     * Map.of rejects null values. For example, with no previous method,
     * previousAuthenticationMethod is the empty string and activeAuthenticationMethod is the new
     * method's id.
     */
    default EventPayloadData mapAuthenticationMethodChanged(AuthenticationMethodChanged event) {
        return new EventPayloadData(
                        Map.of(CommonEventPayloadKeys.DATA_ACTIVE_AUTHENTICATION_METHOD,
                                        event.activeAuthenticationMethod().map(AuthenticationMethod::getId).orElse(""),
                                CommonEventPayloadKeys.DATA_PREVIOUS_AUTHENTICATION_METHOD,
                                        event.previousAuthenticationMethod().map(AuthenticationMethod::getId).orElse(""))
                );
    }

    /**
     * Cronto devices are identified by their display id, merged with the device base map;
     * activation below uses the same shape.
     */
    default EventPayloadData mapCrontoDeviceDeleted(CrontoDeviceDeleted event) {
        return new EventPayloadData(IamMaps.mergeMaps(
                mapAuthenticationDeviceEvent(event),
                Map.of(CommonEventPayloadKeys.DATA_CRONTO_DEVICE_ID, event.deviceId().getDisplayId())
        ));
    }

    default EventPayloadData mapCrontoDeviceActivated(CrontoDeviceActivated event) {
        return new EventPayloadData(IamMaps.mergeMaps(
                mapAuthenticationDeviceEvent(event),
                Map.of(CommonEventPayloadKeys.DATA_CRONTO_DEVICE_ID, event.deviceId().getDisplayId())
        ));
    }

    default EventPayloadData mapCrontoLetterOrdered(CrontoLetterOrdered event) {
        return new EventPayloadData(Collections.emptyMap());
    }


    /**
     * Nests the whole list from mapContextDataChanges under one key, so all changes of one event
     * travel in a single entry.
     */
    default EventPayloadData mapContextDataChanged(ContextDataChanged event) {
        return new EventPayloadData(
                Map.of(CommonEventPayloadKeys.DATA_CONTEXT_DATA_CHANGES, mapContextDataChanges(event.changes()))
        );
    }

    /**
     * Secret events record no payload fields; no secret value is put into the map.
     */
    default EventPayloadData mapMapOathOtpSecretAdded(OathOtpSecretAdded event) {
        return new EventPayloadData(Collections.emptyMap());
    }

    default EventPayloadData mapOathOtpSecretViewed(OathOtpSecretViewed event) {
        return new EventPayloadData(Collections.emptyMap());
    }

    default EventPayloadData mapPasswordChanged(PasswordChanged event) {
        return new EventPayloadData(Collections.emptyMap());
    }

    default EventPayloadData mapPasswordLetterOrdered(PasswordLetterOrdered event) {
        return new EventPayloadData(Collections.emptyMap());
    }

    /**
     * Each change becomes a one-entry map from the change's name to its old and new values. For
     * example, a change named locale from de to en gives {locale={oldValue=de, newValue=en}}. List
     * order follows the set's iteration order, and a null name makes Map.of throw.
     */
    default List<Map<String, Map<String, Object>>> mapContextDataChanges(
            Set<ContextDataChanged.ContextDataChange> contextDataChanges) {
        return contextDataChanges.stream().map(contextDataChange -> Map.of(contextDataChange.name(), mapContextDataChange(contextDataChange))).toList();
    }

    /**
     * Uses a HashMap rather than Map.of so that null sides can simply be left out. With old null
     * and new en the result is {newValue=en}, and a change with both sides null maps to an empty
     * map.
     */
    default Map<String, Object> mapContextDataChange(ContextDataChanged.ContextDataChange contextDataChange) {
        var mappedContextDataChange = new HashMap<String, Object>();

        if (contextDataChange.oldValue() != null) {
            mappedContextDataChange.put(CommonEventPayloadKeys.DATA_OLD_VALUE, contextDataChange.oldValue());
        }

        if (contextDataChange.newValue() != null) {
            mappedContextDataChange.put(CommonEventPayloadKeys.DATA_NEW_VALUE, contextDataChange.newValue());
        }

        return mappedContextDataChange;
    }

    /**
     * The source argument is not read; every unknown source yields the same single-entry map with
     * sourceType set to unknown.
     */
    default EventPayloadSource mapUnknownEventSource(UnknownEventSource ignoredSource) {
        return new EventPayloadSource(Map.of(CommonEventPayloadKeys.SOURCE_TYPE, "unknown"));
    }
}
