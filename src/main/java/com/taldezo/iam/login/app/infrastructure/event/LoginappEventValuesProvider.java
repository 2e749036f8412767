/*
 * Builds the key-to-value map that describes a domain event, in three layers merged in a fixed
 * order: generic values every event gets, application values from the injected value-map provider
 * plus details of the event source, and values chosen by the event's concrete type from a static
 * table of per-type providers. Each layer is added with putAll onto one HashMap, so a key from a
 * later layer replaces the same key from an earlier one. Event-specific values therefore beat
 * application values, which beat generic ones. The merged map is handed back as an unmodifiable
 * map.
 */
package com.taldezo.iam.login.app.infrastructure.event;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceActivated;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceDeleted;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceInCooldownUsed;
import com.taldezo.iam.authentication.api.domain.model.event.AuthenticationFlowSuccessfullyCompleted;
import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.infrastructure.event.DomainEventValuesProvider;
import com.taldezo.iam.common.api.domain.model.event.AuthenticationMethodChanged;
import com.taldezo.iam.common.api.domain.model.event.ContextDataChanged;
import com.taldezo.iam.common.api.domain.model.event.CrontoDeviceActivated;
import com.taldezo.iam.common.api.domain.model.event.CrontoDeviceDeleted;
import com.taldezo.iam.common.api.domain.model.event.DeviceTokenDeleted;
import com.taldezo.iam.common.api.domain.model.event.DeviceTokenRegistered;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressAdded;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressChanged;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressDeleted;
import com.taldezo.iam.common.api.domain.model.event.LoginFromNewDeviceEvent;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenDeleted;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenPhoneNumberChanged;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenRegistered;
import com.taldezo.iam.common.api.domain.model.event.PasswordChanged;
import com.taldezo.iam.common.api.domain.model.event.UserCreated;
import com.taldezo.iam.common.api.domain.model.event.UserLocked;
import com.taldezo.iam.common.api.domain.model.event.UserUnlocked;
import com.taldezo.iam.common.infrastructure.event.CommonEventValues;
import com.taldezo.iam.common.infrastructure.event.CommonUserEventValuesProvider;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialDeleted;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialRegistered;
import com.taldezo.iam.flow.api.domain.model.event.FlowEventSource;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEvent;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.oauth2.api.domain.model.event.OAuth2UserConsentEvent;
import com.taldezo.iam.plugin.api.event.ConfigurationContextEventSource;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state besides the injected provider, so one instance can serve every event.
 */
public final class LoginappEventValuesProvider implements DomainEventValuesProvider {

	/**
	 * Pairs each event class with the values it contributes, either as a prepared values constant
	 * or, for GenericStepResultEvent, as a method reference. To cover another event type, add a
	 * pairing here. How an event is matched against these entries is decided inside
	 * provideEventSpecificValues, not in this class.
	 */
	private static final List<CommonUserEventValuesProvider.EventValuesProvider<?>> EVENT_SPECIFIC_PROVIDERS = List.of(
		CommonUserEventValuesProvider.provider(Airlock2FADeviceActivated.class,
			LoginappEventValues.AIRLOCK_2FA_DEVICE_ACTIVATED_VALUES),
		CommonUserEventValuesProvider.provider(Airlock2FADeviceDeleted.class,
			LoginappEventValues.AIRLOCK_2FA_DEVICE_DELETED_VALUES),
		CommonUserEventValuesProvider.provider(Airlock2FADeviceInCooldownUsed.class,
			LoginappEventValues.AIRLOCK_2FA_DEVICE_IN_COOLDOWN_USED_VALUES),
		CommonUserEventValuesProvider.provider(AuthenticationFlowSuccessfullyCompleted.class,
			LoginappEventValues.AUTHENTICATION_SUCCESSFUL_VALUES),
		CommonUserEventValuesProvider.provider(AuthenticationMethodChanged.class,
			CommonEventValues.AUTHENTICATION_METHOD_CHANGED_VALUES),
		CommonUserEventValuesProvider.provider(DeviceTokenRegistered.class,
			CommonEventValues.DEVICE_TOKEN_REGISTERED_VALUES),
		CommonUserEventValuesProvider.provider(DeviceTokenDeleted.class, CommonEventValues.DEVICE_TOKEN_DELETED_VALUES),
		CommonUserEventValuesProvider.provider(CrontoDeviceActivated.class,
			LoginappEventValues.CRONTO_DEVICE_ACTIVATED_VALUES),
		CommonUserEventValuesProvider.provider(CrontoDeviceDeleted.class, CommonEventValues.CRONTO_DEVICE_DELETED_VALUES),
		CommonUserEventValuesProvider.provider(EmailAddressAdded.class, CommonEventValues.EMAIL_ADDRESS_ADDED_VALUES),
		CommonUserEventValuesProvider.provider(EmailAddressChanged.class, CommonEventValues.EMAIL_ADDRESS_CHANGED_VALUES),
		CommonUserEventValuesProvider.provider(EmailAddressDeleted.class, CommonEventValues.EMAIL_ADDRESS_DELETED_VALUES),
		CommonUserEventValuesProvider.provider(FidoCredentialRegistered.class,
			LoginappEventValues.FIDO_CREDENTIAL_REGISTERED_VALUES),
		CommonUserEventValuesProvider.provider(FidoCredentialDeleted.class,
			LoginappEventValues.FIDO_CREDENTIAL_DELETED_VALUES),
		CommonUserEventValuesProvider.provider(LoginFromNewDeviceEvent.class,
			LoginappEventValues.LOGIN_FROM_NEW_DEVICE_VALUES),
		CommonUserEventValuesProvider.provider(MtanTokenDeleted.class, CommonEventValues.MTAN_TOKEN_DELETED_VALUES),
		CommonUserEventValuesProvider.provider(MtanTokenPhoneNumberChanged.class,
			CommonEventValues.MTAN_NUMBER_CHANGED_VALUES),
		CommonUserEventValuesProvider.provider(MtanTokenRegistered.class, CommonEventValues.MTAN_TOKEN_REGISTERED_VALUES),
		CommonUserEventValuesProvider.provider(OAuth2UserConsentEvent.class, LoginappEventValues.OAUTH2_USER_CONSENT_VALUES),
		CommonUserEventValuesProvider.provider(PasswordChanged.class, LoginappEventValues.PASSWORD_CHANGED_VALUES),
		CommonUserEventValuesProvider.provider(ContextDataChanged.class, CommonEventValues.CONTEXT_DATA_CHANGED_VALUES),
		CommonUserEventValuesProvider.provider(UserLocked.class, CommonEventValues.USER_LOCKED_VALUES),
		CommonUserEventValuesProvider.provider(UserUnlocked.class, CommonEventValues.USER_UNLOCKED_VALUES),
		CommonUserEventValuesProvider.provider(UserCreated.class, CommonEventValues.USER_CREATED_VALUES),
		CommonUserEventValuesProvider.provider(UserUnlocked.class, CommonEventValues.USER_UNLOCKED_VALUES),
		CommonUserEventValuesProvider.provider(GenericStepResultEvent.class,
			GenericStepResultEventValuesProvider::provideValues));
	/**
	 * Held as a Jakarta Provider and resolved with get() each time event values are built, so the
	 * ValueMapProvider is not fixed when this object is constructed.
	 */
	private final Provider<ValueMapProvider> configuredValueMapProviders;

	@Inject
	public LoginappEventValuesProvider(final Provider<ValueMapProvider> configuredValueMapProviders) {
		this.configuredValueMapProviders = configuredValueMapProviders;
	}

	@Override
	public Map<String, Object> provideValueMapForEvent(final DomainEvent event) {
		// Copies the generic values into a mutable HashMap so the later layers can be merged into
		// it.
		final Map<String, Object> values = new HashMap<>(CommonUserEventValuesProvider.provideGenericEventValues(event));
		values.putAll(provideApplicationSpecificEventValues(event));
		// Merged last, so an event-type provider that also sets a key such as event.source.flowId
		// would override the value taken from the flow source.
		values.putAll(CommonUserEventValuesProvider.provideEventSpecificValues(event, EVENT_SPECIFIC_PROVIDERS));
		// Callers get a read-only view; any put on the result throws
		// UnsupportedOperationException.
		return Collections.unmodifiableMap(values);
	}

	/**
	 * Starts from the configured value map and adds keys that depend on which interfaces the
	 * event's source implements. A source can match both checks, and then both the configuration
	 * context key and the flow keys are added.
	 */
	private Map<String, Object> provideApplicationSpecificEventValues(final DomainEvent event) {
		// Copied into a new HashMap so the puts below never write into the provider's own map.
		final Map<String, Object> values = new HashMap<>(configuredValueMapProviders.get().provideValueMap());
		final EventSource source = event.source();
		// Pattern-matching instanceof is false for a null source, so an event without a source
		// yields only the configured values.
		if (source instanceof final ConfigurationContextEventSource contextSource) {
			values.put("event.source.configurationContext", contextSource.configurationContext().toString());
		}
		if (source instanceof final FlowEventSource flowSource) {
			// stepId and applicationId are optional: when absent their keys are left out rather
			// than set to null. flowId, by contrast, is written for every flow source.
			if (flowSource.stepId().isPresent()) {
				values.put("event.source.stepId", flowSource.stepId().get().toString());
			}
			if (flowSource.applicationId().isPresent()) {
				values.put("event.source.applicationId", flowSource.applicationId().get().toString());
			}
			// Unlike the other source values, this one is not converted with toString; it is
			// stored as whatever getFlowId returns.
			values.put("event.source.flowId", flowSource.flowId().getFlowId());
		}
		return values;
	}

}
