/*
 * Adapts the flow-level identity propagation contract to an older IdentityPropagator API.
 * propagateIdentity first checks that the requested identity belongs to the current user. It then
 * builds three inputs from the user, the flow session and the injected providers: an Authentee of
 * name, formatted roles and context data; a list of additional key/values; and a parameter map. It
 * hands all three to the wrapped propagator, converting its checked exception into a
 * FailureException. isConditionFulfilled is a separate check that callers use to decide whether
 * propagation should run at all.
 */
package com.taldezo.iam.authentication.infrastructure.idpropagation;

import com.taldezo.iam.authentication.application.configuration.idpropagation.LegacyIdPropagatorConfig;
import com.taldezo.iam.authentication.domain.model.idpropagation.FlowIdentityPropagator;
import com.taldezo.iam.authentication.domain.model.idpropagation.UsernameProvider;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.impl.authen.AuthenteeImpl;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.taldezo.iam.flow.shared.domain.model.idpropagation.IdentityPropagationUtils;
import com.taldezo.iam.flow.shared.domain.model.password.PasswordAttributeKey;
import com.taldezo.iam.flow.shared.domain.model.password.PasswordFlowSessionAttribute;
import com.taldezo.iam.flow.shared.domain.model.session.SuccessfulAuthenticationTimestamp;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.login.domain.model.session.AuditToken;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

@LogicForConfig(LegacyIdPropagatorConfig.class)
public class LegacyIdentityPropagator implements FlowIdentityPropagator {

    private static final ELogger LOG = ELoggerFactory.getLogger(LegacyIdentityPropagator.class);

    private final IdentityPropagator internalIdentityPropagator;
    private final HttpServletResponse servletResponse;
    /**
     * Resolved on every access through user(), so each lookup yields the user current at that
     * moment.
     */
    private final Provider<User> user;
    private final List<RoleProvider> roleProviders;
    private final List<UsernameProvider> usernameProviders;
    private final List<ValueMapProvider> contextDataProviders;
    private final SigningLogger signingLogger;
    /**
     * When absent, no AUDIT_TOKEN parameter is added.
     */
    private final Optional<AuditToken> auditToken;
    private final LegacyIdPropagatorConfig config;
    private final Provider<FlowCondition> condition;
    private final Provider<FlowAttributeService> attributeService;
    private final Provider<SessionId> sessionId;
    /**
     * When absent, AUTH_TIMESTAMP is omitted from the additional info.
     */
    private final Optional<SuccessfulAuthenticationTimestamp> successfulAuthenticationTimestamp;

    @Inject
    public LegacyIdentityPropagator(IdentityPropagator internalIdentityPropagator,
                                    HttpServletResponse servletResponse,
                                    Provider<User> user,
                                    List<RoleProvider> roleProviders,
                                    List<UsernameProvider> usernameProviders,
                                    List<ValueMapProvider> contextDataProviders,
                                    SigningLogger signingLogger,
                                    Optional<AuditToken> auditToken,
                                    LegacyIdPropagatorConfig config,
                                    Provider<FlowCondition> condition,
                                    Provider<FlowAttributeService> attributeService,
                                    Provider<SessionId> sessionId,
                                    Optional<SuccessfulAuthenticationTimestamp> successfulAuthenticationTimestamp) {
        this.internalIdentityPropagator = internalIdentityPropagator;
        this.servletResponse = servletResponse;
        this.user = user;
        this.roleProviders = roleProviders;
        this.usernameProviders = usernameProviders;
        this.contextDataProviders = contextDataProviders;
        this.signingLogger = signingLogger;
        this.auditToken = auditToken;
        this.config = config;
        this.condition = condition;
        this.attributeService = attributeService;
        this.sessionId = sessionId;
        this.successfulAuthenticationTimestamp = successfulAuthenticationTimestamp;
    }

    @Override
    public void propagateIdentity(UserIdentity userId, UsernameToPropagate usernameToPropagate) {
        // Guard: the identity's id must match the current user's name. Otherwise propagation stops
        // before anything is logged or written to the response.
        if (!userId.id().hasValue(user().getName())) {
            throw new FailureException("User has not expected ID. User: " + user().getName() + ", expected: " + userId);
        }
        signingLogger.log("Propagating identity for user " + userId + " with a legacy identity propagator of type " +
            internalIdentityPropagator.getClass().getSimpleName());
        try {
            // The second argument is always null. Only the checked IdentityPropagatorException is
            // wrapped; other runtime exceptions pass through unchanged.
            internalIdentityPropagator.propagateIdentity(authenteeFromUser(), null, servletResponse,
                additionalInfo(userId), parameters(userId, usernameToPropagate));
        } catch (IdentityPropagatorException e) {
            throw new FailureException(e);
        }
    }

    @Override
    public boolean isConditionFulfilled() {
        // The condition is fetched from its provider again on the negative path to obtain its
        // display name for the debug message.
        if (condition.get().isFulfilled()) {
            return true;
        } else {
            LOG.debug("Condition to propagate identity is NOT fulfilled: " + condition.get().displayName());
            return false;
        }
    }

    private Authentee authenteeFromUser() {
        // Roles are formatted through Role::formatRole and collected into a set, so roles that
        // format to the same text appear once.
        AuthenteeImpl authentee = new AuthenteeImpl(user().getName(), user().getRoles().stream().map(Role::formatRole).collect(Collectors.toSet()));
        authentee.getContextDataContainer().putAll(user().getContextData().asKeyValueMap());
        // Provider maps are added after the user's own context data and in list order, so they are
        // applied on top of it.
        contextDataProviders.forEach(provider -> authentee.getContextDataContainer().putAll(provider.provideValueMap()));
        return authentee;
    }

    private List<KeyMultiValue> additionalInfo(UserIdentity userId) {
        List<KeyMultiValue> multiValues = new ArrayList<>();
        // The timestamp is sent as epoch milliseconds in decimal text. An authentication time 1.5
        // seconds after the epoch, for example, yields "1500".
        successfulAuthenticationTimestamp.map(SuccessfulAuthenticationTimestamp::getAuthenticationTime)
            .map(Instant::toEpochMilli)
            .map((authenticationTimestampEpochMillis) -> KeyMultiValue.kmv("AUTH_TIMESTAMP", Long.toString(authenticationTimestampEpochMillis)))
            .ifPresent(multiValues::add);

        // Added only when the flow session holds an auth token id attribute.
        findAuthTokenId()
            .ifPresent(authTokenId -> multiValues.add(KeyMultiValue.kmv("AUTH_TOKEN_ID", authTokenId.getAuthTokenId())));

        // Added only when the identity carries a representer id.
        userId.representerId()
            .ifPresent(id -> multiValues.add(KeyMultiValue.kmv("REPRESENTER_ID", id.value())));

        // GSID is always present and always added last, so the list holds between one and four
        // entries.
        multiValues.add(KeyMultiValue.kmv("GSID", sessionId.get().id()));
        return multiValues;
    }

    private Map<String, Object> parameters(UserIdentity userId, UsernameToPropagate usernameToPropagate) {
        Map<String, Object> map = new HashMap<>();
        // The first username provider that returns a value wins. If none does, the plain toString
        // of usernameToPropagate is used.
        map.put("USERNAME", getTransformedUsernameToPropagate(userId).orElse(usernameToPropagate.toString()));
        // Roles are worked out from the identity and all role providers by the shared utility, not
        // from the Authentee's roles.
        map.put("ROLES", IdentityPropagationUtils.determineRoles(userId, roleProviders));
        auditToken.ifPresent(token -> map.put("AUDIT_TOKEN", token.getValue()));
        // Set only when configuration names a password attribute and the flow session holds a
        // password under that key.
        findPassword().ifPresent(password -> map.put("PASSWORD", password.getValue()));
        // Always set, in addition to USERNAME, so the wrapped propagator sees both the provided
        // and the propagated name.
        map.put("PROVIDED_USERNAME", userId.providedUsername().getValue());
        return map;
    }

    private Optional<AuthTokenIdFlowSessionAttribute> findAuthTokenId() {
        return attributeService.get().findAttribute(AuthTokenIdFlowSessionAttribute.class);
    }

    private Optional<Password> findPassword() {
        // An empty configured name short-circuits to empty without touching the flow attribute
        // service.
        return config.getPasswordAttributeName().map(PasswordAttributeKey::passwordAttributeKey)
            .flatMap(this::findPassword);
    }

    private Optional<String> getTransformedUsernameToPropagate(UserIdentity userIdentity) {
        // Providers are asked in list order and the loop stops at the first non-empty answer.
        // Later providers are never called, and only the winning name is logged.
        for (UsernameProvider usernameProvider : usernameProviders) {
            Optional<String> username = usernameProvider.provideUsername(userIdentity);
            if (username.isPresent()) {
                signingLogger.log("Propagating alternative username " + LogUtil.quote(username.get()) +
                    " for " + LogUtil.quote(userIdentity.id()));
                return username;
            }
        }

        // The debug message is written only when providers exist but none produced a name; with no
        // providers, nothing is logged.
        if (!usernameProviders.isEmpty()) {
            LOG.debug("None of the username providers supplied a username for " + LogUtil.quote(userIdentity.id()));
        }

        return Optional.empty();
    }

    private User user() {
        return user.get();
    }

    /**
     * Looks up the flow session's password attribute and asks it for the password under the given
     * key. Either step may come back empty.
     */
    private Optional<Password> findPassword(PasswordAttributeKey key) {
        return attributeService.get()
            .findAttribute(PasswordFlowSessionAttribute.class)
            .flatMap(attribute -> attribute.findPassword(key));
    }
}
