/*
 * Implements ServiceContainerDomainEventMapper by explicit type dispatch. Both methods return null
 * for null input. They then test the argument against each known type in the order declared on the
 * interface and return the result of the first matching type-specific method. Event types go to a
 * CommonDomainEventMapper instance. Sources go either to that instance or to the interface's own
 * default method for ServiceContainerTaskEventSource. Anything unmatched is converted by the
 * inherited defaultMapping or defaultSourceMapping and wrapped in the payload type. EventFactories
 * obtains this class through Mappers.getMapper and shares it with the OutboxEventSerializer it
 * builds.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.event;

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
import com.taldezo.iam.servicecontainer.app.domain.model.event.ServiceContainerTaskEventSource;

import java.util.Map;

import org.mapstruct.factory.Mappers;

public class ServiceContainerDomainEventMapperImpl implements ServiceContainerDomainEventMapper {

    /**
     * The delegate is looked up once per mapper instance, and all type-specific event mappings and
     * the UnknownEventSource mapping go through it.
     */
    private final CommonDomainEventMapper commonDomainEventMapper = Mappers.getMapper(CommonDomainEventMapper.class);

    @Override
    public EventPayloadData toEventPayloadData(DomainEvent event) {
        // A null event yields a null payload rather than an exception, so callers must allow for
        // null.
        if (event == null) {
            return null;
        }

        // The checks run top to bottom and the first match returns. For example, a UserLocked
        // event fails 19 checks and is handled by the 20th. Adding a type means adding a check
        // here in the same position as its entry on the interface.
        if (event instanceof AuthenticationMethodChanged) {
            return commonDomainEventMapper.mapAuthenticationMethodChanged((AuthenticationMethodChanged) event);
        }
        if (event instanceof ContextDataChanged) {
            return commonDomainEventMapper.mapContextDataChanged((ContextDataChanged) event);
        }
        if (event instanceof CrontoDeviceActivated) {
            return commonDomainEventMapper.mapCrontoDeviceActivated((CrontoDeviceActivated) event);
        }
        if (event instanceof CrontoDeviceDeleted) {
            return commonDomainEventMapper.mapCrontoDeviceDeleted((CrontoDeviceDeleted) event);
        }
        if (event instanceof CrontoLetterOrdered) {
            return commonDomainEventMapper.mapCrontoLetterOrdered((CrontoLetterOrdered) event);
        }
        if (event instanceof DeviceTokenDeleted) {
            return commonDomainEventMapper.mapDeviceTokenDeleted((DeviceTokenDeleted) event);
        }
        if (event instanceof DeviceTokenRegistered) {
            return commonDomainEventMapper.mapDeviceTokenRegistered((DeviceTokenRegistered) event);
        }
        if (event instanceof EmailAddressAdded) {
            return commonDomainEventMapper.mapEmailAddressAdded((EmailAddressAdded) event);
        }
        if (event instanceof EmailAddressChanged) {
            return commonDomainEventMapper.mapEmailAddressChanged((EmailAddressChanged) event);
        }
        if (event instanceof EmailAddressDeleted) {
            return commonDomainEventMapper.mapEmailAddressDeleted((EmailAddressDeleted) event);
        }
        if (event instanceof MtanTokenDeleted) {
            return commonDomainEventMapper.mapMtanTokenDeleted((MtanTokenDeleted) event);
        }
        if (event instanceof MtanTokenRegistered) {
            return commonDomainEventMapper.mapMtanTokenRegistered((MtanTokenRegistered) event);
        }
        if (event instanceof MtanTokenPhoneNumberChanged) {
            return commonDomainEventMapper.mapMtanTokenPhoneNumberChanged((MtanTokenPhoneNumberChanged) event);
        }
        if (event instanceof OathOtpSecretAdded) {
            return commonDomainEventMapper.mapMapOathOtpSecretAdded((OathOtpSecretAdded) event);
        }
        if (event instanceof OathOtpSecretViewed) {
            return commonDomainEventMapper.mapOathOtpSecretViewed((OathOtpSecretViewed) event);
        }
        if (event instanceof PasswordChanged) {
            return commonDomainEventMapper.mapPasswordChanged((PasswordChanged) event);
        }
        if (event instanceof PasswordLetterOrdered) {
            return commonDomainEventMapper.mapPasswordLetterOrdered((PasswordLetterOrdered) event);
        }
        if (event instanceof UserCreated) {
            return commonDomainEventMapper.mapUserCreated((UserCreated) event);
        }
        if (event instanceof UserDeleted) {
            return commonDomainEventMapper.mapUserDeleted((UserDeleted) event);
        }
        if (event instanceof UserLocked) {
            return commonDomainEventMapper.mapUserLocked((UserLocked) event);
        }
        if (event instanceof UserUnlocked) {
            return commonDomainEventMapper.mapUserUnlocked((UserUnlocked) event);
        }
        if (event instanceof UserRolesChanged) {
            return commonDomainEventMapper.mapUserRolesChanged((UserRolesChanged) event);
        }
        // This is reached only for an event that matches none of the 22 types above. Its data map
        // comes from the inherited defaultMapping and is wrapped unchanged in a new
        // EventPayloadData.
        Map<String, Object> data = null;
        data = defaultMapping(event);

        EventPayloadData eventPayloadData = new EventPayloadData(data);

        return eventPayloadData;
    }

    @Override
    public EventPayloadSource toEventPayloadSource(EventSource source) {
        // A null source yields a null payload, mirroring toEventPayloadData.
        if (source == null) {
            return null;
        }

        // This delegates to the interface's default method, so the result is always the fixed
        // service-container-task source map whatever the source holds.
        if (source instanceof ServiceContainerTaskEventSource) {
            return mapServiceContainerEventSource((ServiceContainerTaskEventSource) source);
        }
        // UnknownEventSource is the only source type mapped by the shared CommonDomainEventMapper.
        if (source instanceof UnknownEventSource) {
            return commonDomainEventMapper.mapUnknownEventSource((UnknownEventSource) source);
        }
        // Any other source type has its map built by the inherited defaultSourceMapping, which is
        // then wrapped in EventPayloadSource.
        Map<String, Object> sourceMap = null;
        sourceMap = defaultSourceMapping(source);

        EventPayloadSource eventPayloadSource = new EventPayloadSource(sourceMap);

        return eventPayloadSource;
    }

}
