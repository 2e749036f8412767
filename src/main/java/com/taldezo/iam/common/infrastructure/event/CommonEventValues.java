package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.event.AuthenticationMethodChanged;
import com.taldezo.iam.common.api.domain.model.event.ContextDataChanged;
import com.taldezo.iam.common.api.domain.model.event.CrontoDeviceDeleted;
import com.taldezo.iam.common.api.domain.model.event.DeviceTokenDeleted;
import com.taldezo.iam.common.api.domain.model.event.DeviceTokenRegistered;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressAdded;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressChanged;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressDeleted;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenDeleted;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenPhoneNumberChanged;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenRegistered;
import com.taldezo.iam.common.api.domain.model.event.UserCreated;
import com.taldezo.iam.common.api.domain.model.event.UserDeleted;
import com.taldezo.iam.common.api.domain.model.event.UserLocked;
import com.taldezo.iam.common.api.domain.model.event.UserRolesChanged;
import com.taldezo.iam.common.api.domain.model.event.UserUnlocked;
import com.taldezo.iam.common.domain.model.role.RolesUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Utility class for creating event values maps for all events that the common module implements.
 */
public final class CommonEventValues {

    /**
     * Utility class that should not be instantiated.
     */
    private CommonEventValues() {
    }

    /**
     * Returns a map containing (key,value) pairs extracted from the given event instance.
     */
    public static final Function<CrontoDeviceDeleted, Map<String, Object>> CRONTO_DEVICE_DELETED_VALUES =
            event -> Map.of("event.data.crontoDeviceId", event.deviceId().getInternalId());

    /**
     * Returns a map containing (key,value) pairs extracted from the given event instance.
     */
    public static final Function<DeviceTokenRegistered, Map<String, Object>> DEVICE_TOKEN_REGISTERED_VALUES =
            event -> Map.of("event.data.deviceTokenId", event.deviceTokenId().id());

    /**
     * Returns a map containing (key,value) pairs extracted from the given event instance.
     */
    public static final Function<DeviceTokenDeleted, Map<String, Object>> DEVICE_TOKEN_DELETED_VALUES =
            event -> Map.of("event.data.deviceTokenId", event.deviceTokenId().id());

    /**
     * Returns a map containing (key,value) pairs extracted from the given event instance.
     */
    public static final Function<EmailAddressChanged, Map<String, Object>> EMAIL_ADDRESS_CHANGED_VALUES =
            event -> Map.of(
                    "event.data.oldEmailAddress", event.oldEmailAddress().value(),
                    "event.data.newEmailAddress", event.newEmailAddress().value());

    /**
     * Returns a map containing (key,value) pairs extracted from the given event instance.
     */
    public static final Function<EmailAddressAdded, Map<String, Object>> EMAIL_ADDRESS_ADDED_VALUES =
            event -> Map.of("event.data.newEmailAddress", event.newEmailAddress().value());

    /**
     * Returns a map containing (key,value) pairs extracted from the given event instance.
     */
    public static final Function<EmailAddressDeleted, Map<String, Object>> EMAIL_ADDRESS_DELETED_VALUES =
            event -> Map.of("event.data.oldEmailAddress", event.oldEmailAddress().value());

    /**
     * Returns a map containing (key,value) pairs extracted from the given event instance.
     */
    public static final Function<UserRolesChanged, Map<String, Object>> USER_ROLES_CHANGED_VALUES =
            event -> Map.of(
                    "event.data.oldRoles", RolesUtil.rolesToStringList(event.oldRoles()),
                    "event.data.newRoles", RolesUtil.rolesToStringList(event.newRoles()),
                    "event.data.addedRoles", RolesUtil.rolesToStringList(event.addedRoles()),
                    "event.data.removedRoles", RolesUtil.rolesToStringList(event.removedRoles()));

    /**
     * Returns a map containing (key,value) pairs extracted from the given event instance.
     */
    public static final Function<MtanTokenRegistered, Map<String, Object>> MTAN_TOKEN_REGISTERED_VALUES =
            event -> Map.of("event.data.mtanNumberId", event.mtanNumberId().getId(),
                    "event.data.mtanNewPhoneNumber", event.newPhoneNumber().getValue());

    /**
     * Returns a map containing (key,value) pairs extracted from the given event instance.
     */
    public static final Function<MtanTokenDeleted, Map<String, Object>> MTAN_TOKEN_DELETED_VALUES =
            event -> Map.of("event.data.mtanNumberId", event.mtanNumberId().getId(),
                    "event.data.mtanOldPhoneNumber", event.oldPhoneNumber().getValue());

    /**
     * Returns a map containing (key,value) pairs extracted from the given event instance.
     */
    public static final Function<MtanTokenPhoneNumberChanged, Map<String, Object>> MTAN_NUMBER_CHANGED_VALUES =
            event -> Map.of("event.data.mtanNumberId", event.mtanNumberId().getId(),
                    "event.data.mtanOldPhoneNumber", event.oldPhoneNumber().getValue(),
                    "event.data.mtanNewPhoneNumber", event.newPhoneNumber().getValue());

    /**
     * Returns a map containing (key,value) pairs extracted from the given event instance.
     */
    public static final Function<ContextDataChanged, Map<String, Object>> CONTEXT_DATA_CHANGED_VALUES =  //NOPMD AvoidFieldNameMatchingMethodName
            event -> {
                // A HashMap is used here because Map.of, used above, throws NullPointerException
                // on null values, and old or new values may be missing.
                final Map<String, Object> result = new HashMap<>();
                // If two changes share a name, the later one overwrites the earlier keys.
                for (final ContextDataChanged.ContextDataChange change : event.changes()) {
                    // A null value is left out entirely, so no key ever maps to null.
                    if (change.oldValue() != null) {
                        // Example: a change named "x" with old value "a" and new value null gives
                        // only "event.data.contextDataChanged.x.oldValue" -> "a".
                        result.put(String.format("event.data.contextDataChanged.%s.oldValue", change.name()), change.oldValue());
                    }
                    if (change.newValue() != null) {
                        result.put(String.format("event.data.contextDataChanged.%s.newValue", change.name()), change.newValue());
                    }
                }
                // Read-only view, matching the immutable maps returned by the Map.of functions.
                return Collections.unmodifiableMap(result);
            };

    /**
     * Returns a map containing (key,value) pairs extracted from the given event instance.
     */
    public static final Function<UserLocked, Map<String, Object>> USER_LOCKED_VALUES =
            event -> Map.of("event.data.lockReason", event.lockReason().getResourceKey());

    /**
     * Returns an empty map.
     */
    public static final Function<UserUnlocked, Map<String, Object>> USER_UNLOCKED_VALUES = event -> Collections.emptyMap();

    /**
     * Returns an empty map.
     */
    public static final Function<UserCreated, Map<String, Object>> USER_CREATED_VALUES = event -> Collections.emptyMap();

    /**
     * Returns an empty map.
     */
    public static final Function<UserDeleted, Map<String, Object>> USER_DELETED_VALUES = event -> Collections.emptyMap();

    /**
     * Returns a map containing (key,value) pairs extracted from the given event instance.
     */
    public static final Function<AuthenticationMethodChanged, Map<String, Object>> AUTHENTICATION_METHOD_CHANGED_VALUES =
            event -> {
                // Map.of would reject the null stored for an absent method, hence the HashMap.
                final Map<String, String> result = new HashMap<>();
                // Unlike context data, this key is always present; an empty Optional stores null
                // as its value.
                result.put("event.data.activeAuthenticationMethod", event.activeAuthenticationMethod().map(AuthenticationMethod::getId).orElse(null));
                result.put("event.data.previousAuthenticationMethod", event.previousAuthenticationMethod().map(AuthenticationMethod::getId).orElse(null));
                // unmodifiableMap accepts Map<? extends K, ? extends V>, which lets the
                // String-valued map be returned as Map<String, Object>.
                return Collections.unmodifiableMap(result);
            };
}
