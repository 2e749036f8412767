package com.taldezo.iam.flow.shared.infrastructure.session;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.domain.model.state.SessionStateId;
import com.taldezo.iam.common.infrastructure.exceptions.DeserializationFailedType;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;

import java.util.Optional;

/**
 * The serializer for IAM sessions. The serializer only returns the clean IAM session data.
 */
public interface FlowBasedIamSessionSerializer {

  /**
   * Serializes an IAM session.
   *
   * @param session the IAM session
   * @return The JSON representation of the IAM session.
   * @throws com.taldezo.iam.base.api.domain.model.exception.FailureException if the lock to the session could not be acquired.
   */
  String serializeSession(FlowBasedIamSession session);

  /**
   * Deserializes an IAM session.
   *
   * @param sessionStateId session state id
   * @param serialized     the JSON representation of the session data to restore the IAM session from
   * @return When deserialization was successful, returns the IAM session restored from the given session data;
   * otherwise, a failure result containing the deserialization result type and a message describing the
   * deserialization error.
   */
  Result<FlowBasedIamSession, DeserializationFailedResult> deserializeSession(Optional<SessionStateId> sessionStateId,
                                                                              String serialized);

  /**
   * Container object for the session deserialization error result that carries the cause that triggered the session
   * deserialization error.
   *
   * @param type    failure type
   * @param message a message describing the deserialization error
   * @param session The session that could have been recovered for some deserialization type, see e.g. {@link #flowFromOldVersion}
   */
  record DeserializationFailedResult(DeserializationFailedType type, String message, Optional<FlowBasedIamSession> session) {

    /**
     * Produces result indicating that the session could not be restored.
     *
     * @param message error message
     * @return failed result
     */
    public static DeserializationFailedResult sessionNotDeserializable(String message) {
      // No session is recovered. The repository removes the stored entry for this failure type.
      return new DeserializationFailedResult(DeserializationFailedType.SESSION_NOT_DESERIALIZABLE, message, Optional.empty());
    }

    /**
     * Produces result indicating that flow session could not be restored because it's from an old incompatible version.
     *
     * @param message error message
     * @param userSession the user session that could be recovered except for the flow session
     * @return failed result
     */
    public static DeserializationFailedResult flowFromOldVersion(String message, FlowBasedIamSession userSession) {
      // Carries the session minus its flow. The repository re-serializes and stores it before
      // still reporting the failure.
      return new DeserializationFailedResult(DeserializationFailedType.FLOW_FROM_OLD_VERSION, message, Optional.of(userSession));
    }
  }
}
