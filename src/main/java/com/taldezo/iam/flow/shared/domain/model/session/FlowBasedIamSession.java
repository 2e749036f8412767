package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.model.session.SessionNonces;
import com.taldezo.iam.common.domain.model.state.SessionStateId;
import com.taldezo.iam.flow.domain.model.session.StateMachineHolder;
import com.taldezo.iam.flow.domain.model.statemachine.FlowStateMachine;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;
import java.util.function.Supplier;

import lombok.Getter;

@Getter(onMethod_ = { @SuppressFBWarnings(
	justification = "generated code") })
public final class FlowBasedIamSession implements IamSession, StateMachineHolder {

	// The ID is held as a supplier so it can be resolved lazily; sessionId() calls the supplier on
	// every access.
	private final Supplier<SessionId> sessionId;
	private final SessionStateId sessionStateId;
	private Optional<SessionNonces> nonces;
	private Optional<ConfigurationContext> configurationContext;
	private final LazyUserSession lazyUserSession;
	private Optional<Supplier<FlowStateMachine>> stateMachine;

	// True for sessions created fresh or from a ticket, false for those restored from stored
	// state.
	private final boolean unpersisted;

	// False only through createIamSessionForLockNotAcquired and withLockNotAcquired; such sessions
	// can never get a state machine.
	private final boolean lockAcquired;

	private FlowBasedIamSession(Supplier<SessionId> sessionId,
								SessionStateId sessionStateId,
								Optional<SessionNonces> nonces,
								Optional<ConfigurationContext> initialContext,
								LazyUserSession lazyUserSession,
								boolean unpersisted,
								boolean lockAcquired) {
		this.sessionId = sessionId;
		this.sessionStateId = sessionStateId;
		this.nonces = nonces;
		this.configurationContext = initialContext;
		this.lazyUserSession = lazyUserSession;
		this.unpersisted = unpersisted;
		this.lockAcquired = lockAcquired;
		// no state machine until it is set explicitly
		this.stateMachine = Optional.empty();
	}

	/**
	 * Creates a fresh session. The user session is provided as an automatically created
	 * {@link UserSessionImpl} instance (instead of a lazily supplied one).
	 *
	 * @return FreshFlowBasedIamSession
	 */
	public static FlowBasedIamSession createFreshIamSession(Supplier<SessionId> sessionId) {
		// A new state key and nonces are generated; the configuration context stays empty until it
		// is set.
		return new FlowBasedIamSession(sessionId,
									   SessionStateId.generateStateRepositoryKey(),
									   Optional.of(SessionNonces.newSessionNonces()),
									   Optional.empty(),
									   LazyUserSession.alreadySupplied(new UserSessionImpl()), true, true);

	}

	/**
	 * Constructor for restoring an existing flow based iam session.
	 *
	 * @return FlowBasedIamSession
	 */
	public static FlowBasedIamSession createRestoredIamSession(SessionId sessionId,
															   SessionStateId sessionStateId,
															   SessionNonces nonces,
															   ConfigurationContext currentConfiguration,
															   LazyUserSession lazyUserSession) {
		return new FlowBasedIamSession(() -> sessionId, sessionStateId, Optional.of(nonces),
									   Optional.of(currentConfiguration), lazyUserSession, false, true);
	}

	/**
	 * Constructor for restoring an iam session for the given ticket. This does NOT
	 * restore the flow session itself if it was persisted.
	 *
	 * @return FlowBasedIamSession
	 */
	public static FlowBasedIamSession createRestoredFromTicket(Supplier<SessionId> sessionIdSupplier,
															   ConfigurationContext currentConfiguration,
															   LazyUserSession userSession) {
		// A new state key is generated, so a flow session stored under an earlier state ID is not
		// loaded.
		return new FlowBasedIamSession(sessionIdSupplier,
									   SessionStateId.generateStateRepositoryKey(),
									   Optional.of(SessionNonces.newSessionNonces()),
									   Optional.of(currentConfiguration), userSession, true, true);
	}

	/**
	 * Constructor for creating a flow based iam session without nonces, configuration
	 * context and user session, for the case that the lock is not acquired.
	 *
	 * @return FlowBasedIamSession
	 */
	public static FlowBasedIamSession createIamSessionForLockNotAcquired(
		Supplier<SessionId> sessionIdSupplier, SessionStateId sessionStateId) {
		// No nonces or context, and an unsuppliable user session, since nothing may be read
		// without the lock.
		return new FlowBasedIamSession(sessionIdSupplier, sessionStateId, Optional.empty(), Optional.empty(),
									   LazyUserSession.createUnsuppliable(), false, false);
	}

	public UserSessionImpl getUserSession() {
		return lazyUserSession.getUserSession();
	}

	/**
	 * Copy of this session for the case that the lock to the database records could not
	 * be acquired.
	 *
	 * @return FlowBasedIamSession
	 */
	public FlowBasedIamSession withLockNotAcquired() {
		// Nonces and context are taken over, but the user session becomes unsuppliable and the
		// state machine is not carried over; the copy can never receive one.
		return new FlowBasedIamSession(this.sessionId, this.sessionStateId, nonces, configurationContext,
									   LazyUserSession.createUnsuppliable(), this.unpersisted, false);
	}

	public Optional<UserId> userId() {
		return lazyUserSession.getUserId();
	}

	public SessionStateId sessionStateId() {
		return sessionStateId;
	}

	public SessionId sessionId() {
		return sessionId.get();
	}

	public Optional<SessionNonces> sessionNonces() {
		return nonces;
	}

	public void setSessionNonces(SessionNonces nonces) {
		this.nonces = Optional.of(nonces);
	}

	public void setStateMachine(Supplier<FlowStateMachine> stateMachine) {
		if (!lockAcquired) {
			// Guards the invariant that a state machine exists only while the lock is held.
			throw new FailureException("Cannot add state machine if lock is not acquired.");
		}
		this.stateMachine = Optional.of(stateMachine);
	}

	public void setConfigurationContext(ConfigurationContext configurationContext) {
		this.configurationContext = Optional.of(configurationContext);
	}

	public Supplier<SessionId> getSessionIdSupplier() {
		return sessionId;
	}

}
