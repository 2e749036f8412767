/*
 * Runs a flow step that asks the known user to enable push for a Cronto device, then polls until a
 * device shows up that was not push-enabled when the session began. Creating a session records the
 * currently push-enabled device ids and a freshly generated activation challenge. checkCompleted
 * passes the stored session to a PollingService, which is wired to checkCompletedInternal and
 * activationPossibleResult. Skip and never act on the used device only when one is present, and
 * never also disallows push for that device's token. Every path gets the user id from the known
 * identity and throws when there is none.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.authen.CrontoUsedDeviceInfo;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushAppHandlerWithActivation;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoPushActivationStepConfig;
import com.taldezo.iam.flow.shared.domain.service.PollingService;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@LogicForConfig(CrontoPushActivationStepConfig.class)
public final class CrontoPushActivationStepImpl implements CrontoPushActivationStep {
	private static final ELogger LOG = ELoggerFactory.getLogger(CrontoPushActivationStepImpl.class);

	/**
	 * Attribute name under which the stored challenge is attached to each stay result, so every
	 * poll response carries it again.
	 */
	private static final String CHALLENGE_ATTRIBUTE = "pushActivationChallenge";

	private final PollingService<CrontoPushActivationStepSession, StepResult> pollingService;

	private final Provider<Optional<CrontoUsedDeviceInfo>> usedDevice;
	private final Provider<PrincipalInfo> user;
	private final Provider<CrontoPushActivationStepSession> session;
	private final Provider<CrontoHandler> crontoHandler;
	private final Provider<PushAppHandlerWithActivation> pushAppHandler;
	private final HelpdeskLogger helpdeskLogger;

	@Inject
	public CrontoPushActivationStepImpl(Provider<Optional<CrontoUsedDeviceInfo>> usedDevice, Provider<PrincipalInfo> user,
										Provider<CrontoPushActivationStepSession> session, Provider<CrontoHandler> crontoHandler,
										Provider<PushAppHandlerWithActivation> pushAppHandler, HelpdeskLogger helpdeskLogger) {
		this.usedDevice = usedDevice;
		this.user = user;
		this.crontoHandler = crontoHandler;
		this.pushAppHandler = pushAppHandler;
		this.session = session;
		this.helpdeskLogger = helpdeskLogger;

		// Built here rather than injected because it needs method references bound to this
		// instance: the session's cache getter, the completion check, and the same stay result
		// that initialize returns.
		this.pollingService = new PollingService<>(CrontoPushActivationStepSession::getPollingCache, this::checkCompletedInternal,
												   this::activationPossibleResult);
	}

	@Override
	public Optional<StepSession> createSession() {
		// The device set captured here is the baseline for the whole session, and the challenge is
		// generated once and then reused by every poll and every retrievePushActivationChallenge
		// call.
		return Optional.of(
				CrontoPushActivationStepSession.createNewSession(collectPushEnabledDevices(),
																 CrontoPushActivationChallenge.of(
																		 pushAppHandler.get()
																				 .generatePushActivationChallenge(userId())
																 )));
	}

	@Override
	public StepResult initialize() {
		LOG.info("Asking user " + LogUtil.quote(userId()) + " to activate Cronto push device.");

		return activationPossibleResult(session.get());
	}

	@Override
	public StepResult skip() {
		// Without a used device there is no device to count against, so the step is skipped
		// without a helpdesk entry.
		if (usedDevice.get().isEmpty()) {
			return stepResultFactory().skip().build();
		}
		helpdeskLogger.log(userId(), "Selected to skip Cronto push activation.");
		pushAppHandler.get().updateTotalUsagesWhenPushActivationSkipped(userId(), usedDevice.get().orElseThrow().getDeviceId());
		return stepResultFactory().skip().build();
	}

	@Override
	public StepResult never() {
		if (usedDevice.get().isEmpty()) {
			return stepResultFactory().skip().build();
		}

		CrontoUsedDeviceInfo device = usedDevice.get().orElseThrow();
		// The device's token is loaded by its device id and marked so push is not offered for it
		// again; the helpdesk entry is written only after that succeeds.
		crontoHandler.get().getPushDevicesHandler().disallowPushNotificationFor(loadDevice(device));

		helpdeskLogger.log(userId(), "Selected to never activate push for Cronto device " + LogUtil.quote(device.getDeviceId()));
		return stepResultFactory().skip().build();
	}

	@Override
	public StepResult checkCompleted(boolean queryOnly) {
		return pollingService.poll(session.get(), queryOnly);
	}

	private StepResult checkCompletedInternal(CrontoPushActivationStepSession stepSession) {
		// Copied into a new set because removeAll mutates it. Example: baseline {A}, now {A, B}
		// gives {B}, so B is logged and the step succeeds. Baseline {A, B}, now {A} gives an empty
		// set, so the step keeps waiting.
		Set<String> newlyActivated = new HashSet<>(collectPushEnabledDevices());
		newlyActivated.removeAll(stepSession.getAlreadyActivatedDevices());

		if (newlyActivated.isEmpty()) {
			return activationPossibleResult(stepSession);
		}
		for (String deviceId : newlyActivated) {
			helpdeskLogger.log(userId(), "Successfully activated push for Cronto device " + LogUtil.quote(deviceId));
		}

		return stepResultFactory().success().build();
	}

	private StepResult activationPossibleResult(CrontoPushActivationStepSession stepSession) {
		// The same stay action and challenge are returned on every unfinished poll.
		return stepResultFactory().stay(CrontoPushActivationStep.CrontoPushActivationStepActions.CRONTO_PUSH_ACTIVATION_POSSIBLE)
				.addAdditionalAttribute(CHALLENGE_ATTRIBUTE, stepSession.getChallenge())
				.build();
	}

	@Override
	public StepResult retrievePushActivationChallenge() {
		// Once the polling cache holds a final result, the challenge is no longer handed out.
		if (session.get().getPollingCache().hasResult()) {
			return stepResultFactory().failDueToUnexpectedCall(
					"Call is not allowed after the final polling result is ready.").build();
		}
		// Unlike the polling result, the challenge is returned here as result data rather than as
		// an additional attribute.
		return stepResultFactory().stay(CrontoPushActivationStep.CrontoPushActivationStepActions.CRONTO_PUSH_ACTIVATION_POSSIBLE)
				.resultData(session.get().getChallenge())
				.build();
	}

	@Override
	public String getDescription() {
		return "CrontoSign Swiss Push Activation Step";
	}

	private CrontoDeviceToken loadDevice(CrontoUsedDeviceInfo deviceInfo) {
		return crontoHandler.get().getTokenByDeviceId(userId(), deviceInfo.getDeviceId());
	}

	private Set<String> collectPushEnabledDevices() {
		// Both the baseline and later snapshots use getDeviceIdForDisplay, so the set difference
		// in checkCompletedInternal compares ids of the same form.
		return crontoHandler.get().getPushAppHandler().getPushEnabledDevices(userId()).stream()
				.map(CrontoDeviceToken::getDeviceIdForDisplay)
				.collect(Collectors.toSet());
	}

	private UserId userId() {
		// Throws NoSuchElementException when the principal has no known identity.
		return user.get().getKnownIdentity().orElseThrow().id();
	}
}
