/*
 * Verifies a user's password against RADIUS servers and, when the server accepts, can read roles
 * from a configured reply attribute. checkPassword builds an access request from the provided
 * username and the password, then passes it to a RadiusAuthentication together with a fresh
 * session and the client factory. It can log the request and response attributes, and it maps the
 * response to a check result. Only verification is supported: the password-changing methods throw,
 * checkPolicy reports no violations and save returns false.
 */
package com.taldezo.iam.common.domain.model.password.repository.radius;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.password.repository.radius.RadiusPasswordRepositoryConfig;
import com.taldezo.iam.common.domain.model.password.PasswordChangeResult;
import com.taldezo.iam.common.domain.model.password.UserPassword;
import com.taldezo.iam.common.domain.model.password.UserPasswordCheckResult;
import com.taldezo.iam.common.domain.model.password.policy.UserPasswordPolicy;
import com.taldezo.iam.common.domain.model.password.reset.PasswordResetResult;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.impl.authen.PasswordPolicyCheckResultImpl;
import com.taldezo.iam.core.misc.util.radius.MedusaRadiusClientFactory;
import com.taldezo.iam.core.misc.util.radius.MedusaRadiusClientSession;
import com.taldezo.iam.core.misc.util.radius.RadiusConnectionSettings;
import com.taldezo.iam.core.misc.util.radius.RadiusUtilities;
import com.taldezo.iam.core.misc.util.radius.wrapper.context.IamRadiusContext;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.HasIamRadiusAttributeByTypeId;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAccessRequest;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusClient;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusResponse;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Splitter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.val;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok builds a constructor over the four final instance fields in declaration order (config,
 * service, user, usernameProvider), and the three-argument constructor below depends on that
 * order.
 */
@RequiredArgsConstructor(onConstructor_ = {@SuppressFBWarnings(justification = "generated code")})
public final class RadiusPassword implements UserPassword {

    private static final ELogger LOG = ELoggerFactory.getLogger(RadiusPassword.class);

    private final RadiusPasswordRepositoryConfig config;
    private final RadiusAuthentication service;
    // Used only to tag the attribute log entry with the user's id; the name sent to the server
    // comes from usernameProvider.
    private final UserIdentity user;
    private final ValueProvider<String> usernameProvider;

    public RadiusPassword(
            RadiusPasswordRepositoryConfig config,
            UserIdentity user,
            ValueProvider<String> usernameProvider) {
        this(config, new DefaultRadiusAuthentication(), user, usernameProvider);
    }

    @Override
    public UserPasswordCheckResult checkPassword(Password password) {
        // The username is read from the provider on every check, not derived from the user
        // identity.
        String usernameToSend = usernameProvider.getValue();

        // this::encode is passed as the string-to-bytes function, which ties the request's byte
        // encoding to the configured charset.
        val request = IamRadiusContext.prepareRequest(
                usernameToSend, password.getValue(), Optional.empty(), config.getNasIdentifier(), this::encode);

        // A new PasswordCheckRadiusSession is created for each call, so a client stored in one
        // check's session is not carried into the next.
        val response = service.radiusAuthenticate(
                config.getRadiusServers(),
                request,
                new PasswordCheckRadiusSession(),
                IamRadiusContext::createRadiusClient,
                LOG);

        // Logging happens before conversion, so when the flag is on the attributes appear for
        // accepted and rejected responses alike.
        if (config.isLogRadiusAttributes()) {
            LOG.info(RadiusUtilities.createLogInfoForRequestAndResponseAttributes(
                    user.id().getValue(),
                    usernameToSend,
                    request,
                    response));
        }

        return convertResponse(response);
    }

    private UserPasswordCheckResult convertResponse(IamRadiusResponse response) {
        // Any response other than an access-accept becomes a failed password check; if the server
        // sent no reply message, the log shows "-".
        if (response.isAccessAccept()) {
            return extractRolesFromAcceptResponse(response.toAccessAccept());
        } else {
            LOG.info("Password check via RADIUS failed with type " +
                    response.responseTypeAsString() + " and message: " + response.getReplyMessage().orElse("-"));
            return UserPasswordCheckResult.failedWithPasswordCheck();
        }
    }

    // There are three outcomes, all successful: no roles attribute is configured, the configured
    // attribute is absent from the reply (logged at debug), or roles are parsed from it.
    private UserPasswordCheckResult extractRolesFromAcceptResponse(HasIamRadiusAttributeByTypeId response) {
        if (config.getRolesAttributeId().isEmpty()) {
            return UserPasswordCheckResult.successful();
        }

        val attr = response.findAttributeByTypeId(config.getRolesAttributeId().get());
        if (attr.isEmpty()) {
            LOG.debug("No RADIUS attribute with ID " + config.getRolesAttributeId().get() + " found in access-accept response to extract roles.");
            return UserPasswordCheckResult.successful();
        }

        // The attribute's raw bytes are decoded as UTF-8, independent of the configured request
        // encoding, then split on commas and trimmed, with blank entries dropped. For example,
        // "admin, ,user " yields roles parsed from "admin" and "user", and duplicates collapse
        // into one.
        Set<Role> roles = Splitter.on(',').splitToStream(
                        new String(attr.get().value().bytes(), StandardCharsets.UTF_8))
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .map(Role::parseRole)
                .collect(Collectors.toUnmodifiableSet());

        LOG.info("Extracted roles from RADIUS attribute " + attr.get().type() + ": " + roles);

        // Unlike the early returns above, this result carries the extracted roles and explicitly
        // marks the check as performed.
        return UserPasswordCheckResult.builder()
                .success(true)
                .passwordCheckPerformed(true)
                .roles(roles)
                .build();
    }

    private byte[] encode(String toEncode) {
        return toEncode.getBytes(config.getEncoding());
    }

    // This class only verifies passwords; setPassword and the three write methods after it always
    // throw UnsupportedOperationException.
    @Override
    public PasswordResetResult setPassword(Password password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PasswordResetResult replacePassword(Password password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNextEnforcedPasswordChange(Date date) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PasswordChangeResult changePassword(Password oldPassword, Password newPassword, UserPasswordPolicy policy) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PasswordPolicyCheckResult checkPolicy(Password password, UserPasswordPolicy policy) {
        // radius repository does not support changing the password, so never return any policy violations.
        return new PasswordPolicyCheckResultImpl();
    }

    // Always false, since every field of this object is final and there is nothing to persist.
    @Override
    public boolean save() {
        return false;
    }

    // Session with a Lombok-generated getter and setter for its radiusClient.
    @Data
    private static final class PasswordCheckRadiusSession implements MedusaRadiusClientSession {
        private IamRadiusClient radiusClient;
    }

    // Default exchange: delegates unchanged to RadiusUtilities.radiusAuthenticate, so the handling
    // of empty server lists or failures is whatever that method does.
    private static final class DefaultRadiusAuthentication implements RadiusAuthentication {
        @Override
        public IamRadiusResponse radiusAuthenticate(
                List<RadiusConnectionSettings> radiusServers,
                IamRadiusAccessRequest request,
                MedusaRadiusClientSession session,
                MedusaRadiusClientFactory radiusClientFactory,
                ELogger log) {
            return RadiusUtilities.radiusAuthenticate(radiusServers, request, session, radiusClientFactory, log);
        }
    }
}
