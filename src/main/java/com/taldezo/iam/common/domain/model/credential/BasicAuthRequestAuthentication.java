/*
 * Authenticates a request from its HTTP Basic Authorization header. The username is validated
 * first, then mapped to a user ID, turned into a principal, and its password is checked. Every
 * dependency is fetched from its Provider during the call, so the settings and services in use are
 * resolved per request rather than fixed at construction. An empty result means this method did
 * not handle the request: either no header was extracted or the username was rejected. Otherwise a
 * result is always returned, success or failure, and it records one password factor usage.
 */
package com.taldezo.iam.common.domain.model.credential;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.credential.RequestAuthentication;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.application.configuration.credential.BasicAuthRequestAuthenticationConfig;
import com.taldezo.iam.common.domain.model.authentication.AuthenteeImpl;
import com.taldezo.iam.common.domain.model.authentication.AuthenticationResultImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.password.PasswordAuthenticationResult;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.transform.TransformWithLogContextUpdate;
import com.taldezo.iam.common.domain.service.credential.HttpBasicAuthExtractor;
import com.taldezo.iam.common.domain.service.password.UsernamePasswordAuthenticationService;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.common.domain.service.username.UsernameValidationService;
import com.taldezo.iam.core.domain.model.authentication.factor.AuthenticationFactorUsageImpl;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

@LogicForConfig(BasicAuthRequestAuthenticationConfig.class)
public final class BasicAuthRequestAuthentication implements RequestAuthentication {

	public static final String BASIC_AUTH_REQUEST_AUTHENTICATION_USER_PRINCIPAL_SERVICE = "BasicAuthRequestAuthenticationUserPrincipalService";

	private static final ELogger LOG = ELoggerFactory.getLogger(BasicAuthRequestAuthentication.class);

	private final Provider<UsernameTransformation> usernameTransformation;
	private final Provider<UsernamePasswordAuthenticationService> passwordAuthenticationService;
	private final Provider<BasicAuthSettings> settings;
	private final Provider<UserPrincipalService> userPrincipalService;
	private final Provider<UsernameValidationService> usernameValidationService;

	@Inject
	public BasicAuthRequestAuthentication(Provider<UsernameTransformation> usernameTransformation,
										  Provider<UsernamePasswordAuthenticationService> passwordAuthenticationService,
										  Provider<BasicAuthSettings> settings,
										  @Named(BASIC_AUTH_REQUEST_AUTHENTICATION_USER_PRINCIPAL_SERVICE) Provider<UserPrincipalService> userPrincipalService,
										  Provider<UsernameValidationService> usernameValidationService) {
		this.usernameTransformation = usernameTransformation;
		this.passwordAuthenticationService = passwordAuthenticationService;
		this.settings = settings;
		this.userPrincipalService = userPrincipalService;
		this.usernameValidationService = usernameValidationService;
	}

	@Override
	public Optional<AuthenticationResult> extractCredentialAndAuthenticate(Request request) {
		// The configured charset decides how the decoded header bytes become username and
		// password; an empty extraction ends the call with no result at all.
		Optional<HttpBasicAuthExtractor.BasicAuthHeader> optionalHeader = HttpBasicAuthExtractor.extractBasicAuthHeader(
				request.extractHeaderValue("Authorization"), settings.get().charset());

		if (optionalHeader.isEmpty()) {
			return Optional.empty();
		}
		HttpBasicAuthExtractor.BasicAuthHeader header = optionalHeader.get();

		ProvidedUsername providedUsername = header.username();
		// Validation runs before transformation and the password check, so a rejected name never
		// reaches them; returning empty instead of a failed result means no failed factor usage is
		// recorded for it.
		if (!usernameValidationService.get().isValid(providedUsername)) {
			LOG.info("Provided username rejected by global username filter.");
			return Optional.empty();
		}
		// The user ID comes from the configured transformation. The identity below keeps both the
		// derived ID and the username exactly as it was provided.
		UserId userId = TransformWithLogContextUpdate.transformAndUpdateLogContext(usernameTransformation.get(), providedUsername);
		UserIdentity userIdentity = new UserIdentity(userId, providedUsername);

		// The principal must be initialized from the identity before the password service can
		// check the header password against it.
		UserPrincipal userPrincipal = userPrincipalService.get().initializePrincipal(userIdentity);
		UsernamePasswordAuthenticationService passwordAuthenticationService = this.passwordAuthenticationService.get();
		PasswordAuthenticationResult authenticationResult = passwordAuthenticationService.checkPassword(userPrincipal, header.password());

		// Branch order matters: an invalid or locked user fails first, regardless of the password,
		// and is built without a factor check.
		if (authenticationResult.isUserInvalid() || authenticationResult.isUserLocked()) {
			LOG.info("Basic Authentication not possible for user " + LogUtil.logSafeQuote(userId) + ": user is locked or invalid.");
			return Optional.of(AuthenticationResultImpl.failedAuthenticationWithoutFactorCheck(userIdentity, AuthenticationFactorUsageImpl.failedFactorUsage(KnownAuthenticationFactor.PASSWORD)));
		} else if (!authenticationResult.isPasswordCorrect()) {
			// The log line is written only when the check actually ran. The same flag goes into
			// the result, so a skipped check is not reported as performed.
			if (authenticationResult.isPasswordCheckPerformed()) {
				LOG.info("Basic Authentication check failed for user " + LogUtil.logSafeQuote(userId) + ": password is not correct.");
			}
			return Optional.of(new AuthenticationResultImpl(List.of(AuthenticationFactorUsageImpl.failedFactorUsage(KnownAuthenticationFactor.PASSWORD)),
					userIdentity, authenticationResult.isPasswordCheckPerformed(), true, Optional.empty()));
		} else if (authenticationResult.isPasswordExpired() || authenticationResult.isPasswordChangeEnforced() || authenticationResult.hasPasswordPolicyViolations()) {
			LOG.info("Basic Authentication not possible for user " + LogUtil.logSafeQuote(userId) + ": mandatory password change required.");
			return Optional.of(AuthenticationResultImpl.failedAuthenticationWithFactorCheck(userIdentity, false, AuthenticationFactorUsageImpl.failedFactorUsage(KnownAuthenticationFactor.PASSWORD)));
		} else {
			// On success the password factor is recorded as succeeded. The authentee carries the
			// roles returned by the password check and empty context data.
			return Optional.of(new AuthenticationResultImpl(List.of(AuthenticationFactorUsageImpl.succeededFactorUsage(KnownAuthenticationFactor.PASSWORD)),
					userIdentity, true, true, Optional.of(new AuthenteeImpl(userIdentity, authenticationResult.getPasswordCheckRoles(), ContextDataImpl.emptyContextData()))
			));
		}
	}

}
