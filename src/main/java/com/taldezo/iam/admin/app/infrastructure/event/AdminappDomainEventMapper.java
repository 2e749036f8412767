/*
 * Converts domain events into EventPayloadData and event sources into EventPayloadSource, and
 * MapStruct generates the dispatch code from this interface. For the data side, each listed event
 * type is sent to the matching method in CommonDomainEventMapper or FactorEventMapper, which are
 * made available through the uses list. Any other event falls back to the defaultMapping method
 * this interface inherits. For the source side, AdminEventSource goes to the default method
 * declared here, UnknownEventSource goes to a method in a used mapper, and every other source
 * falls back to defaultSourceMapping.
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
import com.taldezo.iam.common.infrastructure.event.DomainEventMapper;
import com.taldezo.iam.common.infrastructure.event.EventPayloadData;
import com.taldezo.iam.common.infrastructure.event.EventPayloadSource;
import com.taldezo.iam.common.infrastructure.mapper.event.CommonDomainEventMapper;
import com.taldezo.iam.factor.infrastructure.mapper.FactorEventMapper;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialDeleted;

import java.util.Map;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.SubclassMapping;
import org.mapstruct.SubclassMappings;

/**
 * Maps {@link DomainEvent}s to {@link EventPayloadData} and {@link EventSource}s to {@link EventPayloadSource},
 * with a dedicated mapping for {@link AdminEventSource}.
 */
@Mapper(uses = {
    CommonDomainEventMapper.class,
    FactorEventMapper.class
})
public interface AdminappDomainEventMapper extends DomainEventMapper {

    // Each SubclassMapping makes the implementation check the runtime type of the event and
    // delegate to the used-mapper method that takes that type. The checks run in the order listed
    // here and the first match wins. If a subtype were listed after its supertype, its own method
    // would never be reached.
    @SubclassMappings({
        // Every target is EventPayloadData itself, so these entries only choose which
        // type-specific method builds the payload; the result type never changes.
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
        @SubclassMapping(source = MtanTokenPhoneNumberChanged.class, target = EventPayloadData.class),
        @SubclassMapping(source = MtanTokenRegistered.class, target = EventPayloadData.class),
        @SubclassMapping(source = OathOtpSecretAdded.class, target = EventPayloadData.class),
        @SubclassMapping(source = OathOtpSecretViewed.class, target = EventPayloadData.class),
        @SubclassMapping(source = PasswordChanged.class, target = EventPayloadData.class),
        @SubclassMapping(source = PasswordLetterOrdered.class, target = EventPayloadData.class),
        @SubclassMapping(source = UserCreated.class, target = EventPayloadData.class),
        @SubclassMapping(source = UserDeleted.class, target = EventPayloadData.class),
        @SubclassMapping(source = UserLocked.class, target = EventPayloadData.class),
        @SubclassMapping(source = UserRolesChanged.class, target = EventPayloadData.class),
        @SubclassMapping(source = UserUnlocked.class, target = EventPayloadData.class),
        @SubclassMapping(source = FidoCredentialDeleted.class, target = EventPayloadData.class),
        @SubclassMapping(source = Airlock2FADeviceDeleted.class, target = EventPayloadData.class)
    })
    @Mapping(target = "data", source = "event", qualifiedByName = "defaultMapping")
    EventPayloadData toEventPayloadData(DomainEvent event);

    // Dispatch for event sources works the same way as for events: the runtime type is checked in
    // the listed order, and an unlisted type falls back to the defaultSourceMapping method named
    // in the Mapping below.
    @SubclassMappings({
        // AdminEventSource has no method in the used mappers, so the default method
        // mapAdminEventSource further down is the one that matches its parameter type.
        @SubclassMapping(source = AdminEventSource.class, target = EventPayloadSource.class),
        @SubclassMapping(source = UnknownEventSource.class, target = EventPayloadSource.class)
    })
    @Mapping(target = "source", source = "source", qualifiedByName = "defaultSourceMapping")
    EventPayloadSource toEventPayloadSource(EventSource source);

    // Builds the source map for administrator-originated events. Because Map.of rejects null keys
    // and values, a null admin id value throws NullPointerException instead of producing a partial
    // entry. A null source fails when adminId() is called on it.
    default EventPayloadSource mapAdminEventSource(AdminEventSource source) {
        // For example, an admin id whose value is "a1" gives the two entries sourceType=adminapp
        // and adminId=a1. The resulting map is immutable and its iteration order is unspecified.
        return new EventPayloadSource(Map.of(
            "sourceType", "adminapp",
            AdminEventPayloadKeys.SOURCE_ADMIN_ID, source.adminId().getValue()));
    }
}
