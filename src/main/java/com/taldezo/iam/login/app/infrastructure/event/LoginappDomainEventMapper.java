/*
 * Declares for MapStruct, which generates the implementation at build time, how domain events and
 * their sources become EventPayloadData and EventPayloadSource. toEventPayloadData dispatches on
 * the runtime class of the event across the listed event types, and toEventPayloadSource does the
 * same across the listed source types. The content itself comes from methods selected by name
 * through qualifiedByName. The one hand-written default method builds the payload for sessionless
 * REST endpoint sources as a small key/value map.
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
import com.taldezo.iam.common.infrastructure.event.DomainEventMapper;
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
import com.taldezo.iam.plugin.api.event.ConfigurationContextEventSource;

import java.util.HashMap;
import java.util.Map;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.SubclassMapping;
import org.mapstruct.SubclassMappings;

/**
 * The generated implementation may delegate to the listed mappers, and the names given in
 * qualifiedByName are resolved among them, this interface and what it inherits.
 */
@Mapper(uses = {CommonDomainEventMapper.class, FactorEventMapper.class, OAuth2EventMapper.class, AuthenticationEventMapper.class, FlowEventMapper.class})
public interface LoginappDomainEventMapper extends DomainEventMapper {

    // The generated toEventPayloadData checks the event's runtime class against each source listed
    // here and gives every match its own mapping into EventPayloadData, inheriting this method's
    // configuration. An event type not listed here gets no subclass-specific mapping.
    @SubclassMappings({
            // For every entry, data is filled from the whole event parameter, because source names
            // the parameter rather than a property, through the method named defaultMapping.
            @SubclassMapping(source = AuthenticationMethodChanged.class, target = EventPayloadData.class),
            @SubclassMapping(source = ContextDataChanged.class, target = EventPayloadData.class),
            @SubclassMapping(source = CrontoDeviceActivated.class, target = EventPayloadData.class),
            @SubclassMapping(source = CrontoDeviceDeleted.class, target = EventPayloadData.class),
            @SubclassMapping(source = CrontoLetterOrdered.class, target = EventPayloadData.class),
            @SubclassMapping(source = DeviceTokenDeleted.class, target = EventPayloadData.class),
            @SubclassMapping(source = DeviceTokenRegistered.class, target = EventPayloadData.class),
            @SubclassMapping(source = EmailAddressAdded.class, target = EventPayloadData.class),
            @SubclassMapping(source = EmailAddressChanged.class, target = EventPayloadData.class),
            @SubclassMapping(source = EmailAddressDeleted.class, target = EventPayloadData.class),
            @SubclassMapping(source = MtanTokenDeleted.class, target = EventPayloadData.class),
            @SubclassMapping(source = MtanTokenRegistered.class, target = EventPayloadData.class),
            @SubclassMapping(source = MtanTokenPhoneNumberChanged.class, target = EventPayloadData.class),
            @SubclassMapping(source = OathOtpSecretAdded.class, target = EventPayloadData.class),
            @SubclassMapping(source = OathOtpSecretViewed.class, target = EventPayloadData.class),
            @SubclassMapping(source = PasswordChanged.class, target = EventPayloadData.class),
            @SubclassMapping(source = PasswordLetterOrdered.class, target = EventPayloadData.class),
            @SubclassMapping(source = UserCreated.class, target = EventPayloadData.class),
            @SubclassMapping(source = UserDeleted.class, target = EventPayloadData.class),
            @SubclassMapping(source = UserLocked.class, target = EventPayloadData.class),
            @SubclassMapping(source = UserUnlocked.class, target = EventPayloadData.class),
            @SubclassMapping(source = UserRolesChanged.class, target = EventPayloadData.class),
            @SubclassMapping(source = GenericStepResultEvent.class, target = EventPayloadData.class),
            @SubclassMapping(source = FidoCredentialDeleted.class, target = EventPayloadData.class),
            @SubclassMapping(source = FidoCredentialRegistered.class, target = EventPayloadData.class),
            @SubclassMapping(source = Airlock2FADeviceActivated.class, target = EventPayloadData.class),
            @SubclassMapping(source = Airlock2FADeviceDeleted.class, target = EventPayloadData.class),
            @SubclassMapping(source = Airlock2FADeviceInCooldownUsed.class, target = EventPayloadData.class),
            @SubclassMapping(source = OAuth2UserConsentEvent.class, target = EventPayloadData.class),
            @SubclassMapping(source = AuthenticationFlowSuccessfullyCompleted.class, target = EventPayloadData.class),
            @SubclassMapping(source = LoginFromNewDeviceEvent.class, target = EventPayloadData.class)
    })
    @Mapping(target = "data", source = "event", qualifiedByName = { "defaultMapping" })
    EventPayloadData toEventPayloadData(final DomainEvent event);


    // Source objects get the same dispatch: flow, sessionless REST endpoint and unknown sources
    // are matched by runtime class, and source is filled from the whole parameter through
    // defaultSourceMapping.
    @SubclassMappings({
            // The default method below takes a SessionlessRestEndpointEventSource and returns an
            // EventPayloadSource, so its signature fits the sessionless entry here.
            @SubclassMapping(source = FlowEventSource.class, target = EventPayloadSource.class),
            @SubclassMapping(source = SessionlessRestEndpointEventSource.class, target = EventPayloadSource.class),
            @SubclassMapping(source = UnknownEventSource.class, target = EventPayloadSource.class)
    })
    @Mapping(target = "source", source = "source", qualifiedByName = { "defaultSourceMapping" })
    EventPayloadSource toEventPayloadSource(final EventSource source);

    // Builds the source payload directly. The map always holds sourceType, and holds
    // configurationContext only when the given object also implements
    // ConfigurationContextEventSource.
    default EventPayloadSource mapSessionlessRestEndpointEventSource(SessionlessRestEndpointEventSource source) {
        Map<String, Object> map = new HashMap<>();
        map.put("sourceType", "sessionless-rest");

        // The runtime class of the source decides here, so a sessionless source that carries a
        // configuration context yields a map with both sourceType=sessionless-rest and
        // configurationContext.
        if (source instanceof ConfigurationContextEventSource configurationContextSource) {
            // The context is stored as its toString() text, not as the object itself.
            map.put("configurationContext", configurationContextSource.configurationContext().toString());
        }

        return new EventPayloadSource(map);
    }
}
