/*
 * Loads a stored user by identity, builds a domain user from it and narrows that user's context
 * data to the entry names allowed for them before returning it. The allowed names come from the
 * first configured group whose condition the user meets. If no group matches, or none is
 * configured, the default name list is used instead. All four collaborators arrive through the
 * injected constructor, which also backs the builder. Both lists must be non-null, since isEmpty
 * is called on them.
 */
package com.taldezo.iam.login.rest.infrastructure.service.user;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.domain.model.user.UserFactory;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemNameConfig;
import com.taldezo.iam.login.rest.application.configuration.UserSelfInformationGroupConfig;

import jakarta.inject.Inject;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class UserSelfInformationService {

  private List<ContextDataItemNameConfig> defaultContextDataNames;
  private UserFactory userFactory;
  private UserStore userStore;
  private List<UserSelfInformationGroupConfig> groupConfig;

  @Inject
  @Builder
  public UserSelfInformationService(
      List<ContextDataItemNameConfig> defaultContextDataNames,
      UserFactory userFactory,
      UserStore userStore,
      List<UserSelfInformationGroupConfig> groupConfig) {
    this.defaultContextDataNames = defaultContextDataNames;
    this.userFactory = userFactory;
    this.userStore = userStore;
    this.groupConfig = groupConfig;
  }

  public User loadUserWithConfiguredContextData(String userId) {
    PersistentUser persistentUser = userStore.getByIdentity(userId);

    User user = userFactory.createUser(persistentUser);

    // The filter result replaces the user's context data, so entries whose key is not allowed are
    // absent from the returned user.
    ContextData filteredConfiguredReadOnlyContextDataNames = getEligibleContextData(user);

    user.setContextData(filteredConfiguredReadOnlyContextDataNames);

    return user;
  }

  private ContextData getEligibleContextData(User user) {
    ContextData userContextData = user.getContextData();

    ContextDataNamesFromGroup contextDataNamesFromGroup = getContextDataNamesFromGroups(user);
    // A matched group takes precedence even when its name list is empty; that user then gets no
    // context data, and the defaults are not consulted.
    if (contextDataNamesFromGroup.isGroupMatched()) {
      Set<String> groupContextDataNames = contextDataNamesFromGroup.getContextDataNames();
      return userContextData.filter(data -> groupContextDataNames.contains(data.getKey()));
    }
    // The default set is rebuilt inside the lambda for each entry tested. Example: defaults [a, b]
    // and user data {a, c} keep only a.
    return userContextData.filter(data -> getDefaultContextDataNameSet().contains(data.getKey()));
  }

  private Set<String> getDefaultContextDataNameSet() {
    if (defaultContextDataNames.isEmpty()) {
      return Collections.emptySet();
    }
    return dataNamesToSet(defaultContextDataNames);
  }

  private ContextDataNamesFromGroup getContextDataNamesFromGroups(User user) {
    // With no groups configured, the result is flagged as unmatched so that the caller falls back
    // to the defaults.
    if (groupConfig.isEmpty()) {
      return new ContextDataNamesFromGroup(false, Collections.emptySet());
    }
    // List order decides: the first group whose condition holds wins, and later matching groups
    // are ignored.
    for (UserSelfInformationGroupConfig group : groupConfig) {
      if (group.getGroupCondition().isUserMemberOfGroup(user)) {
        return new ContextDataNamesFromGroup(true, dataNamesToSet(group.getContextDataItemNames()));
      }
    }
    return new ContextDataNamesFromGroup(false, Collections.emptySet());
  }

  /**
   * Duplicate configured names collapse into one set entry.
   */
  private Set<String> dataNamesToSet(List<ContextDataItemNameConfig> names) {
    return names.stream()
        .map(ContextDataItemNameConfig::getContextDataName)
        .collect(Collectors.toSet());
  }

  /**
   * Separates "no group matched" from "a group matched with an empty name set", which an empty set
   * alone could not express.
   */
  @AllArgsConstructor
  @FieldDefaults(level = AccessLevel.PRIVATE)
  private static class ContextDataNamesFromGroup {
    @Getter boolean groupMatched;
    @Getter Set<String> contextDataNames;
  }
}
