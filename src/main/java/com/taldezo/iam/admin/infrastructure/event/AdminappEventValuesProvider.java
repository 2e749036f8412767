/*
 * Builds the logging-context values for a domain event by merging three layers into one map. The
 * first layer is the generic values from the common provider, and the second is admin-app values:
 * user context data and the acting admin's id. The third is event-specific values chosen from a
 * fixed list of providers keyed by event class. The repository is reached through an injected
 * Provider, so it is resolved only when a user event needs it.
 */
package com.taldezo.iam.admin.infrastructure.event;

import com.taldezo.iam.admin.api.domain.model.administrator.AdminEventSource;
import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceDeleted;
import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.event.DomainEventValuesProvider;
import com.taldezo.iam.common.api.domain.model.event.AuthenticationMethodChanged;
import com.taldezo.iam.common.api.domain.model.event.ContextDataChanged;
import com.taldezo.iam.common.api.domain.model.event.CrontoDeviceDeleted;
import com.taldezo.iam.common.api.domain.model.event.DeviceTokenDeleted;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressAdded;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressChanged;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressDeleted;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenDeleted;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenPhoneNumberChanged;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenRegistered;
import com.taldezo.iam.common.api.domain.model.event.UserCreated;
import com.taldezo.iam.common.api.domain.model.event.UserDeleted;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;
import com.taldezo.iam.common.api.domain.model.event.UserLocked;
import com.taldezo.iam.common.api.domain.model.event.UserRolesChanged;
import com.taldezo.iam.common.api.domain.model.event.UserUnlocked;
import com.taldezo.iam.common.infrastructure.event.CommonUserEventValuesProvider.EventValuesProvider;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialDeleted;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.AUTHENTICATION_METHOD_CHANGED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.CONTEXT_DATA_CHANGED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.CRONTO_DEVICE_DELETED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.DEVICE_TOKEN_DELETED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.EMAIL_ADDRESS_ADDED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.EMAIL_ADDRESS_CHANGED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.EMAIL_ADDRESS_DELETED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.MTAN_NUMBER_CHANGED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.MTAN_TOKEN_DELETED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.MTAN_TOKEN_REGISTERED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.USER_CREATED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.USER_DELETED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.USER_LOCKED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.USER_ROLES_CHANGED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonEventValues.USER_UNLOCKED_VALUES;
import static com.taldezo.iam.common.infrastructure.event.CommonUserEventValuesProvider.provideEventSpecificValues;
import static com.taldezo.iam.common.infrastructure.event.CommonUserEventValuesProvider.provideGenericEventValues;
import static com.taldezo.iam.common.infrastructure.event.CommonUserEventValuesProvider.provider;
import static java.util.Collections.emptyMap;
import static java.util.Collections.unmodifiableMap;

/**
 * Provides admin ui specific values for {@link DomainEvent}s that shall be added to the logging context.
 * <p>
 * It adds the generic and event specific values from the common provider but also adds its application specific values.
 */
public final class AdminappEventValuesProvider implements DomainEventValuesProvider {

    /**
     * Mixes common value functions with the two admin-app ones from AdminappEventValues; an event
     * class absent from this list gets no event-specific values from it.
     */
    private static final List<EventValuesProvider<?>> EVENT_SPECIFIC_PROVIDERS = List.of(
            provider(Airlock2FADeviceDeleted.class, AdminappEventValues.AIRLOCK_2FA_DEVICE_DELETED_VALUES),
            provider(AuthenticationMethodChanged.class, AUTHENTICATION_METHOD_CHANGED_VALUES),
            provider(CrontoDeviceDeleted.class, CRONTO_DEVICE_DELETED_VALUES),
            provider(DeviceTokenDeleted.class, DEVICE_TOKEN_DELETED_VALUES),
            provider(EmailAddressAdded.class, EMAIL_ADDRESS_ADDED_VALUES),
            provider(EmailAddressChanged.class, EMAIL_ADDRESS_CHANGED_VALUES),
            provider(EmailAddressDeleted.class, EMAIL_ADDRESS_DELETED_VALUES),
            provider(UserRolesChanged.class, USER_ROLES_CHANGED_VALUES),
            provider(FidoCredentialDeleted.class, AdminappEventValues.FIDO_CREDENTIAL_DELETED_VALUES),
            provider(MtanTokenDeleted.class, MTAN_TOKEN_DELETED_VALUES),
            provider(MtanTokenPhoneNumberChanged.class, MTAN_NUMBER_CHANGED_VALUES),
            provider(MtanTokenRegistered.class, MTAN_TOKEN_REGISTERED_VALUES),
            provider(ContextDataChanged.class, CONTEXT_DATA_CHANGED_VALUES),
            provider(UserLocked.class, USER_LOCKED_VALUES),
            provider(UserUnlocked.class, USER_UNLOCKED_VALUES),
            provider(UserCreated.class, USER_CREATED_VALUES),
            provider(UserDeleted.class, USER_DELETED_VALUES)
    );

    /**
     * Held as a Provider so the repository is fetched only on lookup, not when this class is
     * built.
     */
    private final Provider<ManagedUserRepository> repository;

    @Inject
    public AdminappEventValuesProvider(final Provider<ManagedUserRepository> repository) {
        this.repository = repository;
    }

    @Override
    public Map<String, Object> provideValueMapForEvent(final DomainEvent event) {
        // The merge order sets precedence: each putAll overwrites equal keys, so event-specific
        // values beat admin-app ones, which beat generic ones.
        Map<String, Object> values = new HashMap<>(provideGenericEventValues(event));
        values.putAll(provideApplicationSpecificEventValues(event));
        values.putAll(provideEventSpecificValues(event, EVENT_SPECIFIC_PROVIDERS));

        // The caller receives a read-only view of the merged map.
        return unmodifiableMap(values);
    }

    private Map<String, Object> provideApplicationSpecificEventValues(final DomainEvent event) {
        Map<String, Object> values = new HashMap<>();

        // Only user events trigger a repository lookup; for other events this step adds nothing.
        if (event instanceof UserEvent userEvent) {
            values.putAll(userContextData(userEvent.userId()));
        }

        EventSource source = event.source();
        // Adds the admin id only when the event came from an admin source, under the key
        // "event.source.adminId".
        if (source instanceof AdminEventSource adminSource) {
            values.put("event.source.adminId", adminSource.adminId().getValue());
        }

        return values;
    }

    /**
     * Returns an empty map when no user is found for the id, for example after the user was
     * deleted, so the event is still logged.
     */
    private Map<String, ?> userContextData(final UserId userId) {
        return repository.get().findById(userId)
                .map(user -> user.getContextData().asKeyValueMap())
                .orElse(emptyMap());
    }

}
