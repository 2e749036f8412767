/*
 * Decides which authentication methods a user may have as active, additional, next (migration
 * target) or newly added. It filters the injected list of AuthenticationMethod instances against
 * the user's stored AuthenticationMethods and the settings record. Each change runs in a fixed
 * order: validate through the filter methods, load the ManagedUser, change its
 * AuthenticationMethods, then write it back with update. Changes to the active method also publish
 * an event carrying the new and old methods. All collaborators are Providers resolved on every
 * call, and a per-method check that throws a RuntimeException is logged and counted as denied,
 * except visibility, which counts as visible.
 */
package com.taldezo.iam.admin.application.service.authmethod;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId;
import com.taldezo.iam.admin.api.domain.model.user.ManagedUser;
import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod.AddAuthMethodErrorCode;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod.GenericAddAuthMethodErrorCodes;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.event.AuthenticationMethodChangedEventFactory;
import com.taldezo.iam.core.misc.impl.authen.SimpleAuthenticationMethod;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class AuthenticationMethodService {
    public static final String ADDITIONAL_ACTIVE_AUTH_METHOD_KEYS = "additionalActiveAuthMethodKeys";

    private static final ELogger LOG = ELoggerFactory.getLogger(AuthenticationMethodService.class);

    /**
     * Resolved through getAuthenticationMethods on each use. The list order sets the order of
     * every filtered result and decides which match findFirst picks in addAuthenticationMethod.
     */
    private final Provider<List<AuthenticationMethod>> authenticationMethods;
    private final Provider<ManagedUserRepository> userRepository;
    private final Provider<AuthenticationMethodSettings> settings;
    private final Provider<AuthenticationMethodChangedEventFactory> eventFactory;
    private final Provider<SigningLogger> signingLogger;

    @Inject
    @Builder
    public AuthenticationMethodService(Provider<List<AuthenticationMethod>> authenticationMethods, Provider<ManagedUserRepository> userRepository,
                                       Provider<AuthenticationMethodSettings> settings,
                                       Provider<AuthenticationMethodChangedEventFactory> eventFactory,
                                       Provider<SigningLogger> signingLogger) {
        this.userRepository = userRepository;
        this.authenticationMethods = authenticationMethods;
        this.settings = settings;
        this.eventFactory = eventFactory;
        this.signingLogger = signingLogger;
    }

    /**
     * True when any method from getPossibleActiveAuthMethods has a configured id equal to
     * authMethod. A configured method the user already has as active therefore passes even if its
     * own per-user check would reject it.
     */
    public boolean isAllowedAsActive(UserId userId, AuthenticationMethodId authMethod) {
        return getPossibleActiveAuthMethods(userId)
                .stream()
                .anyMatch(method -> method.getConfiguredId().equals(authMethod));
    }

    /**
     * Exact string membership in the configured key list, so any key not listed in the settings is
     * rejected.
     */
    public boolean isValidAdditionalAuthMethodKey(String key) {
        return getAdditionalActiveAuthMethodKeys().contains(key);
    }

    public boolean isAllowedAsNext(UserId userId, AuthenticationMethodId... authMethods) {
        // Set.of throws on duplicate or null elements, so passing the same id twice fails here
        // instead of counting once.
        return isAllowedAsNext(userId, Set.of(authMethods));
    }

    public boolean isAllowedAsNext(UserId userId, Set<AuthenticationMethodId> authMethods) {
        // An empty request never qualifies.
        if (authMethods.isEmpty()) {
            return false;
        }
        // With multiple next methods disabled, only single-element sets get past this point: {A}
        // may pass but {A, B} is rejected before the user is even loaded.
        if (!settings.get().allowMultipleNextAuthMethods() && authMethods.size() > 1) {
            return false;
        }
        // Every requested id must be among the configured ids of the possible next methods. If the
        // possible ids are {A, B}, then {B} and {A, B} pass but {B, C} does not.
        return getPossibleNextAuthMethods(userId).stream().map(AuthenticationMethod::getConfiguredId).collect(Collectors.toSet())
                .containsAll(authMethods);
    }

    public void setAuthMethod(UserId userId, AuthenticationMethodId authMethod) {
        // The check loads the user itself, so the user is fetched once for the check and again
        // below for the update.
        if (!isAllowedAsActive(userId, authMethod)) {
            throw new ViolationException("Authentication method '" + authMethod
                                         + "' cannot be set as active method");
        }
        ManagedUser user = getUserRepository().getById(userId);
        AuthenticationMethods authMethods = user.getAuthenticationMethods();
        // Captured before the change so the event can report the previous method; an empty
        // Optional becomes a null old value.
        Optional<AuthenticationMethodId> oldAuthMethod = authMethods.getActiveAuthMethod();
        authMethods.setActiveAuthMehod(authMethod);
        getUserRepository().update(user);
        // Published only after update returns, so a failing update publishes no event.
        eventFactory.get().publishAuthenticationMethodChanged(userId, authMethodOf(authMethod),
                oldAuthMethod.map(AuthenticationMethodService::authMethodOf).orElse(null));
    }

    /**
     * Builds the event payload from the id alone, passing the id string as both constructor
     * arguments.
     */
    private static SimpleAuthenticationMethod authMethodOf(AuthenticationMethodId authMethodId) {
        return new SimpleAuthenticationMethod(authMethodId.getId(), authMethodId.getId());
    }

    /**
     * When the user has no active method nothing happens: there is no update and no event.
     * Otherwise the event carries null as the new method and the cleared one as the old.
     */
    public void deleteAuthMethod(UserId userId) {
        ManagedUser user = getUserRepository().getById(userId);
        Optional<AuthenticationMethodId> activeAuthMethod = user.getAuthenticationMethods().getActiveAuthMethod();
        if (activeAuthMethod.isPresent()) {
            user.getAuthenticationMethods().clearActiveAuthMethod();
            getUserRepository().update(user);
            eventFactory.get().publishAuthenticationMethodChanged(userId, null, authMethodOf(activeAuthMethod.get()));
        }
    }

    /**
     * Returns empty on success, otherwise an error code. The lookup searches only the methods this
     * user may add, so an id that is configured but not allowed for this user also yields
     * NO_SUCH_AUTH_METHOD.
     */
    public Optional<AddAuthMethodErrorCode> addAuthenticationMethod(UserId userId, AuthenticationMethodId authMethod) {
        Optional<AuthenticationMethod> optionalAuthMethod = getPossibleNewAuthMethods(userId)
                .stream()
                .filter(method -> authMethod.equals(method.getConfiguredId()))
                .findFirst();
        if (optionalAuthMethod.isEmpty()) {
            return Optional.of(GenericAddAuthMethodErrorCodes.NO_SUCH_AUTH_METHOD);
        }
        // The method performs the add itself and signals failure with a non-empty code. Only a
        // successful add is written to the signing log.
        var errorCode = optionalAuthMethod.get().addToUser(userId);
        if (errorCode.isEmpty()) {
            signingLogger.get().log(String.format("Authentication method '%s' added to user '%s'", authMethod, userId));
        }
        return errorCode;
    }

    public void addToCreatedUser(UserId userId) {
        // Each configured method is notified in list order; an exception from one stops the loop
        // before the rest are notified.
        for (AuthenticationMethod authMethod : getAuthenticationMethods()) {
            authMethod.handleUserCreated(userId);
        }
    }

    public void deleteAdditionalAuthMethod(UserId userId, String key) {
        // The key is validated against the settings first. After that the update runs
        // unconditionally, and no change event is published.
        if (!isValidAdditionalAuthMethodKey(key)) {
            throw new ViolationException(String.format("%s is not a valid identifier of an additional authentication method.", key));
        }
        ManagedUser user = getUserRepository().getById(userId);
        user.getAuthenticationMethods().clearAdditionalAuthMethod(key);
        getUserRepository().update(user);
    }

    public void activateAdditionalAuthMethod(UserId userId, String key, AuthenticationMethodId authMethod) {
        if (!isValidAdditionalAuthMethodKey(key)) {
            throw new ViolationException(String.format("%s is not a valid identifier of an additional authentication method.", key));
        }
        // The method must pass the same active-method rule as setAuthMethod. Unlike setAuthMethod,
        // no change event is published for additional methods.
        if (!isAllowedAsActive(userId, authMethod)) {
            throw new ViolationException("Authentication method '" + authMethod + "' cannot be set as active authentication method");
        }
        ManagedUser user = getUserRepository().getById(userId);
        user.getAuthenticationMethods().setAdditionalAuthMethod(key, authMethod);
        getUserRepository().update(user);
    }

    public void migrateTo(UserId userId, Optional<Date> until, AuthenticationMethodId... nextAuthMethods) {
        // Collecting to a set merges duplicate ids, unlike the varargs isAllowedAsNext, which
        // throws on them.
        migrateTo(userId, until, Arrays.stream(nextAuthMethods).collect(Collectors.toSet()));
    }

    public void migrateTo(UserId userId, Optional<Date> until, Set<AuthenticationMethodId> nextAuthMethods) {
        // Covers emptiness, the multiple-next-method setting and per-user availability before the
        // user is loaded for the update.
        if (!isAllowedAsNext(userId, nextAuthMethods)) {
            throw new ViolationException("Authentication method '" + nextAuthMethods + "' cannot be set as next authentication method");
        }
        ManagedUser user = getUserRepository().getById(userId);
        user.getAuthenticationMethods().setMigration(nextAuthMethods, until);
        getUserRepository().update(user);
    }

    public void resetMigration(UserId userId) {
        ManagedUser user = getUserRepository().getById(userId);
        // Writes only when a migration exists, so resetting a user without one causes no update.
        if (user.getAuthenticationMethods().hasMigration()) {
            user.getAuthenticationMethods().clearMigration();
            getUserRepository().update(user);
        }
    }

    public List<AuthenticationMethod> getPossibleActiveAuthMethods(UserId userId) {
        AuthenticationMethods authMethods = getUserRepository().getById(userId).getAuthenticationMethods();
        // A method qualifies if it is the user's current active method or passes its own per-user
        // check. The first test short-circuits, so the per-user check is skipped for the current
        // method.
        return getAuthenticationMethods()
                .stream()
                .filter(authMethod -> authMethods.hasActiveAuthMethod(authMethod.getConfiguredId()) ||
                                      isAllowedAsActiveAuthMethod(authMethod, userId))
                .toList();
    }

    public List<AuthenticationMethod> getPossibleNextAuthMethods(UserId userId) {
        AuthenticationMethods authMethods = getUserRepository().getById(userId).getAuthenticationMethods();
        return getAuthenticationMethods()
                .stream()
                .filter(authMethod -> {
                    // The user's current active method is excluded unless it allows migrating to
                    // the same token. Every other method depends only on its
                    // isAllowedAsNextAuthMethod flag, which takes no user argument.
                    if (authMethods.hasActiveAuthMethod(authMethod.getConfiguredId()) && !authMethod.allowMigrationToSameToken()) {
                        return false;
                    }
                    return authMethod.isAllowedAsNextAuthMethod();
                })
                .toList();
    }

    public List<AuthenticationMethod> getAllPossibleNextAuthMethods() {
        // Uses the same flag as getPossibleNextAuthMethods but does not exclude any user's active
        // method.
        return getAuthenticationMethods()
                .stream()
                .filter(AuthenticationMethod::isAllowedAsNextAuthMethod)
                .toList();
    }

    public List<AuthenticationMethod> getPossibleNewAuthMethods(UserId userId) {
        return getAuthenticationMethods()
                .stream()
                .filter(authMethod -> isAllowedAsNewAuthMethod(authMethod, userId))
                .toList();
    }

    public List<AuthenticationMethod> getVisibleAuthenticationMethods(UserId userId) {
        return getAuthenticationMethods()
                .stream()
                .filter(authMethod -> isVisible(authMethod, userId))
                .toList();
    }

    /**
     * Fails closed: the error is logged at warn and the method counts as not allowed, so one
     * failing method cannot break the whole list.
     */
    private boolean isAllowedAsActiveAuthMethod(AuthenticationMethod authMethod, UserId userId) {
        try {
            return authMethod.isAllowedAsActiveAuthMethodForUser(userId);
        } catch (RuntimeException e) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "Exception while determining if authentication method " + LogUtil.quote(authMethod.getConfiguredId())
                                      + " is allowed as active", e);
            return false;
        }
    }

    /**
     * Same fail-closed handling as the active check; a failing method is left out of
     * getPossibleNewAuthMethods.
     */
    private boolean isAllowedAsNewAuthMethod(AuthenticationMethod authMethod, UserId userId) {
        try {
            return authMethod.isAllowedAsNewAuthMethod(userId);
        } catch (RuntimeException e) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "Exception while determining if authentication method " + LogUtil.quote(authMethod.getConfiguredId())
                                      + " is allowed as new", e);
            return false;
        }
    }

    /**
     * The default is the opposite of the two checks above, so a failing method still appears in
     * getVisibleAuthenticationMethods.
     */
    private boolean isVisible(AuthenticationMethod authMethod, UserId userId) {
        try {
            return authMethod.isVisible(userId);
        } catch (RuntimeException e) {
            // assume it is visible if an error occurs
            LOG.warn(LogTypes.SERVER_INFO_SYS, "Exception while determining visibility of authentication method " + LogUtil.quote(authMethod.getConfiguredId()), e);
            return true;
        }
    }

    public Map<String, String> authMethodIdToTokenType() {
        // Keys are configured ids and values are token type ids. Collectors.toMap throws
        // IllegalStateException if two methods share a configured id, while several keys may map
        // to the same token type.
        return getAuthenticationMethods()
                .stream()
                .collect(Collectors.toMap(
                        authMethd -> authMethd.getConfiguredId().getId(),
                        authMethod -> authMethod.getTokenType().getId()));
    }

    public boolean hasAuthenticationMethod(String id) {
        // Compares id with each method's token type id, not with its configured id.
        return getAuthenticationMethods().stream()
                .anyMatch(method -> method.getTokenType().getId().equals(id));
    }

    public List<AuthenticationMethod> getGenericAuthenticationMethods() {
        return getAuthenticationMethods().stream()
                .filter(AuthenticationMethod::isGeneric)
                .toList();
    }

    public List<String> getAdditionalActiveAuthMethodKeys() {
        // This list also backs isValidAdditionalAuthMethodKey, so it is the complete set of
        // accepted keys.
        return settings.get().additionalAuthMethodProperties();
    }

    private ManagedUserRepository getUserRepository() {
        // Resolved from the provider on every call; the change methods call it twice, once to load
        // and once to update.
        return userRepository.get();
    }

    private List<AuthenticationMethod> getAuthenticationMethods() {
        return authenticationMethods.get();
    }
}
