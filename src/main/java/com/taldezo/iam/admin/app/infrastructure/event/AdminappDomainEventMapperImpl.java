/*
 * Turns domain events and their sources into payload objects by checking the runtime type and
 * handing each known type to a specialised mapper. Events go through toEventPayloadData, where a
 * chain of instanceof checks forwards each known type to either the common mapper or the factor
 * mapper. Events that match none of the checks are converted by defaultMapping. Sources go through
 * toEventPayloadSource in the same way. The two delegate mappers are created when this object is
 * built and are only read after that.
 */
package com.taldezo.iam.admin.app.infrastructure.event;

import com.taldezo.iam.admin.api.domain.model.administrator.AdminEventSource;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceDeleted;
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
import com.taldezo.iam.factor.infrastructure.mapper.FactorEventMapper;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialDeleted;

import java.util.Map;

import org.mapstruct.factory.Mappers;

public class AdminappDomainEventMapperImpl implements AdminappDomainEventMapper {

    /**
     * Mappers.getMapper loads the MapStruct implementation of the interface by its class name.
     * This delegate supplies the methods for the user, e-mail, token, password, letter and OATH
     * events, and for UnknownEventSource.
     */
    private final CommonDomainEventMapper commonDomainEventMapper = Mappers.getMapper(CommonDomainEventMapper.class);
    /**
     * Used only for the FIDO credential and Airlock2FA device deletion events.
     */
    private final FactorEventMapper factorEventMapper = Mappers.getMapper(FactorEventMapper.class);

    @Override
    public EventPayloadData toEventPayloadData(DomainEvent event) {
        // A null event gives a null result, not an empty payload, so callers must handle null.
        if (event == null) {
            return null;
        }

        // The checks run in this order and the first match returns. If one event type ever
        // extended another listed type, its position in this chain would decide which mapping
        // method is used.
        if (event instanceof AuthenticationMethodChanged) {
            return commonDomainEventMapper.mapAuthenticationMethodChanged((AuthenticationMethodChanged) event);
        } else if (event instanceof ContextDataChanged) {
            return commonDomainEventMapper.mapContextDataChanged((ContextDataChanged) event);
        } else if (event instanceof CrontoDeviceActivated) {
            return commonDomainEventMapper.mapCrontoDeviceActivated((CrontoDeviceActivated) event);
        } else if (event instanceof CrontoDeviceDeleted) {
            return commonDomainEventMapper.mapCrontoDeviceDeleted((CrontoDeviceDeleted) event);
        } else if (event instanceof CrontoLetterOrdered) {
            return commonDomainEventMapper.mapCrontoLetterOrdered((CrontoLetterOrdered) event);
        } else if (event instanceof DeviceTokenDeleted) {
            return commonDomainEventMapper.mapDeviceTokenDeleted((DeviceTokenDeleted) event);
        } else if (event instanceof DeviceTokenRegistered) {
            return commonDomainEventMapper.mapDeviceTokenRegistered((DeviceTokenRegistered) event);
        } else if (event instanceof EmailAddressAdded) {
            return commonDomainEventMapper.mapEmailAddressAdded((EmailAddressAdded) event);
        } else if (event instanceof EmailAddressChanged) {
            return commonDomainEventMapper.mapEmailAddressChanged((EmailAddressChanged) event);
        } else if (event instanceof EmailAddressDeleted) {
            return commonDomainEventMapper.mapEmailAddressDeleted((EmailAddressDeleted) event);
        } else if (event instanceof MtanTokenDeleted) {
            return commonDomainEventMapper.mapMtanTokenDeleted((MtanTokenDeleted) event);
        } else if (event instanceof MtanTokenPhoneNumberChanged) {
            return commonDomainEventMapper.mapMtanTokenPhoneNumberChanged((MtanTokenPhoneNumberChanged) event);
        } else if (event instanceof MtanTokenRegistered) {
            return commonDomainEventMapper.mapMtanTokenRegistered((MtanTokenRegistered) event);
        } else if (event instanceof OathOtpSecretAdded) {
            return commonDomainEventMapper.mapMapOathOtpSecretAdded((OathOtpSecretAdded) event);
        } else if (event instanceof OathOtpSecretViewed) {
            return commonDomainEventMapper.mapOathOtpSecretViewed((OathOtpSecretViewed) event);
        } else if (event instanceof PasswordChanged) {
            return commonDomainEventMapper.mapPasswordChanged((PasswordChanged) event);
        } else if (event instanceof PasswordLetterOrdered) {
            return commonDomainEventMapper.mapPasswordLetterOrdered((PasswordLetterOrdered) event);
        } else if (event instanceof UserCreated) {
            return commonDomainEventMapper.mapUserCreated((UserCreated) event);
        } else if (event instanceof UserDeleted) {
            return commonDomainEventMapper.mapUserDeleted((UserDeleted) event);
        } else if (event instanceof UserLocked) {
            return commonDomainEventMapper.mapUserLocked((UserLocked) event);
        } else if (event instanceof UserRolesChanged) {
            return commonDomainEventMapper.mapUserRolesChanged((UserRolesChanged) event);
        } else if (event instanceof UserUnlocked) {
            return commonDomainEventMapper.mapUserUnlocked((UserUnlocked) event);
        } else if (event instanceof FidoCredentialDeleted) {
            // These two event types are sent to the factor mapper instead of the common one.
            return factorEventMapper.mapFidoCredentialDeleted((FidoCredentialDeleted) event);
        } else if (event instanceof Airlock2FADeviceDeleted) {
            return factorEventMapper.mapAirlock2FADeviceDeleted((Airlock2FADeviceDeleted) event);
        }

        // Any DomainEvent not matched above reaches this point, including event types added later
        // that are not in the chain. defaultMapping, inherited from the mapper interfaces, builds
        // the data map.
        Map<String, Object> data = defaultMapping(event);

        // The map from defaultMapping is wrapped directly, with no further filtering or added
        // keys.
        return new EventPayloadData(data);
    }

    @Override
    public EventPayloadSource toEventPayloadSource(EventSource source) {
        // A null source gives a null result, in the same way as a null event does.
        if (source == null) {
            return null;
        }

        // Administrator sources use the interface's default method, which fixes sourceType to
        // adminapp and adds the admin id under AdminEventPayloadKeys.SOURCE_ADMIN_ID.
        if (source instanceof AdminEventSource) {
            return mapAdminEventSource((AdminEventSource) source);
        } else if (source instanceof UnknownEventSource) {
            // UnknownEventSource is handled by the common mapper, so its payload shape is defined
            // there and not in this class.
            return commonDomainEventMapper.mapUnknownEventSource((UnknownEventSource) source);
        }

        // Any other source type falls back to defaultSourceMapping, which comes from the inherited
        // mapper contract.
        Map<String, Object> sourceData = defaultSourceMapping(source);

        return new EventPayloadSource(sourceData);
    }
}
