/*
 * Turns administrator actions on FIDO credentials into one text message and sends it to two sinks:
 * the signing log and the affected user's helpdesk log. Each public method builds a sentence from
 * the current administrator's name, a credential description and the user ID, then passes it to
 * the shared private log method. The two describeFidoCredential overloads differ in detail. Only
 * the ID is known after a deletion, while lock and unlock also have the public-key credential ID
 * and relying party ID. Lombok's @NonNull on the constructor parameters makes construction fail
 * with a NullPointerException if any collaborator is missing.
 */
package com.taldezo.iam.admin.application.service.token.fido;

import static java.lang.String.format;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredential;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import lombok.NonNull;

public final class FidoAdminLoggerImpl implements FidoAdminLogger {

	@NonNull
	private final SigningLogger signingLogger;
	@NonNull
	private final HelpdeskLogger helpdeskLogger;
	@NonNull
	private final CurrentAdministrator administrator;

	@Inject
	FidoAdminLoggerImpl(@NonNull SigningLogger signingLogger,
			@NonNull HelpdeskLogger helpdeskLogger,
			@NonNull CurrentAdministrator administrator) {
		this.signingLogger = signingLogger;
		this.helpdeskLogger = helpdeskLogger;
		this.administrator = administrator;
	}

	@Override
	public void logCredentialDeleted(FidoCredentialId credentialId,
			UserId userId) {
		// The administrator name is read on each call, so the message names whoever
		// CurrentAdministrator reports at that moment, not at construction time.
		log(format("Administrator '%s' deleted %s from user '%s'",
				administrator.getName(), describeFidoCredential(credentialId),
				userId), userId);
	}

	@Override
	public void logCredentialLocked(FidoUserCredential credential,
			UserId userId) {
		log(format("Administrator '%s' locked %s of user '%s'",
				administrator.getName(), describeFidoCredential(credential),
				userId), userId);
	}

	@Override
	public void logCredentialUnlocked(FidoUserCredential credential,
			UserId userId) {
		log(format("Administrator '%s' unlocked %s of user '%s'",
				administrator.getName(), describeFidoCredential(credential),
				userId), userId);
	}

	/**
	 * The same message text goes to both loggers, so the two logs stay consistent. Only the
	 * helpdesk entry is tied to the affected user; the signing entry takes just the message.
	 */
	private void log(String message, UserId affectedUserId) {
		signingLogger.log(message);
		helpdeskLogger.log(affectedUserId, message);
	}

	private String describeFidoCredential(FidoCredentialId credentialId) {
		return format("FIDO credential(ID='%s')", credentialId);
	}

	/**
	 * The %s conversions use each value's toString, so the printed form of the IDs depends on
	 * those types.
	 */
	private String describeFidoCredential(FidoUserCredential credential) {
		return format("FIDO credential(ID='%s', public-key credential ID='%s', relying party ID='%s')",
				credential.getId(), credential.getPublicKeyCredentialId(),
				credential.getRelyingPartyId());
	}

}
