/*
 * MapStruct mapper whose methods are all written by hand as default methods, turning
 * authentication events into EventPayloadData maps keyed by AuthenticationEventPayloadKeys.
 */
package com.taldezo.iam.authentication.infrastructure.mapper;

import com.taldezo.iam.authentication.api.domain.model.event.AuthenticationFlowSuccessfullyCompleted;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.event.LoginFromNewDeviceEvent;
import com.taldezo.iam.common.infrastructure.event.EventPayloadData;

import java.util.Map;

import org.mapstruct.Mapper;

@Mapper
public interface AuthenticationEventMapper {

    default EventPayloadData mapAuthenticationFlowSuccessfullyCompleted(AuthenticationFlowSuccessfullyCompleted event) {
        // The payload holds one entry: the ids of the event's authentication methods, in the
        // event's order.
        return new EventPayloadData(
                Map.of(AuthenticationEventPayloadKeys.DATA_AUTHENTICATION_METHODS,
                        event.authenticationMethods().stream().map(AuthenticationMethod::getId).toList()));
    }

    default EventPayloadData mapLoginFromNewDevice(LoginFromNewDeviceEvent event) {
        // Map.of rejects null values, so an event with, for example, no city throws
        // NullPointerException here instead of producing a partial payload.
        return new EventPayloadData(Map.of(
                AuthenticationEventPayloadKeys.DATA_BROWSER, event.browser(),
                AuthenticationEventPayloadKeys.DATA_OPERATING_SYSTEM, event.operatingSystem(),
                AuthenticationEventPayloadKeys.DATA_DEVICE, event.device(),
                AuthenticationEventPayloadKeys.DATA_COUNTRY_CODE, event.countryCode(),
                AuthenticationEventPayloadKeys.DATA_CITY, event.city()));
    }
}
