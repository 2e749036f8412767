package com.taldezo.iam.admin.infrastructure.session;

import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.domain.model.state.SessionStateId;
import com.taldezo.iam.common.infrastructure.exceptions.DeserializationFailedType;

/**
 * Converts Adminapp sessions to and from their stored string form. Read failures are returned as a
 * value, not thrown.
 */
public interface AdminappSessionSerializer {

	/**
	 * Serializes the data of an {@link AdminappSession}.
	 *
	 * @param session the session to serialize
	 * @return the serialized session data
	 */
	String serializeSession(AdminappSession session);

	/**
	 * Deserializes session data into an {@link AdminappSession} object.
	 *
	 * @param sessionStateId the state repository key of the session
	 * @param serialized     the serialized data to deserialize
	 * @return a successfully deserialized {@link AdminappSession} or a failed result containing the failure reason
	 */
	Result<AdminappSession, DeserializationFailedResult> deserializeSession(SessionStateId sessionStateId,
																			String serialized);

	/**
	 * Carries the failure type and message. The repository copies both into the
	 * DeserializationFailedException it throws.
	 */
	record DeserializationFailedResult(DeserializationFailedType type, String message) {

		public static DeserializationFailedResult sessionNotDeserializable(final String message) {
			return new DeserializationFailedResult(DeserializationFailedType.SESSION_NOT_DESERIALIZABLE, message);
		}
	}
}
