/*
 * Converts an internal flow session to and from MapifiedValues, the nested key/value form used for
 * session storage. Mapifying reads each part of the session, hands tags, attributes, step results
 * and the current step session to the injected mapifiers, and writes the results under short keys.
 * Demapifying reads the same keys back and passes them to FlowSessionImpl.restoreFlowSession. The
 * static extractUserId and containsActiveFlowSession each read a single key without rebuilding the
 * whole session.
 */
package com.taldezo.iam.flow.shared.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.session.FlowSessionStatus;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.shared.domain.model.session.FlowAttributeRepositoryMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionImpl;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionTagsMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.StepResultMapifier;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.ArrayDeque;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class FlowSessionMapifierImpl implements FlowSessionMapifier {

  /**
   * These short names are what ends up in storage, so renaming one means values already stored
   * under the old name are no longer found by demapifyFlowSession.
   */
  private static final String USER_IDENTITY_KEY                = "userId";
  private static final String STATUS_KEY                       = "status";
  private static final String FLOW_CONFIG_HASH_KEY             = "flowCHash";
  private static final String FLOW_ATTRIBUTES_KEY              = "flowAttrs";
  private static final String FLOW_SESSION_TAGS_KEY            = "flowSessTags";
  private static final String RED_FLAGS_KEY                    = "redFlags";
  private static final String MUST_FINALIZE_CURRENT_STEP_KEY   = "mustFinalize";
  private static final String STEP_RESULT_HISTORY_KEY          = "stepResultHist";

  private static final String CURRENT_STEP_SESSION_KEY = "stepSession";

  /**
   * Each collaborator is held as a Provider and resolved with get() at every use rather than once
   * in the constructor.
   */
  private final Provider<FlowSessionTagsMapifier> flowSessionTagsMapifier;
  private final Provider<FlowAttributeRepositoryMapifier> attributesMapifier;
  private final Provider<Mapifier> mapifier;
  private final Provider<StepResultMapifier> stepResultMapifier;


  @Inject
  public FlowSessionMapifierImpl(
      Provider<FlowSessionTagsMapifier> flowSessionTagsMapifier,
      Provider<FlowAttributeRepositoryMapifier> attributesMapifier,
      Provider<StepResultMapifier> stepResultMapifier,
      Provider<Mapifier> mapifier)
  {
    this.flowSessionTagsMapifier = flowSessionTagsMapifier;
    this.attributesMapifier = attributesMapifier;
    this.stepResultMapifier = stepResultMapifier;
    this.mapifier = mapifier;
  }


  @Override
  public MapifiedValues mapifyFlowSession(InternalFlowSession session)
  {
    // Only FlowSessionImpl is supported. Any other InternalFlowSession reaches the
    // FailureException below, whose message names the unexpected class.
    if (session instanceof FlowSessionImpl flowSession)
    {
      // An anonymous session, or one without red flags, attributes or history, omits those keys
      // because they go through putIfPresent or putIfNotEmpty. Red flags are stored by name only.
      // The step result history is read from session, which is the same object as flowSession.
      return MapifiedValuesBuilder.mapifiedValues()
          .putIfPresent(USER_IDENTITY_KEY, flowSession.getUserIdentity().map(UserIdentityMapifier::mapifyUserIdentity))
          .put(STATUS_KEY, flowSession.getStatus().name())
          .put(FLOW_CONFIG_HASH_KEY, flowSession.getFlowConfigHash().getFlowConfigHashCode())
          .put(FLOW_SESSION_TAGS_KEY, flowSessionTagsMapifier.get().mapify(flowSession.getFlowSessionTags()))
          .putIfNotEmpty(RED_FLAGS_KEY, MapificationUtils.mapifyCollection(flowSession.getRedFlags(), RedFlag::getName))
          .put(MUST_FINALIZE_CURRENT_STEP_KEY, flowSession.mustFinalizeCurrentStep())
          .putIfNotEmpty(FLOW_ATTRIBUTES_KEY, attributesMapifier.get().mapify(flowSession.flowAttributes()))
          .putIfNotEmpty(STEP_RESULT_HISTORY_KEY, MapificationUtils.mapifyCollection(session.getStepResultHistory(), stepResultMapifier.get()::mapify))
          .putIfPresent(CURRENT_STEP_SESSION_KEY, flowSession.getCurrentStepSession().map(mapifier.get()::mapify))
          .build();
    }

    throw new FailureException("Unknown " + LogUtil.quote(InternalFlowSession.class.getName()) + " class: " + LogUtil.quote(session.getClass().getName()));
  }


  @Override
  public InternalFlowSession demapifyFlowSession(MapifiedValues values)
  {
    // The arguments must follow restoreFlowSession's parameter order. The status goes through
    // Enum.valueOf, so an unknown stored name throws IllegalArgumentException. The history list is
    // copied into an ArrayDeque in stored order, and a missing current step session becomes null
    // after the cast to StepSession.
    return FlowSessionImpl.restoreFlowSession(
        FlowSessionStatus.valueOf(values.get(STATUS_KEY)),
        FlowConfigHash.of(values.<Integer>get(FLOW_CONFIG_HASH_KEY)),
        flowSessionTagsMapifier.get().demapify(values.getValues(FLOW_SESSION_TAGS_KEY)),
        values.demapifyOptional(USER_IDENTITY_KEY, UserIdentityMapifier::demapifyUserIdentity),
        values.<String>getList(RED_FLAGS_KEY).stream().map(RedFlag::new).collect(Collectors.toSet()),
        new ArrayDeque<>(values.demapifyList(STEP_RESULT_HISTORY_KEY, stepResultMapifier.get()::demapify)),
        attributesMapifier.get().demapify(values.getList(FLOW_ATTRIBUTES_KEY)),
        (StepSession) values.demapifyOptional(CURRENT_STEP_SESSION_KEY, mapifier.get()::demapify).orElse(null),
        values.get(MUST_FINALIZE_CURRENT_STEP_KEY));
  }

  /**
   * Reads only the user identity entry of a mapified flow session and returns its user id, or
   * empty when that entry is absent. UserSessionMapifierImpl.extractUserId uses it as a fallback.
   */
  public static Optional<UserId> extractUserId(final MapifiedValues flowSessionValues)
  {
    return flowSessionValues
      .demapifyOptional(USER_IDENTITY_KEY, UserIdentityMapifier::demapifyUserIdentity)
      .map(UserIdentity::id)
      ;
  }

  @Override
  public boolean containsActiveFlowSession(final MapifiedValues flowSessionValues)
  {
    // A missing status key, or a name that is not a FlowSessionStatus constant, is treated as
    // active. Otherwise the session counts as active only while its status comes before
    // TERMINATED.
    final Optional<String> statusKey = flowSessionValues.getOptional(STATUS_KEY);
    if(statusKey.isEmpty())
    {
      return true ;
    }
    try
    {
      final FlowSessionStatus status = FlowSessionStatus.valueOf(statusKey.get()) ;
      return status.isBefore(FlowSessionStatus.TERMINATED);
    }
    catch (final IllegalArgumentException e)
    {
      return true ;
    }
  }
}
