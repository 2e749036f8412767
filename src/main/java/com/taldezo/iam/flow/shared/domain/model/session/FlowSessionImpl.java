/*
 * Holds the mutable state of one flow run: status, configuration hash, tags, optional user
 * identity, red flags, the ordered step result history, flow attributes and the current step
 * session. start, terminate and destroy set the status to STARTED, TERMINATED and DESTROYED.
 * Several mutators first call a check method that throws IllegalStateException once the status has
 * reached the point named in that check. stepInitializationStarted and finalizeStepIfNecessary
 * work as a pair, so each initialized step is finalized at most once. Fresh sessions come from the
 * public constructor; restoreFlowSession rebuilds one from stored parts.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.session.FlowSessionStatus;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.tag.FlowSessionTags;
import com.taldezo.iam.flow.domain.service.session.DefaultFlowAttributeRepository;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * The internal representation of the FlowSession.
 *
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor_ = { @SuppressFBWarnings(
	justification = "generated code") })
public class FlowSessionImpl implements InternalFlowSession, UserDependentFlowSession {

	// Used only by finalizeStepIfNecessary.
	private static final ELogger LOG = ELoggerFactory.getLogger(FlowSessionImpl.class);

	//-------------basics---------
	@Getter(onMethod_ = { @SuppressFBWarnings(
		justification = "generated code") })
	private FlowSessionStatus status;
	@Getter(onMethod_ = { @SuppressFBWarnings(
		justification = "generated code") })
	private final FlowConfigHash flowConfigHash;
	@Getter(onMethod_ = { @SuppressFBWarnings(
		justification = "generated code") })
	private final FlowSessionTags flowSessionTags;
	/**
	 * Only set if user has authenticated or user session was restored. Note: This may not
	 * be a non-null field, because we need to have a session even without user
	 * authentication!
	 */
	private Optional<UserIdentity> userIdentity;

	//-------------related to flow advancing---------
	private final Set<RedFlag> redFlags;
	// Results are appended at the tail, so getLast is the most recent result.
	private final Deque<StepResult> history;

	private final FlowAttributeRepository attributeRepository;

	// Null while no step session is active; finalization and destroy reset it to null.
	@Nullable
	private StepSession currentStepSession;
	// Set by stepInitializationStarted and reset in the finally block of finalizeStepIfNecessary.
	private boolean mustFinalizeCurrentStep;

	/**
	 * Creates a new {@link FlowSession} with empty data for the given
	 * {@link FlowConfiguration}.
	 *
	 * @param flowConfigHash the hash of the configuration for which this session is
	 * created
	 * @param initialFlowTags the initial tags that are available at the start of the flow
	 */
	public FlowSessionImpl(final FlowConfigHash flowConfigHash, Set<Tag> initialFlowTags) {
		// A new session starts CREATED, with no red flags, history, attributes or user identity.
		// The flag and the step session keep their defaults, false and null.
		this.flowConfigHash = flowConfigHash;
		this.flowSessionTags = new FlowSessionTags(Tag.tagNamesOf(initialFlowTags));
		this.status = FlowSessionStatus.CREATED;
		this.redFlags = new HashSet<>();
		this.history = new ArrayDeque<>();
		this.attributeRepository = new DefaultFlowAttributeRepository();
		this.userIdentity = Optional.empty();
	}

	/**
	 * Creates a {@link FlowSession} from its constituent parts. Intended for mapifiers, see
	 * {@link FlowSessionMapifier}.
	 */
	public static FlowSessionImpl restoreFlowSession(FlowSessionStatus status,
													 FlowConfigHash flowConfigHash,
													 FlowSessionTags flowSessionTags,
													 @NonNull Optional<UserIdentity> userIdentity,
													 Set<RedFlag> redFlags,
													 Deque<StepResult> history,
													 FlowAttributeRepository flowAttributeRepository,
													 @Nullable StepSession currentStepSession,
													 boolean mustFinalizeCurrentStep) {
		// The generated constructor stores the given objects as they are, so the caller's
		// collections become this session's state. Lombok's @NonNull makes a null userIdentity
		// throw NullPointerException.
		return new FlowSessionImpl(status, flowConfigHash, flowSessionTags, userIdentity,
								   redFlags, history, flowAttributeRepository, currentStepSession,
								   mustFinalizeCurrentStep);
	}

	public void start() {
		// Allowed only before STARTED; a second call throws IllegalStateException.
		checkUnstarted();
		status = FlowSessionStatus.STARTED;
	}

	@Override
	public Optional<StepResult> lastResult() {
		// The empty check avoids the NoSuchElementException that getLast throws on an empty deque.
		return history.isEmpty() ? Optional.empty() : Optional.of(history.getLast());
	}

	@Override
	public Deque<StepResult> getStepResultHistory() {
		// Returns a copy, so callers cannot add or remove entries in the internal history.
		return new ArrayDeque<>(history);
	}

	public void addResult(StepResult stepResult) {
		// Results are rejected once terminated, and a null result throws NullPointerException.
		checkUnterminated();
		Preconditions.checkNotNull(stepResult, "step result must not be null");
		history.addLast(stepResult);
	}

	public int getResultHistorySize() {
		return history.size();
	}

	public Optional<StepSession> getCurrentStepSession() {
		return Optional.ofNullable(currentStepSession);
	}

	public void setCurrentStepSession(StepSession stepSession) {
		checkUnterminated();
		currentStepSession = Preconditions.checkNotNull(stepSession, "step session must not be null");
	}

	public void clearCurrentStepSession() {
		// Has no status check, so finalization can clear the step session even after termination.
		currentStepSession = null;
	}

	public Set<RedFlag> getRedFlags() {
		return Set.copyOf(redFlags);
	}

	@Override
	public void raiseRedFlag(RedFlag redFlag) {
		checkUnterminated();
		// Raising a flag that is already raised changes nothing, since the flags form a set.
		redFlags.add(redFlag);
	}

	@Override
	public void takeDownRedFlag(RedFlag redFlag) {
		checkUnterminated();
		// remove returns false for a flag that is not raised, which is turned into a
		// ViolationException.
		if (!redFlags.remove(redFlag)) {
			throw new ViolationException(
				String.format("Cannot take down red flag '%s' that isn't raised.",
							  redFlag.getName()));
		}
	}

	public Set<TagName> getAllFlowTagNames() {
		return Set.copyOf(flowSessionTags.getAllTagNames());
	}

	@Override
	public FlowAttributeRepository flowAttributes() {
		return this.attributeRepository;
	}

	public void stepInitializationStarted() {
		this.mustFinalizeCurrentStep = true;
	}

	public void finalizeStepIfNecessary(final FlowStep currentStep) {
		// Skips a step that was never initialized, or one already finalized since its last
		// stepInitializationStarted.
		if (!mustFinalizeCurrentStep) {
			LOG.debug(String.format("Step %s already finalized. Skipping finalization.",
									LogUtil.quote(currentStep.getDescription())));
			return;
		}
		try {
			currentStep.finalizeStep();
		}
		catch (Exception exc) {
			// Exceptions from finalizeStep are logged and swallowed. The finally block still
			// clears the flag and the step session, so a failed finalization is not retried.
			LOG.error(EDefaultLogType.GENERIC_LOG_TYPE,
					  "Exception while finalizing " + LogUtil.quote(currentStep.getDescription()), exc);
			// no further handling, non-critical
		}
		finally {
			mustFinalizeCurrentStep = false;
			clearCurrentStepSession();
		}
	}

	@Override
	public void terminate() {
		checkUnterminated();
		// May be called only once; a second call throws IllegalStateException.
		status = FlowSessionStatus.TERMINATED;
	}

	@Override
	public void destroy() {
		// Allowed from any earlier status, but only once. Tags, step session, attributes and
		// identity are cleared, while red flags and history are kept.
		checkUndestroyed();
		flowSessionTags.destroy();
		currentStepSession = null;
		attributeRepository.removeAllAttributes();
		userIdentity = Optional.empty();
		status = FlowSessionStatus.DESTROYED;
	}

	@Override
	public Optional<UserIdentity> getUserIdentity() {
		return userIdentity;
	}

	@Override
	public void setUserIdentity(UserIdentity newUserIdentity) {
		// The first identity is always accepted. After that, only an identity for which hasSameId
		// holds may replace it.
		if (userIdentity.isPresent() && !userIdentity.get().hasSameId(newUserIdentity)) {
			throw new ViolationException("Cannot change user ID during flow session");
		}

		userIdentity = Optional.of(newUserIdentity);
	}

	private void checkUnstarted() {
		// checkState throws IllegalStateException with this message when the condition is false.
		Preconditions.checkState(status.isBefore(FlowSessionStatus.STARTED),
								 "Flow session should not have been started at this point");
	}

	public void checkUnterminated() {
		Preconditions.checkState(status.isBefore(FlowSessionStatus.TERMINATED),
								 "Flow session should not have been terminated at this point");
	}

	public void checkUndestroyed() {
		Preconditions.checkState(status.isBefore(FlowSessionStatus.DESTROYED),
								 "Flow session should not have been destroyed at this point.");
	}

	@SuppressFBWarnings(justification = "generated code")
	public boolean mustFinalizeCurrentStep() {
		return mustFinalizeCurrentStep;
	}
}
