/*
 * Converts domain events and their sources into EventPayloadData and EventPayloadSource objects
 * for the login application. Each public method tests the runtime type of its argument against a
 * fixed chain of instanceof checks. The matching object goes to one of five MapStruct mappers,
 * grouped as common, factor, OAuth2, authentication and flow. A type with no branch falls through
 * to defaultMapping or defaultSourceMapping, and that result is wrapped in a new payload object.
 * The mapper fields are final and this class sets no other state, so the two methods can be called
 * in any order.
 */
package com.taldezo.iam.login.app.infrastructure.event;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceActivated;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceDeleted;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceInCooldownUsed;
import com.taldezo.iam.authentication.api.domain.model.event.AuthenticationFlowSuccessfullyCompleted;
import com.taldezo.iam.authentication.infrastructure.mapper.AuthenticationEventMapper;
import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.domain.model.event.UnknownEventSource;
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
import com.taldezo.iam.common.api.domain.model.event.LoginFromNewDeviceEvent;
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
import com.taldezo.iam.common.infrastructure.event.EventPayloadData;
import com.taldezo.iam.common.infrastructure.event.EventPayloadSource;
import com.taldezo.iam.common.infrastructure.mapper.event.CommonDomainEventMapper;
import com.taldezo.iam.factor.infrastructure.mapper.FactorEventMapper;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialDeleted;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialRegistered;
import com.taldezo.iam.flow.api.domain.model.event.FlowEventSource;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEvent;
import com.taldezo.iam.flow.shared.infrastructure.mapper.FlowEventMapper;
import com.taldezo.iam.login.api.domain.model.event.SessionlessRestEndpointEventSource;
import com.taldezo.iam.oauth2.api.domain.model.event.OAuth2UserConsentEvent;
import com.taldezo.iam.oauth2.infrastructure.mapper.OAuth2EventMapper;

import java.util.Map;

import org.mapstruct.factory.Mappers;

/**
 * Implements LoginappDomainEventMapper by dispatching on concrete types. Each instance obtains its
 * mapper references once, when its fields are initialised.
 */
public class LoginappDomainEventMapperImpl implements LoginappDomainEventMapper {

    /**
     * Mappers.getMapper returns the MapStruct-generated implementation of the interface. This one
     * serves every common event branch and also the UnknownEventSource branch.
     */
    private final CommonDomainEventMapper commonDomainEventMapper = Mappers.getMapper(CommonDomainEventMapper.class);

    /**
     * Used only for the FIDO credential and Airlock 2FA device events.
     */
    private final FactorEventMapper factorEventMapper = Mappers.getMapper(FactorEventMapper.class);

    /**
     * Used only for OAuth2 user consent events.
     */
    private final OAuth2EventMapper oAuth2EventMapper = Mappers.getMapper(OAuth2EventMapper.class);

    /**
     * Used for AuthenticationFlowSuccessfullyCompleted and LoginFromNewDeviceEvent.
     */
    private final AuthenticationEventMapper authenticationEventMapper =
            Mappers.getMapper(AuthenticationEventMapper.class);

    /**
     * Shared by both methods: it maps GenericStepResultEvent payloads and FlowEventSource sources.
     */
    private final FlowEventMapper flowEventMapper = Mappers.getMapper(FlowEventMapper.class);

    /**
     * The first instanceof test that matches picks the mapper. An event that is an instance of
     * several listed types maps through the earliest of those branches. A new event type needs its
     * own branch ahead of any listed supertype, or it takes the other mapping or the default.
     */
    @Override
    public EventPayloadData toEventPayloadData(final DomainEvent event) {
        // Without this guard a null event would fail every instanceof test and reach
        // defaultMapping with null instead of returning null.
        if (event == null) {
            return null;
        }

        // All branches from here through UserRolesChanged go to commonDomainEventMapper, with one
        // mapper method per event type.
        if (event instanceof final AuthenticationMethodChanged authenticationMethodChanged) {
            return commonDomainEventMapper.mapAuthenticationMethodChanged(authenticationMethodChanged);
        } else if (event instanceof final ContextDataChanged contextDataChanged) {
            return commonDomainEventMapper.mapContextDataChanged(contextDataChanged);
        } else if (event instanceof final CrontoDeviceActivated crontoDeviceActivated) {
            return commonDomainEventMapper.mapCrontoDeviceActivated(crontoDeviceActivated);
        } else if (event instanceof final CrontoDeviceDeleted crontoDeviceDeleted) {
            return commonDomainEventMapper.mapCrontoDeviceDeleted(crontoDeviceDeleted);
        } else if (event instanceof final CrontoLetterOrdered crontoLetterOrdered) {
            return commonDomainEventMapper.mapCrontoLetterOrdered(crontoLetterOrdered);
        } else if (event instanceof final DeviceTokenDeleted deviceTokenDeleted) {
            return commonDomainEventMapper.mapDeviceTokenDeleted(deviceTokenDeleted);
        } else if (event instanceof final DeviceTokenRegistered deviceTokenRegistered) {
            return commonDomainEventMapper.mapDeviceTokenRegistered(deviceTokenRegistered);
        } else if (event instanceof final EmailAddressAdded emailAddressAdded) {
            return commonDomainEventMapper.mapEmailAddressAdded(emailAddressAdded);
        } else if (event instanceof final EmailAddressChanged emailAddressChanged) {
            return commonDomainEventMapper.mapEmailAddressChanged(emailAddressChanged);
        } else if (event instanceof final EmailAddressDeleted emailAddressDeleted) {
            return commonDomainEventMapper.mapEmailAddressDeleted(emailAddressDeleted);
        } else if (event instanceof final MtanTokenDeleted mtanTokenDeleted) {
            return commonDomainEventMapper.mapMtanTokenDeleted(mtanTokenDeleted);
        } else if (event instanceof final MtanTokenRegistered mtanTokenRegistered) {
            return commonDomainEventMapper.mapMtanTokenRegistered(mtanTokenRegistered);
        } else if (event instanceof final MtanTokenPhoneNumberChanged mtanTokenPhoneNumberChanged) {
            return commonDomainEventMapper.mapMtanTokenPhoneNumberChanged(mtanTokenPhoneNumberChanged);
        } else if (event instanceof final OathOtpSecretAdded oathOtpSecretAdded) {
            return commonDomainEventMapper.mapMapOathOtpSecretAdded(oathOtpSecretAdded);
        } else if (event instanceof final OathOtpSecretViewed oathOtpSecretViewed) {
            return commonDomainEventMapper.mapOathOtpSecretViewed(oathOtpSecretViewed);
        } else if (event instanceof final PasswordChanged passwordChanged) {
            return commonDomainEventMapper.mapPasswordChanged(passwordChanged);
        } else if (event instanceof final PasswordLetterOrdered passwordLetterOrdered) {
            return commonDomainEventMapper.mapPasswordLetterOrdered(passwordLetterOrdered);
        } else if (event instanceof final UserCreated userCreated) {
            return commonDomainEventMapper.mapUserCreated(userCreated);
        } else if (event instanceof final UserDeleted userDeleted) {
            return commonDomainEventMapper.mapUserDeleted(userDeleted);
        } else if (event instanceof final UserLocked userLocked) {
            return commonDomainEventMapper.mapUserLocked(userLocked);
        } else if (event instanceof final UserUnlocked userUnlocked) {
            return commonDomainEventMapper.mapUserUnlocked(userUnlocked);
        } else if (event instanceof final UserRolesChanged userRolesChanged) {
            return commonDomainEventMapper.mapUserRolesChanged(userRolesChanged);
        } else if (event instanceof final GenericStepResultEvent genericStepResultEvent) {
            return flowEventMapper.mapGenericStepResultEvent(genericStepResultEvent);
        } else if (event instanceof final FidoCredentialDeleted fidoCredentialDeleted) {
            return factorEventMapper.mapFidoCredentialDeleted(fidoCredentialDeleted);
        } else if (event instanceof final FidoCredentialRegistered fidoCredentialRegistered) {
            return factorEventMapper.mapFidoCredentialRegistered(fidoCredentialRegistered);
        } else if (event instanceof final Airlock2FADeviceActivated airlock2FADeviceActivated) {
            return factorEventMapper.mapAirlock2FADeviceActivated(airlock2FADeviceActivated);
        } else if (event instanceof final Airlock2FADeviceDeleted airlock2FADeviceDeleted) {
            return factorEventMapper.mapAirlock2FADeviceDeleted(airlock2FADeviceDeleted);
        } else if (event instanceof final Airlock2FADeviceInCooldownUsed airlock2FADeviceInCooldownUsed) {
            return factorEventMapper.mapAirlock2FADeviceInCooldownUsed(airlock2FADeviceInCooldownUsed);
        } else if (event instanceof final OAuth2UserConsentEvent oAuth2UserConsentEvent) {
            return oAuth2EventMapper.mapOAuth2UserConsent(oAuth2UserConsentEvent);
        } else if (event instanceof final AuthenticationFlowSuccessfullyCompleted authentication) {
            return authenticationEventMapper.mapAuthenticationFlowSuccessfullyCompleted(authentication);
        } else if (event instanceof final LoginFromNewDeviceEvent loginFromNewDeviceEvent) {
            return authenticationEventMapper.mapLoginFromNewDevice(loginFromNewDeviceEvent);
        } else {
            // Any other event, for example a type added to the domain without a branch here, skips
            // the MapStruct mappers. It is turned into data by defaultMapping and wrapped in a
            // fresh EventPayloadData.
            return new EventPayloadData(defaultMapping(event));
        }
    }

    /**
     * Mirrors toEventPayloadData for sources: a null source gives null, three source types have
     * dedicated mappings, and every other source uses defaultSourceMapping.
     */
    @Override
    public EventPayloadSource toEventPayloadSource(final EventSource source) {
        if (source == null) {
            return null;
        }

        // Flow sources reuse flowEventMapper, the same instance that handles
        // GenericStepResultEvent payloads.
        if (source instanceof final FlowEventSource flowEventSource) {
            return flowEventMapper.mapFlowEventSource(flowEventSource);
        } else if (source instanceof final SessionlessRestEndpointEventSource sessionlessRestEndpointEventSource) {
            // This branch calls mapSessionlessRestEndpointEventSource on this instance rather than
            // on one of the mapper fields.
            return mapSessionlessRestEndpointEventSource(sessionlessRestEndpointEventSource);
        } else if (source instanceof final UnknownEventSource unknownEventSource) {
            // UnknownEventSource has an explicit branch, so it gets the common mapper's conversion
            // rather than the generic defaultSourceMapping fallback.
            return commonDomainEventMapper.mapUnknownEventSource(unknownEventSource);
        } else {
            // The result of defaultSourceMapping is wrapped in a new EventPayloadSource for
            // sources no branch recognises.
            return new EventPayloadSource(defaultSourceMapping(source));
        }
    }

}
