/*
 * Describes VASCO OTP as an authentication method whose state per user depends only on whether the
 * device service lists any device for that user. Visibility, being active and being offered as new
 * all derive from that single check. Whether it may be a next method comes from the admin
 * settings. Adding it to a user reports no error, and user creation needs no handling.
 */
package com.taldezo.iam.admin.domain.model.token.vasco;

import static com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId.authMethodId;
import static com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod.TokenType.tokenType;
import static java.util.Optional.empty;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpAdminSettings;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpUserDeviceService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@Builder
@EqualsAndHashCode(of = "TOKEN_TYPE")
public class VascoOtpAuthenticationMethod  implements AuthenticationMethod{

    public static final TokenType TOKEN_TYPE = tokenType("VASCO_OTP");

    private final VascoOtpAdminSettings settings;
    private final VascoOtpUserDeviceService service;

    @Override
    public TokenType getTokenType() {
        return TOKEN_TYPE;
    }

    @Override
    public boolean isAllowedAsActiveAuthMethodForUser(UserId userId) {
        //VASCO OTP gets only active if the user has a VASCO OTP assigned
        return isVisible(userId);
    }

    @Override
    public boolean isAllowedAsNextAuthMethod() {
        // This value comes from the settings and is the same for every user.
        return settings.isAllowedAsNextAuthMethod();
    }

    @Override
    public boolean isAllowedAsNewAuthMethod(UserId userId) {
        //VASCO OTP is only assignable if the user does not have one yet
        return !isVisible(userId);
    }

    @Override
    public Optional<AddAuthMethodErrorCode> addToUser(UserId userId) {
        return empty();
    }

    @Override
    public void handleUserCreated(UserId userId) {

    }

    @Override
    public boolean isVisible(UserId userId) {
        //if the user has at least one device, the user has an OTP assigned
        return !service.getAllDevicesForUser(userId.getValue()).isEmpty();
    }

    @Override
    public AuthenticationMethodId getConfiguredId() {
        // The configured id is the fixed value "VASCO", which is not the same string as the token
        // type "VASCO_OTP".
        return authMethodId("VASCO");
    }
}
