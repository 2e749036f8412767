/*
 * Assigns, archives, synchronizes and searches Airlock 2FA hardware tokens on behalf of the
 * current administrator, passing each request to the admin API services and recording the outcome.
 * Assignment first resolves the user's Airlock 2FA account ID through the repository. It then
 * checks each requested token against a single search of already-assigned tokens and either skips
 * it, assigns it, or rejects it, depending on who owns it and on the sharing setting. Successful
 * changes go to the signing log, and assignment results also go to the help desk log, while
 * failures go only to the operational log.
 */
package com.taldezo.iam.admin.application.service.token.airlock2fa;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.domain.service.token.airlock2fa.Airlock2FAAdminApiDeviceService;
import com.taldezo.iam.admin.domain.service.token.airlock2fa.Airlock2FAAdminApiHardwareTokenService;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAdminApiException;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.HardwareTokenArchiveError;
import com.taldezo.iam.factor.domain.model.airlock2fa.HardwareTokenSynchronizeError;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareToken;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareTokenSynchronizationPasscodes;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenFilter;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenId;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import lombok.Builder;
import lombok.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class Airlock2FAHardwareTokenService {

	private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAHardwareTokenService.class);

	private final Airlock2FAUserRepository accountRepository;
	private final Airlock2FAAdminApiHardwareTokenService hardwareTokenService;
	private final Airlock2FAAdminApiDeviceService deviceService;
	private final CurrentAdministrator administrator;
	private final HelpdeskLogger helpdeskLogger;
	private final SigningLogger signingLogger;
	/**
	 * Decides whether a token already owned by another account may still be assigned to a further
	 * account.
	 */
	private final Airlock2FAHardwareTokenSettings hardwareTokenSettings;

	@Inject
	public Airlock2FAHardwareTokenService(Airlock2FAUserRepository accountRepository,
		Airlock2FAAdminApiHardwareTokenService hardwareTokenService,
		Airlock2FAAdminApiDeviceService deviceService, CurrentAdministrator administrator,
		HelpdeskLogger helpdeskLogger, SigningLogger signingLogger,
		Airlock2FAHardwareTokenSettings hardwareTokenSettings) {
		this.accountRepository = accountRepository;
		this.hardwareTokenService = hardwareTokenService;
		this.deviceService = deviceService;
		this.administrator = administrator;
		this.helpdeskLogger = helpdeskLogger;
		this.signingLogger = signingLogger;
		this.hardwareTokenSettings = hardwareTokenSettings;
	}

	/**
	 * Assigns hardware tokens to the user's Airlock 2FA account.
	 * 
	 * @param userId The user to assign the hardware tokens to
	 * @param tokensToAssign The token IDs of the token to assign to the user's Airlock 2FA account
	 * @return the outcome of this assignment operation, telling successfully assigned and not successfully assigned
	 *         tokens
	 */
	public Airlock2FAAssignmentOutcome assignTokensToUser(UserId userId,
		List<Airlock2FAHardwareTokenId> tokensToAssign) {
		Optional<Airlock2FAAccountId> accountId = findAccountId(userId);

		if (accountId.isEmpty()) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
				String.format("Could not find Airlock 2FA account for user %s.", LogUtil.quote(userId)));
			// Without an account, every requested token is reported as rejected and nothing is
			// written to the help desk or signing logs, only the warning above.
			return Airlock2FAAssignmentOutcome.builder()
				.accountNotFound(true)
				.newlyAddedAssignments(List.of())
				.rejectedAssignments(tokensToAssign)
				.build();
		}

		Airlock2FAAssignmentOutcome outcome = assignTokensToUser(accountId.get(), tokensToAssign);

		// Logging happens after the whole batch, so one help desk and signing entry covers all
		// successes and another covers all rejections.
		log(userId, outcome);

		return outcome;
	}

	private Airlock2FAAssignmentOutcome assignTokensToUser(Airlock2FAAccountId accountId,
		List<Airlock2FAHardwareTokenId> tokensToAssign) {

		// Taken once before the loop and never refreshed, so tokens assigned during this call are
		// not in it. An exception from this search is outside the per-token try and leaves the
		// method.
		List<Airlock2FAAdminHardwareToken> assignedTokens = hardwareTokenService.searchTokens(
			Airlock2FAHardwareTokenFilter.builder().assigned(true).build());

		List<Airlock2FAHardwareTokenId> rejected = new ArrayList<>();
		List<Airlock2FAAssignment> added = new ArrayList<>();

		for (var tokenId : tokensToAssign) {
			try {
				// Tokens are matched by equality of their hardware token IDs.
				Optional<Airlock2FAAdminHardwareToken> alreadyExistingAssignment = assignedTokens.stream()
					.filter(t -> t.getId().equals(tokenId)).findAny();

				if (alreadyExistingAssignment.isPresent()) {
					handleAlreadyAssignedToken(accountId, rejected, added, alreadyExistingAssignment.get());
				}
				else {
					assignTokenToAccount(accountId, added, tokenId);
				}
			}
			catch (Airlock2FAAdminApiException e) {
				rejected.add(tokenId);
			}
		}

		return Airlock2FAAssignmentOutcome.builder()
			.accountNotFound(false)
			.newlyAddedAssignments(added)
			.rejectedAssignments(rejected)
			.build();
	}

	private void handleAlreadyAssignedToken(Airlock2FAAccountId accountId,
		List<Airlock2FAHardwareTokenId> rejected, List<Airlock2FAAssignment> added,
		Airlock2FAAdminHardwareToken assignedToken) {
		// Ownership is found by asking the device service for the assignee of each enrolled device
		// and comparing it with the account's ID. An assignee that does not equal the ID,
		// including null, counts as another owner.
		boolean alreadyAssignedToGivenAccountId = assignedToken.getEnrolledDeviceIds()
			.stream()
			.map(deviceService::getDeviceAssignee)
			.anyMatch(owner -> accountId.getId().equals(owner));

		// A token that is already this account's lands in neither list, so it neither shows up in
		// the outcome nor counts against overall success. For example, requesting tokens A and B
		// where A is already this user's and B is free yields added = [B] and rejected = [].
		if (alreadyAssignedToGivenAccountId) {
			// Token already assigned to given Account ID, nothing to do.
		} else if (hardwareTokenSettings.shareHardwareTokensAmongUsers()) {
			assignTokenToAccount(accountId, added, assignedToken.getId());
		} else {
			// Token already assigned to other user.
			rejected.add(assignedToken.getId());
		}
	}

	private void assignTokenToAccount(Airlock2FAAccountId accountId, List<Airlock2FAAssignment> added,
		Airlock2FAHardwareTokenId tokenId) {
		// The assignment is recorded only after the API call returns a device ID; if the call
		// throws, nothing is added and the caller rejects the token.
		Airlock2FADeviceId deviceId = hardwareTokenService.assignTokenToAccount(accountId, tokenId);
		added.add(Airlock2FAAssignment.of(tokenId, deviceId));
	}

	/**
	 * Archives the token at Airlock 2FA.
	 * 
	 * @param tokenId The hardware token ID to archive
	 * @return an empty optional if the token could be archived, or the error if it could not be archived
	 */
	public Optional<HardwareTokenArchiveError> archiveToken(Airlock2FAHardwareTokenId tokenId) {
		// Only a successful archive is written to the signing log with the administrator's name;
		// an error is logged at info level and returned unchanged.
		Optional<HardwareTokenArchiveError> archiveError = hardwareTokenService.archiveToken(tokenId);

		if (archiveError.isEmpty()) {
			signingLogger.log(String.format("%s has successfully archived hardware token %s.",
				LogUtil.quote(administrator.getName()), LogUtil.quote(tokenId.asString())));
		}
		else {
			LOG.info(EDefaultLogType.GENERIC_LOG_TYPE, String.format(
				"Archiving of hardware token %s failed due to error %s.", tokenId.asString(), archiveError.get()));
		}

		return archiveError;
	}

	/**
	 * Synchronizes the hardware token at Airlock 2FA.
	 * 
	 * @param tokenId The hardware token ID to synchronize
	 * @param passcodes The passcodes to use for synchronization
	 * @return an empty optional if the token could be synchronized, or the error if it could not be synchronized
	 */
	public Optional<HardwareTokenSynchronizeError> synchronizeToken(Airlock2FAHardwareTokenId tokenId,
		Airlock2FAAdminHardwareTokenSynchronizationPasscodes passcodes) {
		// Follows the same pattern as archiving: success is signed, and an error is logged and
		// returned to the caller.
		Optional<HardwareTokenSynchronizeError> synchronizationError = hardwareTokenService.synchronizeToken(tokenId,
			passcodes);

		if (synchronizationError.isEmpty()) {
			signingLogger.log(String.format("%s has successfully synchronized hardware token %s.",
				LogUtil.quote(administrator.getName()), LogUtil.quote(tokenId.asString())));
		}
		else {
			LOG.info(EDefaultLogType.GENERIC_LOG_TYPE, String.format(
				"Synchronization of hardware token %s failed due to error %s.", tokenId.asString(), synchronizationError.get()));
		}

		return synchronizationError;
	}

	/**
	 * A plain pass-through with no logging, since it changes nothing.
	 */
	public List<Airlock2FAAdminHardwareToken> searchTokens(Airlock2FAHardwareTokenFilter filter)
		throws Airlock2FAAdminApiException {
		return hardwareTokenService.searchTokens(filter);
	}

	private Optional<Airlock2FAAccountId> findAccountId(UserId userId) {
		// Empty when the repository has no Airlock 2FA user for this ID, which callers treat as an
		// unknown account.
		return accountRepository.findBy(userId).map(Airlock2FAUser::getAccountId);
	}

	@Value
	@Builder
	public static class Airlock2FAAssignmentOutcome {

		boolean accountNotFound;
		List<Airlock2FAAssignment> newlyAddedAssignments;
		List<Airlock2FAHardwareTokenId> rejectedAssignments;

		/**
		 * Succeeds only when the account exists and no token was rejected. For example, three
		 * tokens where one belongs to another user and sharing is off give one rejection and
		 * therefore false.
		 */
		public boolean isOverallSuccess() {
			return !accountNotFound && rejectedAssignments.isEmpty();
		}

	}

	@Value
	public static class Airlock2FAAssignment {

		Airlock2FAHardwareTokenId tokenId;
		Airlock2FADeviceId deviceId;

		public static Airlock2FAAssignment of(Airlock2FAHardwareTokenId tokenId, Airlock2FADeviceId deviceId) {
			return new Airlock2FAAssignment(tokenId, deviceId);
		}

		public String asString() {
			return "hardware token ID: " + tokenId + ", device ID: " + deviceId;
		}

	}

	private void log(UserId userId, Airlock2FAAssignmentOutcome outcome) {
		// Each list is logged only when non-empty, so an outcome with no additions and no
		// rejections produces no help desk or signing entry.
		if (!outcome.getNewlyAddedAssignments().isEmpty()) {
			log(userId, String.format("successfully assigned hardware tokens: %s.",
				asString(outcome.getNewlyAddedAssignments(), Airlock2FAAssignment::asString)));
		}

		if (!outcome.getRejectedAssignments().isEmpty()) {
			log(userId, String.format("failed to assign hardware tokens: %s.",
				asString(outcome.getRejectedAssignments(), (Airlock2FAHardwareTokenId::asString))));
		}
	}

	/**
	 * The same text is written twice: once keyed by user ID to the help desk log, and once, with
	 * the quoted user appended, to the signing log, which has no separate user field.
	 */
	private void log(UserId userId, String action) {
		// 1. write this action including the user ID to the help desk log.
		String message = "Administrator " + LogUtil.quote(administrator.getName()) + " " + action;
		helpdeskLogger.log(userId, message);

		// 2. write the help desk log message from step 1, extended by the user, to the signing log
		String messageWithUser = String.format("%s (for user %s)", message, LogUtil.quote(userId));
		signingLogger.log(messageWithUser);
	}

	private static <T> String asString(List<T> tokenIds, Function<T, String> mapper) {
		// Each element is turned into text by the mapper, then quoted, then joined with ", "; an
		// empty list would give an empty string, but callers check for emptiness first.
		return tokenIds.stream().map(mapper).map(LogUtil::quote).collect(Collectors.joining(", "));
	}

}
