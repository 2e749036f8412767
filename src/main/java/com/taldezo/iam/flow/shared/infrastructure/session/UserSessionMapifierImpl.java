/*
 * Converts a user session to MapifiedValues and back, including the flow session and multi-flow
 * session it may carry. Mapifying writes identity, status, attributes and tags, and adds the flow
 * and multi-flow entries only while the current flow session is not yet terminated. Demapifying
 * restores everything through UserSessionImpl.restoreSession and can skip both flow entries.
 * Static helpers strip the flow entries or pull out a user id, and the containment checks inspect
 * keys and status without rebuilding the whole session.
 */
package com.taldezo.iam.flow.shared.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.domain.model.session.FlowSessionStatus;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.session.MultiFlowSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionStatus;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowSessionMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.UserSessionImpl;
import com.taldezo.iam.flow.shared.domain.service.tag.TagMapifier;
import com.taldezo.iam.flow.shared.infrastructure.service.UserSessionMapifier;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class UserSessionMapifierImpl implements UserSessionMapifier {

  private static final String USER_IDENTITY_KEY           = "userId";
  private static final String ATTRIBUTES_KEY              = "attrs";
  private static final String TAGS_KEY                    = "tags";
  private static final String STATUS_KEY                  = "status";
  private static final String FLOW_SESSION_KEY            = "flowSession";
  private static final String MULTI_FLOW_SESSION_KEY      = "multiFlowSession";


  private final Provider<Mapifier> mapifier;
  private final Provider<TagMapifier> tagMapifier;
  private final Provider<FlowSessionMapifier> flowSessionMapifier;
  private final Provider<MultiFlowSessionMapifier> multiFlowSessionMapifier;


  @Inject
  public UserSessionMapifierImpl(
      Provider<Mapifier> mapifier,
      Provider<TagMapifier> tagMapifier,
      Provider<FlowSessionMapifier> flowSessionMapifier,
      Provider<MultiFlowSessionMapifier> multiFlowSessionMapifier)
  {
    this.mapifier = mapifier;
    this.tagMapifier = tagMapifier;
    this.flowSessionMapifier = flowSessionMapifier;
    this.multiFlowSessionMapifier = multiFlowSessionMapifier;
  }


  @Override
  public MapifiedValues mapifyUserSession(UserSession userSession)
  {
    // The cast assumes UserSessionImpl, so any other UserSession implementation fails here with
    // ClassCastException.
    final UserSessionImpl session = (UserSessionImpl) userSession ;
    final MapifiedValuesBuilder mapified = MapifiedValuesBuilder.mapifiedValues()
        .putIfPresent(USER_IDENTITY_KEY, session.userId().map(UserIdentityMapifier::mapifyUserIdentity))
        .put(STATUS_KEY, session.getStatus().name())
        .putIfNotEmpty(ATTRIBUTES_KEY, MapificationUtils.mapifyCollection(session.userSessionAttributes(), mapifier.get()::mapify))
        .putIfNotEmpty(TAGS_KEY, mapifyTags(session.getTags()))
      ;
    // The flow and multi-flow entries are written only when a current flow session exists and its
    // status comes before TERMINATED. For example, a session whose flow has terminated is stored
    // with just identity, status, attributes and tags, so a later demapify returns it with no flow
    // session.
    if(session.getCurrentFlowSession()
      .filter(fs -> fs.getStatus().isBefore(FlowSessionStatus.TERMINATED))
      .isPresent())
    {
      mapified
        .putIfPresent(MULTI_FLOW_SESSION_KEY, session.getMultiFlowSession().map(multiFlowSessionMapifier.get()::mapifyMultiFlowSession))
        .putIfPresent(FLOW_SESSION_KEY, session.getCurrentFlowSession().map(flowSessionMapifier.get()::mapifyFlowSession))
      ;
    }
    return mapified.build();
  }


  @Override
  public UserSessionImpl demapifyUserSession(MapifiedValues values)
  {
    // The two public entry points differ only in the flag. With false, the flow and multi-flow
    // sessions are restored; with true, both are left empty.
    return demapifyUserSession(values, false);
  }

  @Override
  public UserSessionImpl demapifyUserSessionIgnoringFlowSession(MapifiedValues values)
  {
    return demapifyUserSession(values, true);
  }

  @Override
  public boolean containsFlowSession(final MapifiedValues userSessionValues)
  {
    return userSessionValues.containsKey(FLOW_SESSION_KEY) ;
  }

  /**
   * Returns the same instance when neither flow key is present. Otherwise it copies the map and
   * drops both keys, leaving the input unchanged.
   */
  public static MapifiedValues withoutFlowSession(final MapifiedValues userSessionValues)
  {
    if(!userSessionValues.containsKey(FLOW_SESSION_KEY) &&!userSessionValues.containsKey(MULTI_FLOW_SESSION_KEY))
    {
      return userSessionValues ;
    }
    final Map<String, Object> map = new HashMap<>(userSessionValues.asMap());
    map.remove(FLOW_SESSION_KEY);
    map.remove(MULTI_FLOW_SESSION_KEY);
    return new MapifiedValues(map);
  }

  @Override
  public boolean containsActiveFlowSession(final MapifiedValues userSessionValues)
  {
    // Only the presence of the flow session key is checked here. Whether that session counts as
    // active is decided by FlowSessionMapifier.containsActiveFlowSession, which in
    // FlowSessionMapifierImpl also treats a missing or unknown status as active.
    if(containsFlowSession(userSessionValues))
    {
      return flowSessionMapifier.get().containsActiveFlowSession(userSessionValues.getValues(FLOW_SESSION_KEY)) ;
    }
    return false ;
  }

  private UserSessionImpl demapifyUserSession(MapifiedValues values, boolean ignoreFlowSession)
  {
    // Tags and attributes are rebuilt through the injected mapifiers, with each attribute cast to
    // UserSessionScopedFlowAttribute. The status is rebuilt with Enum.valueOf on its stored name.
    return UserSessionImpl.restoreSession(
      values.demapifyOptional(USER_IDENTITY_KEY, UserIdentityMapifier::demapifyUserIdentity),
      values.demapifySet(TAGS_KEY, v -> tagMapifier.get().demapifyTag(v)),
      values.demapifyList(ATTRIBUTES_KEY, v -> (UserSessionScopedFlowAttribute)mapifier.get().demapify(v)),
      ignoreFlowSession ? Optional.empty() : demapifyFlowSession(values),
      ignoreFlowSession ? Optional.empty() : values.demapifyOptional(MULTI_FLOW_SESSION_KEY, this::demapifyMultiFlowSession),
      values.simpleValue(STATUS_KEY, v -> UserSessionStatus.valueOf((String) v)));
  }


  /**
   * Prefers the user session's own identity entry. Only when that entry is absent does it look
   * inside the stored flow session and take the user id recorded there.
   */
  public static Optional<UserId> extractUserId(final MapifiedValues userSessionValues)
  {
    return userSessionValues
      .demapifyOptional(USER_IDENTITY_KEY, UserIdentityMapifier::demapifyUserIdentity)
      .map(UserIdentity::id)
      .or(()->userSessionValues
        .getOptionalValues(FLOW_SESSION_KEY)
        .flatMap(FlowSessionMapifierImpl::extractUserId))
      ;
  }


  /**
   * The status filter parses the stored name with Enum.valueOf, so an unknown status throws
   * instead of being skipped. Any status other than TERMINATED, including ones before it, goes on
   * to full demapification.
   */
  private Optional<InternalFlowSession> demapifyFlowSession(MapifiedValues values)
  {
    // do not return terminated flow
    return Optional.of(values)
      // we check only value of status without parsing all flow session (could be heavy json mapif.)
      .flatMap(v -> v.getOptionalValues(FLOW_SESSION_KEY))
      .filter(v -> v.simpleValue(STATUS_KEY, status -> FlowSessionStatus.valueOf((String)status)) != FlowSessionStatus.TERMINATED)
      .map(flowSession -> flowSessionMapifier.get().demapifyFlowSession(flowSession));
  }


  /**
   * Each tag becomes one MapifiedValues entry. An empty set gives an empty list, which
   * putIfNotEmpty then leaves out.
   */
  private List<MapifiedValues> mapifyTags(Set<Tag> tags)
  {
    TagMapifier serializer = tagMapifier.get();
    return tags.stream().map(serializer::mapifyTag).toList();
  }


  private MultiFlowSession demapifyMultiFlowSession(MapifiedValues value)
  {
    return multiFlowSessionMapifier.get().demapifyMultiFlowSession(value);
  }
}
