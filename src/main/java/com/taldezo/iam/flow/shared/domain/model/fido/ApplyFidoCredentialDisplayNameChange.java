/*
 * Applies a requested rename of one of the current user's FIDO credentials. The credential is
 * looked up by its ID within the known user's credentials. The change is skipped when the
 * credential is gone or the name is unchanged; otherwise the credential is saved and the rename is
 * written to both the signing log and the helpdesk log. Whether this handler receives a given
 * change type is decided by handlesChangeOfType.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialRepository;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;
import com.taldezo.iam.flow.shared.application.configuration.step.ApplyFidoCredentialDisplayNameChangeConfig;
import com.taldezo.iam.flow.shared.domain.model.step.apply.ApplyChangeHandler;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.Strings;

/**
 * Change the display name of a FIDO credential.
 */
@LogicForConfig(ApplyFidoCredentialDisplayNameChangeConfig.class)
public final class ApplyFidoCredentialDisplayNameChange
		implements ApplyChangeHandler<FidoCredentialDisplayNameChangeFlowAttribute> {

	private static final ELogger LOG = ELoggerFactory.getLogger(ApplyFidoCredentialDisplayNameChange.class);
	private final Provider<PrincipalInfo> user;
	private final Provider<FidoUserCredentialRepository> repository;
	private final SigningLogger signingLogger;
	private final HelpdeskLogger helpdeskLogger;

	@Inject
	public ApplyFidoCredentialDisplayNameChange(Provider<PrincipalInfo> user,
			Provider<FidoUserCredentialRepository> repository, SigningLogger signingLogger,
			HelpdeskLogger helpdeskLogger) {
		this.user = user;
		this.repository = repository;
		this.signingLogger = signingLogger;
		this.helpdeskLogger = helpdeskLogger;
	}

	@Override
	public Map<String, Object> applyChange(FidoCredentialDisplayNameChangeFlowAttribute change) {
		// The lookup is scoped to the current user, so an ID belonging to another user yields
		// empty here; userId() throws FailureException when the principal has no known identity.
		Optional<FidoUserCredential> fidoUserCredential = repository.get().findById(change.getCredentialId(), userId());
		if (fidoUserCredential.isEmpty()) {
			LOG.debug("FIDO credential no longer exists - skipping");
			return Map.of();
		}

		// The comparison is case-sensitive and null-safe, so renaming "Key" to "key" is treated as
		// a real change and is saved and logged.
		if (Strings.CS.equals(fidoUserCredential.get()
				.getDisplayName()
				.getName(), change.getNewName())) {
			LOG.debug("New FIDO credential display name is the same as the existing name - skipping");
			return Map.of();
		}

		// The credential is changed in memory first and only persisted by the following update
		// call; skipping update would leave the stored name unchanged.
		fidoUserCredential.get().setDisplayName(change.getNewName());
		repository.get().update(fidoUserCredential.get());
		// IDs go through quote while the user-supplied new name goes through logSafeQuote, in both
		// log entries.
		signingLogger.log(
				"User " + LogUtil.quote(userId()) + " changed display name of FIDO credential with ID " + LogUtil
						.quote(change.getCredentialId()) + " to " + LogUtil.logSafeQuote(change.getNewName()));
		helpdeskLogger.log(userId(), "Changed display name of FIDO credential with ID " + LogUtil
				.quote(change.getCredentialId()) + " to " + LogUtil.logSafeQuote(change.getNewName()));
		// The handler returns an empty map on every path, including both skip cases.
		return Map.of();
	}

	@Override
	public <S extends ChangeDescriptionFlowAttribute<S>> boolean handlesChangeOfType(Class<S> type) {
		// The check returns true when the requested type is this attribute class or one of its
		// supertypes, not only on an exact match.
		return type.isAssignableFrom(FidoCredentialDisplayNameChangeFlowAttribute.class);
	}

	private UserId userId() {
		return user.get().getKnownIdentity().map(UserIdentity::id).orElseThrow(() -> new FailureException("User must be known"));
	}

}
