/*
 * Converts admin sessions to and from a flat JSON object holding the session id, nonces, the
 * authenticated user's id and provided username, role strings, context data and the IAM version
 * that wrote it. Serialization throws FailureException when the session has no nonces or no
 * authentee. Deserialization rejects data written by a newer IAM version. It then rebuilds the
 * session from the stored id, the caller's state id and the nonces, and authenticates it with an
 * authentee read from the same map. Runtime exceptions during deserialization become failed
 * results instead of propagating.
 */
package com.taldezo.iam.admin.infrastructure.session;

import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.authentication.AuthenteeImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.model.state.SessionStateId;
import com.taldezo.iam.common.infrastructure.session.SessionNoncesMapifier;
import com.taldezo.iam.system.version.IamVersion;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class AdminappSessionSerializerImpl implements AdminappSessionSerializer {

	/**
	 * These strings name the JSON fields, so renaming one leaves previously stored sessions
	 * without that field and makes them fail to deserialize.
	 */
	private static final String USER_ID_KEY = "userId";
	private static final String PROVIDED_USERNAME_KEY = "providedUsername";
	private static final String ROLES_KEY = "roles";
	private static final String CONTEXT_DATA_KEY = "contextData";
	private static final String SESSION_ID_KEY = "sessionId";
	private static final String NONCES_KEY = "nonce";
	private static final String IAM_VERSION = "iamVersion";

	private final Provider<IamVersion> iamVersionProvider;

	@Inject
	public AdminappSessionSerializerImpl(final Provider<IamVersion> iamVersionProvider) {
		this.iamVersionProvider = iamVersionProvider;
	}


	@Override
	@SuppressWarnings("unchecked")
	public String serializeSession(final AdminappSession session) {
		final Map<String, Object> values = new HashMap<>();
		values.put(SESSION_ID_KEY, session.sessionId().id());
		// Nonces are converted to a plain map by the mapifier so JSON can encode them, and
		// demapifyNonces reverses this on read.
		values.put(NONCES_KEY, SessionNoncesMapifier.mapifyNonces(session.sessionNonces().orElseThrow(
				() -> new FailureException("AdminappSession must always have nonces"))).asMap());

		final Authentee authentee = session.getAuthentee().orElseThrow(
				() -> new FailureException("Cannot serialize unauthenticated session"));
		// Only the raw user id and username values are stored; authenteeFromMap wraps them again
		// with UserId::userId and ProvidedUsername::providedUsernameOf.
		values.put(USER_ID_KEY, authentee.userIdentity().id().getValue());
		values.put(PROVIDED_USERNAME_KEY, authentee.userIdentity().providedUsername().getValue());
		// Roles are written as strings and read back as a List<String>, then parsed one by one
		// with Role::parseRole.
		values.put(ROLES_KEY, RolesUtil.rolesToStringArray(authentee.roles()));
		values.put(CONTEXT_DATA_KEY, authentee.contextData().asKeyValueMap());

		// The writer's version is stamped on every serialization so that deserializeSession can
		// refuse data from a newer release.
		values.put(IAM_VERSION, iamVersionProvider.get().toFullVersionString());

		return JsonCoding.toJson(values);
	}

	@Override
	public Result<AdminappSession, DeserializationFailedResult> deserializeSession(final SessionStateId sessionStateId,
																				   final String serialized) {
		try {
			final MapifiedValues values = fromJson(serialized);
			final IamVersion dataVersion = IamVersion.fromString((String) values.get(IAM_VERSION));
			final IamVersion iamVersion = iamVersionProvider.get();
			// Only data whose version compares greater than the running version is rejected; data
			// from an equal or older version is accepted.
			if (dataVersion.compareTo(iamVersion) > 0) {
				return Result.failure(
						DeserializationFailedResult.sessionNotDeserializable("The serialized session with ID %s has a newer version (%s) than the current IAM version (%s). Discarding session."
								.formatted(LogUtil.logSafeQuote(values.get(SESSION_ID_KEY)), dataVersion.toFullVersionString(),
										iamVersion.toFullVersionString())));
			}

			// The state id is not part of the JSON, so it comes from the caller, which passes the
			// key the entry was found under.
			final AdminappSession session = new AdminappSession(
					values.simpleValue(SESSION_ID_KEY, SessionId::new),
					sessionStateId,
					SessionNoncesMapifier.demapifyNonces(values.getValues(NONCES_KEY)));
			// The session must be authenticated after construction, because serializeSession
			// refuses sessions without an authentee.
			session.authenticate(authenteeFromMap(values));

			return Result.result(session);
		} catch (final RuntimeException e) {
			return Result.failure(DeserializationFailedResult.sessionNotDeserializable(e.getMessage()));
		}
	}

	@SuppressWarnings("unchecked")
	private static Authentee authenteeFromMap(final MapifiedValues values) {
		final ProvidedUsername providedUsername =
				values.simpleValue(PROVIDED_USERNAME_KEY, ProvidedUsername::providedUsernameOf);
		final UserIdentity identity = new UserIdentity(
				values.simpleValue(USER_ID_KEY, UserId::userId),
				providedUsername);
		// Collecting into a set drops duplicate role strings that parse to equal roles, and the
		// resulting set cannot be modified.
		final Set<Role> roles = values.simpleValue(ROLES_KEY, v -> (List<String>) v).stream()
				.map(Role::parseRole)
				.collect(Collectors.toUnmodifiableSet());
		// A missing context data field yields empty context data instead of a failure.
		final ContextData contextData = values.demapifyOptional(CONTEXT_DATA_KEY, v -> (ContextData) new ContextDataImpl(v.asMap()))
				.orElseGet(ContextDataImpl::emptyContextData);
		return new AuthenteeImpl(identity, roles, contextData);
	}

	private static MapifiedValues fromJson(final String json) {
		try {
			return new MapifiedValues(JsonCoding.fromJson(json));
		} catch (final ViolationException e) {
			// JSON syntax violations are rethrown as FailureException, which deserializeSession's
			// RuntimeException handler then turns into a failed result.
			throw new FailureException(e);
		}
	}
}
