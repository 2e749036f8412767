/*
 * Declares, for MapStruct, how domain events and event sources become the outbox payload types
 * EventPayloadData and EventPayloadSource. The subclass mappings list which runtime types get a
 * type-specific method. For events those methods come from CommonDomainEventMapper through uses.
 * For sources, one method comes from CommonDomainEventMapper and one from the default method in
 * this interface. Any other type falls back to the named methods defaultMapping or
 * defaultSourceMapping, which are inherited from DomainEventMapper because nothing here declares
 * them. ServiceContainerDomainEventMapperImpl shows the dispatch this produces: instanceof checks
 * in the order listed, with the first match winning.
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
import com.taldezo.iam.common.infrastructure.event.DomainEventMapper;
import com.taldezo.iam.common.infrastructure.event.EventPayloadData;
import com.taldezo.iam.common.infrastructure.event.EventPayloadSource;
import com.taldezo.iam.common.infrastructure.mapper.event.CommonDomainEventMapper;
import com.taldezo.iam.servicecontainer.app.domain.model.event.ServiceContainerTaskEventSource;

import java.util.Map;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.SubclassMapping;
import org.mapstruct.SubclassMappings;

/**
 * uses makes CommonDomainEventMapper's per-type methods available to the implementation, which
 * calls them through a CommonDomainEventMapper instance it holds.
 */
@Mapper(uses = CommonDomainEventMapper.class)
public interface ServiceContainerDomainEventMapper extends DomainEventMapper {

    /**
     * The order of these entries is the order of the instanceof checks in the implementation, and
     * the first match wins. An entry listed after one of its supertypes could therefore never be
     * reached. An event type missing from this list is not rejected; its data comes from
     * defaultMapping instead.
     */
    @SubclassMappings({
            // Every entry maps to EventPayloadData, so only the method chosen to fill it differs
            // between event types. There are 22 entries, matched against the 22 checks in the
            // implementation.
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
    })
    @Mapping(target = "data", source = "event", qualifiedByName = "defaultMapping")
    EventPayloadData toEventPayloadData(final DomainEvent event);

    /**
     * Only two source types are dispatched specially. ServiceContainerTaskEventSource goes to the
     * default method below, UnknownEventSource goes to CommonDomainEventMapper, and every other
     * source goes through defaultSourceMapping.
     */
    @SubclassMappings({
            @SubclassMapping(source = ServiceContainerTaskEventSource.class, target = EventPayloadSource.class),
            @SubclassMapping(source = UnknownEventSource.class, target = EventPayloadSource.class),
    })
    @Mapping(target = "source", source = "source", qualifiedByName = "defaultSourceMapping")
    EventPayloadSource toEventPayloadSource(final EventSource source);

    /**
     * The argument is ignored, so every ServiceContainerTaskEventSource produces the same payload:
     * an immutable map with the single entry sourceType mapped to service-container-task.
     * EventFactories gives every event such a source, so this is the source payload events from
     * this container receive.
     */
    default EventPayloadSource mapServiceContainerEventSource(ServiceContainerTaskEventSource ignoredSource) {
        return new EventPayloadSource(Map.of("sourceType", "service-container-task"));
    }
}
