/*
 * Authenticates a request and then applies the user store rules. It delegates credential checking
 * to RequestAuthentication and records the identity as tentative. On failure it counts the attempt
 * and may lock the user. On success it requires the stored user to exist, be unlocked and be
 * valid, merges stored and authenticated roles and context data, and applies static roles and the
 * blocklist. Every outcome except a missing credential is written to the signing log.
 * Collaborators are Providers resolved on each use, so the instance picks up whatever the injector
 * supplies at call time.
 */
package com.taldezo.iam.common.domain.service.credential;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.credential.RequestAuthentication;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.service.credential.RequestAuthenticationService;
import com.taldezo.iam.common.domain.model.authentication.AuthenteeImpl;
import com.taldezo.iam.common.domain.model.authentication.AuthenticationResultImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.common.domain.model.user.TentativePrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class RequestAuthenticationServiceImpl implements RequestAuthenticationService {

    private static final ELogger LOG = ELoggerFactory.getLogger(RequestAuthenticationServiceImpl.class);

    private final Provider<RequestAuthentication> requestAuthentication;
    private final Provider<TentativePrincipalInfo> tentativePrincipalInfo;
    private final Provider<RequestAuthenticationSettings> settings;
    private final Provider<RequestAuthenticationLockService> lockService;
    private final Provider<TimeProvider> time;
    private final SigningLogger signingLogger;

    @Inject
    public RequestAuthenticationServiceImpl(
        final Provider<RequestAuthentication> requestAuthentication,
        final Provider<TentativePrincipalInfo> tentativePrincipalInfo,
        final Provider<RequestAuthenticationSettings> settings,
        final Provider<RequestAuthenticationLockService> lockService,
        final Provider<TimeProvider> time,
        final SigningLogger signingLogger
    ) {
        this.requestAuthentication = requestAuthentication;
        this.tentativePrincipalInfo = tentativePrincipalInfo;
        this.settings = settings;
        this.lockService = lockService;
        this.time = time;
        this.signingLogger = signingLogger;
    }

    @Override
    public Optional<AuthenticationResult> extractCredentialAndAuthenticate(final Request request) {
        // An empty result means the request carried no credential, so nothing is counted or
        // logged.
        Optional<AuthenticationResult> optionalAuthResult = requestAuthentication.get().extractCredentialAndAuthenticate(request);

        if (optionalAuthResult.isEmpty()) {
            return Optional.empty();
        }

        AuthenticationResult authResult = optionalAuthResult.get();
        UserIdentity identity = authResult.userIdentity();
        // Set before the outcome is known, so it also holds the identity of failed attempts.
        tentativePrincipalInfo.get().setTentativeIdentity(identity);

        // A result without an authentee means the credential check failed.
        if (authResult.authentee().isEmpty()) {
            updateUserWithFailedLoginAttempt(authResult, identity);
            signingLogger.log("Request authentication for user " + LogUtil.logSafeQuote(identity.id()) + " failed.");

            return Optional.of(authResult);
        }

        Authentee authentee = authResult.authentee().get();
        // Looked up once here and reused both for the validity checks and for recording the
        // successful login.
        Optional<PersistentUser> user = settings.get().userStore().flatMap(store -> store.findByIdentity(authentee.userIdentity().id()));

        authResult = validateAndEnhanceUser(authentee, user, authResult);
        if (authResult.authentee().isEmpty()) {

            signingLogger.log("Validity checks failed for user " + LogUtil.logSafeQuote(identity.id())
                    + " after request authentication.");

            // The authentee was removed by one of the user store checks; the result carries the
            // identity from the credential.
            return Optional.of(AuthenticationResultImpl.withIdentity(authResult, identity));
        }

        // orElseThrow cannot fail here: with a store configured, validateAndEnhanceUser drops the
        // authentee when the user is absent, and that case already returned above.
        if (settings.get().userStore().isPresent() && authResult.factorCheckPerformed()) {
            updateUserWithSuccessfulLoginAttempt(settings.get().userStore().get(), user.orElseThrow());
        }

        UserIdentity finalIdentity = authResult.authentee().get().userIdentity();
        // The returned result carries the identity from the credential, while the log names the
        // merged identity, whose id comes from the stored user's name.
        AuthenticationResultImpl authenticationResult = AuthenticationResultImpl.withIdentity(authResult, identity);
        signingLogger.log("Successful request authentication for identity %s with granted roles %s.",
                          LogUtil.logSafeQuote(finalIdentity.id()),
                          LogUtil.logSafeQuote(listGrantedRoleNames(authenticationResult)));

        return Optional.of(authenticationResult);
    }

    private void updateUserWithFailedLoginAttempt(AuthenticationResult authResult, UserIdentity identity) {
        // Failures are only counted when a store exists and a factor was actually checked; an
        // identity unknown to the store is ignored.
        if (settings.get().userStore().isPresent() && authResult.factorCheckPerformed()) {
            UserStore userStore = settings.get().userStore().get();
            Optional<PersistentUser> user = userStore.findByIdentity(identity.id());

            if (user.isPresent()) {
                user.get().setLatestLoginAttempt(time.get().getCurrentTime());
                increaseFailedCounter(user.get(), identity.id());

                // Persists the attempt time and the incremented counter.
                userStore.update(user.get());
            }
        }
    }

    @Nonnull
    private String listGrantedRoleNames(AuthenticationResultImpl authenticationResult) {
        return RolesUtil.roleNamesToCommaSeparatedString(authenticationResult.authentee().orElseThrow().roles());
    }

    private void increaseFailedCounter(final PersistentUser user, final UserId userId) {
        user.increaseFailedLogins();
        // The lock triggers once the counter exceeds the limit, not when it reaches it: with a
        // maximum of 3, the fourth failure makes the counter 4 and locks the user. Without a
        // configured maximum, users are never locked here.
        if (settings.get().maxFailedAttempts().isPresent() && user.getFailedLogins() > settings.get().maxFailedAttempts().getAsInt()) {
            lockService.get().lockUser(userId);
        }
    }

    private void updateUserWithSuccessfulLoginAttempt(UserStore userStore, PersistentUser user) {
        user.successfullyLoggedIn(time.get().getCurrentTime());
        userStore.update(user);
    }

    private AuthenticationResult validateAndEnhanceUser(final Authentee authUser, final Optional<PersistentUser> user,
                                                        AuthenticationResult authResult) {
        // Without a store there is nothing to check, so the authenticated roles only get static
        // roles and the blocklist applied.
        if (settings.get().userStore().isEmpty()) {
            return AuthenticationResultImpl.withUser(authResult, Optional.of(processRoles(authUser)));
        }

        if (user.isEmpty()) {
            LOG.info("User " + LogUtil.logSafeQuote(authUser.userIdentity().id()) + " not found in user store.");
            // An unknown user loses the authentee through withUser, while locked or invalid users
            // below also get the no-retry variant.
            return AuthenticationResultImpl.withUser(authResult, Optional.empty());
        }

        if (user.get().isLocked()) {
            LOG.info("User " + LogUtil.logSafeQuote(authUser.userIdentity().id()) + " is locked.");
            return AuthenticationResultImpl.withoutRetryAndWithoutAuthneticatedUser(authResult);
        }

        if (!user.get().getUserValidity().isValid()) {
            LOG.info("User " + LogUtil.logSafeQuote(authUser.userIdentity().id()) + " is not valid.");
            return AuthenticationResultImpl.withoutRetryAndWithoutAuthneticatedUser(authResult);
        }

        return AuthenticationResultImpl.withUser(authResult, Optional.of(processRoles(mergeUser(user.get(), authUser))));
    }

    private Authentee processRoles(final Authentee authUser) {
        // Copies the roles so the authentee's own set is left unchanged.
        Set<Role> newRoles = new HashSet<>(authUser.roles());
        newRoles.addAll(settings.get().staticRoles());

        Set<String> blockList = settings.get().rolesBlocklist();
        // Filtering runs after static roles are added, so the blocklist removes static roles too:
        // roles {A}, static {B} and blocklist "B" give {A}.
        newRoles = newRoles.stream().filter(role -> !blockList.contains(role.getRoleName())).collect(Collectors.toSet());

        return new AuthenteeImpl(authUser.userIdentity(), newRoles, authUser.contextData());
    }

    private static Authentee mergeUser(final PersistentUser persistentUser, final Authentee authUser) {
        // The id comes from the stored user's name, while the provided username is kept from the
        // authentication.
        UserIdentity identity = new UserIdentity(UserId.userId(persistentUser.getName()), authUser.userIdentity().providedUsername());
        ContextData persistentData = new ContextDataImpl(persistentUser.getContextData());
        // Roles are the union of both sources, and the stored context data is merged with the
        // authenticated context data.
        return new AuthenteeImpl(
            identity,
            Sets.union(authUser.roles(), persistentUser.getRoles()),
            persistentData.mergeWith(authUser.contextData())
        );
    }
}
