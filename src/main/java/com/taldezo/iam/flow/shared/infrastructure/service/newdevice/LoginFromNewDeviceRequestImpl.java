/*
 * Reads the known-users cookie of the current request and turns it into a result. getKnownUsers
 * looks up the cookie whose name comes from the settings, hands its value to the serializer, and
 * reduces any parsing failure to its message. A request without that cookie succeeds with an empty
 * known-users value, not a failure. The providers are resolved on each call, so the request and
 * settings in effect at call time are used.
 */
package com.taldezo.iam.flow.shared.infrastructure.service.newdevice;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceKnownUsers;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceSettings;
import com.taldezo.iam.flow.shared.domain.service.newdevice.LoginFromNewDeviceRequest;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

/**
 * Implementation of {@link LoginFromNewDeviceRequest}.
 */
public final class LoginFromNewDeviceRequestImpl implements LoginFromNewDeviceRequest {

    /**
     * Providers, not instances, so each call of getKnownUsers sees the current request and
     * settings.
     */
    private final Provider<HttpServletRequest> request;
    private final Provider<LoginFromNewDeviceSettings> settings;
    private final Provider<LoginFromNewDeviceKnownUsersSerializer> serializer;

    /**
     * Creates a new instance of the class.
     *
     * @param request    The current HTTP request.
     * @param settings   The settings.
     * @param serializer The serializer and de-serializer.
     */
    @Inject
    public LoginFromNewDeviceRequestImpl(final Provider<HttpServletRequest> request,
                                         final Provider<LoginFromNewDeviceSettings> settings,
                                         final Provider<LoginFromNewDeviceKnownUsersSerializer> serializer) {
        this.request = request;
        this.settings = settings;
        this.serializer = serializer;
    }

    @Override
    public Result<LoginFromNewDeviceKnownUsers, String> getKnownUsers() {
        // A null cookie or a null cookie value empties the Optional, and orElse then gives a
        // successful empty known-users value; only a present value that fails to deserialize ends
        // as a failure.
        return Optional.ofNullable(ServletUtils.getCookie(this.request.get(),
                        this.settings.get().cookieName().name()))
                .map(Cookie::getValue)
                .map(jwt -> this.serializer.get().deserialize(jwt))
                .map(LoginFromNewDeviceRequestImpl::mapParsingFailureToString)
                .orElse(Result.result(LoginFromNewDeviceKnownUsers.empty()));
    }

    /**
     * Maps the cookie parsing failure to a simple message.
     *
     * @param result The parsing result.
     * @return The simplified result.
     */
    private static Result<LoginFromNewDeviceKnownUsers, String> mapParsingFailureToString(
            final Result<LoginFromNewDeviceKnownUsers, LoginFromNewDeviceParsingFailure> result) {
        // The failure keeps only its message text, so callers get a String error instead of the
        // parsing failure type.
        if (result.isFailure()) {
            return Result.failure(result.getFailure().getMessage());
        }
        return Result.result(result.get());
    }
}
