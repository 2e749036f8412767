package com.taldezo.iam.authentication.domain.model.processor;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.session.MultiFlowScopedFlowAttribute;

import lombok.AllArgsConstructor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Holds login information for multiple users.
 * <p>
 * May not hold information for all users if the flow has not been started in the context of them logging in.
 */
@AllArgsConstructor
public final class LatestAuthenticationAttempt implements MultiFlowScopedFlowAttribute<LatestAuthenticationAttempt> {

  private static final String INFOS_KEY = "infos";
  private static final String USER_ID_KEY = "userId";
  private static final String ATTEMPT_AT_KEY = "attemptAt";
  private static final String SUCCESSFUL_KEY = "successful";

  private final Map<UserId, LatestAuthentication> infos;


  /**
   * Retrieves the latest authentication information for the given user.
   *
   * @param userId Id to get information for.
   * @return optional latest authentication, may be empty if information about the user is missing.
   */
  public Optional<LatestAuthentication> getLatestAuthentication(UserId userId) {
    return Optional.ofNullable(infos.get(userId));
  }


  @Override
  public LatestAuthenticationAttempt mergeWith(LatestAuthenticationAttempt newAttribute) {
    // Copies so neither input map is changed; on a duplicate user id the entry from newAttribute
    // wins.
    Map<UserId, LatestAuthentication> newInfos = new HashMap<>(infos);
    newInfos.putAll(newAttribute.infos);

    return new LatestAuthenticationAttempt(newInfos);
  }


  @Override
  public MapifiedValues mapify() {
    // With no users the infos key is left out entirely.
    return MapifiedValuesBuilder.mapifiedValues()
        .putIfNotEmpty(
            INFOS_KEY,
            MapificationUtils.mapifyCollection(infos.entrySet(), entry -> mapifyInfo(entry.getKey(), entry.getValue()))
        )
        .build();
  }


  /**
   * Demapifies an object from map representation.
   *
   * @param values mapified values
   * @return demapified object
   */
  public static LatestAuthenticationAttempt demapify(MapifiedValues values) {
    // toMap throws IllegalStateException on a repeated user id; mapify writes each map key once,
    // so its own output never contains one.
    Map<UserId, LatestAuthentication> infos = values.demapifyList(INFOS_KEY, LatestAuthenticationAttempt::demapifyInfo).stream()
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    return new LatestAuthenticationAttempt(infos);
  }


  /**
   * Stores the plain id value; demapifyInfo rebuilds it with UserId.userId.
   */
  private static MapifiedValues mapifyInfo(UserId userId, LatestAuthentication latestAuthentication) {
    return MapifiedValuesBuilder.mapifiedValues()
        .put(USER_ID_KEY, userId.getValue())
        .putIfPresent(ATTEMPT_AT_KEY, latestAuthentication.getAttemptAt().map(MapificationUtils::mapifyInstant))
        .putIfPresent(SUCCESSFUL_KEY, latestAuthentication.getSuccessful())
        .build();
  }


  private static Map.Entry<UserId, LatestAuthentication> demapifyInfo(MapifiedValues values) {
    // Optional arguments select the all-args constructor, so the stored success flag is restored
    // as is rather than recomputed.
    return Map.entry(
        UserId.userId(values.get(USER_ID_KEY)),
        new LatestAuthentication(
            values.demapifyOptional(ATTEMPT_AT_KEY, MapificationUtils::demapifyInstant),
            values.getOptional(SUCCESSFUL_KEY)
        )
    );
  }
}
