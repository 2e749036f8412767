/*
 * Immutable event for a login from a new device. It takes its id, creation time, source and
 * metadata from EventCreationData. Browser, operating system, device, country code and city are
 * taken from an optional user agent and an optional geolocation, and each comes back as an empty
 * string when its value is missing.
 */
package com.taldezo.iam.authentication.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadata;
import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.LoginFromNewDeviceEvent;
import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.taldezo.iam.flow.domain.model.event.FlowEventTypes;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceUserAgent;

import java.time.Instant;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * The implementation of the 'LoginFromNewDevice' event.
 */
@Value
@AllArgsConstructor
public class LoginFromNewDeviceEventImpl implements LoginFromNewDeviceEvent {

    @NonNull EventCreationData eventCreationData;
    @NonNull UserId userId;
    @NonNull Optional<LoginFromNewDeviceUserAgent> userAgent;
    @NonNull Optional<Geolocation> geolocation;

    @Override
    public EventId id() {
        return eventCreationData.id();
    }

    @Override
    public Instant createdAt() {
        return eventCreationData.createdAt();
    }

    @Override
    public EventSource source() {
        return eventCreationData.source();
    }

    @Override
    public EventMetadata metadata() {
        return eventCreationData.metadata();
    }

    @Override
    public String browser() {
        // flatMap yields "" both when there is no user agent and when the agent has no browser.
        // For example, an agent with only an operating system gives "" here but a value from
        // operatingSystem().
        return userAgent.flatMap(LoginFromNewDeviceUserAgent::browser).orElse("");
    }

    @Override
    public String operatingSystem() {
        return userAgent.flatMap(LoginFromNewDeviceUserAgent::operatingSystem).orElse("");
    }

    @Override
    public String device() {
        return userAgent.flatMap(LoginFromNewDeviceUserAgent::device).orElse("");
    }

    @Override
    public String countryCode() {
        // The same fallback applies to geolocation: with no geolocation, or one without a country
        // code, the result is "".
        return geolocation.flatMap(Geolocation::getCountryCode).orElse("");
    }

    @Override
    public String city() {
        return geolocation.flatMap(Geolocation::getCity).orElse("");
    }

    @Override
    public String displayName() {
        return "Login from New Device";
    }

    @Override
    public EventType type() {
        return FlowEventTypes.LOGIN_FROM_NEW_DEVICE;
    }
}
