/*
 * Collects the parts of a flow-based session (optional session id, nonces, an already mapified
 * user session, optional state machine, version and configuration context) and turns them into one
 * JSON string. serialize converts each part to a plain value, puts it under one of the key
 * constants below, and hands the resulting map to JsonCoding.
 */
package com.taldezo.iam.flow.shared.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.model.session.SessionNonces;
import com.taldezo.iam.common.infrastructure.session.SessionNoncesMapifier;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.system.version.IamVersion;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

/**
 * The data structure to hold values to serialize to JSON as flow session data.
 */
public record FlowBasedIamSessionValues(
  @NonNull Optional<SessionId> sessionId,
  @NonNull SessionNonces sessionNonces,
  @NonNull MapifiedValues userSession,
  @NonNull Optional<String> statemachine,
  @NonNull IamVersion version,
  @NonNull ConfigurationContext context) {

  /**
   * Keys of the serialized JSON object.
   */
  public static final String SESSION_ID_KEY = "sessionId";
  public static final String NONCES_KEY = "nonces";
  public static final String USER_SESSION_KEY = "userSession";
  public static final String STATE_MACHINE_KEY = "stateMachine";
  public static final String IAM_VERSION = "iamVersion";
  public static final String CONTEXT_KEY = "context";

  public String serialize()
  {
    // Only the session id and state machine go through putIfPresent, so an empty Optional is
    // expected to leave its key out rather than write a null. The version is stored as its full
    // version string and the context as its toString text, so neither is read back as an object
    // here.
    final Map<String, Object> map = MapifiedValuesBuilder.mapifiedValues()
      .putIfPresent(SESSION_ID_KEY, sessionId.map(SessionId::id))
      .put(NONCES_KEY, SessionNoncesMapifier.mapifyNonces(sessionNonces()))
      .put(USER_SESSION_KEY, userSession)
      .putIfPresent(STATE_MACHINE_KEY, statemachine)
      .put(IAM_VERSION, version.toFullVersionString())
      .put(CONTEXT_KEY, context.toString())
      .build()
      .asMap();

    return JsonCoding.toJson(map);
  }

}
