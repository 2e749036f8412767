/*
 * Finds the IDs of users whose custom string fields match every entry of the given map. Each key
 * names a custom field and each value becomes an equality restriction, case-insensitive when the
 * settings' ignoreCase is set. All restrictions are combined with whereAllOf, and only the
 * identity selector is read back.
 */
package com.taldezo.iam.flow.shared.domain.service.identification;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class UserDataServiceImpl implements UserDataService {

  private final Provider<UserStore> userStore;
  private final Provider<IdentityProvidingByUserDataServiceImpl.IdentityProvidingByUserDataServiceSettings> settings;

  @Inject
  public UserDataServiceImpl(
      Provider<UserStore> userStore,
      Provider<IdentityProvidingByUserDataServiceImpl.IdentityProvidingByUserDataServiceSettings> settings) {
    this.userStore = userStore;
    this.settings = settings;
  }

  @Override
  public List<UserId> findUsersByUserData(Map<String, String> userData) {
    // Try-with-resources closes the result stream once the IDs are collected into a list.
    try (Stream<String> resultStream =
        userStore
            .get()
            .find()
            .whereAllOf(createRestrictions(userData))
            .select(userStore.get().schema().identity().selector())
            .list().stream()) {
      return resultStream.map(UserId::userId).toList();
    }
  }

  private List<Restriction> createRestrictions(Map<String, String> userData) {
    return userData.entrySet().stream().map(this::createRestriction).toList();
  }

  private Restriction createRestriction(Map.Entry<String, String> entry) {
    StringField<PersistentUser> field =
        userStore.get().schema().customFields().string(entry.getKey());

    // With ignoreCase true, "Alice" matches a stored "alice"; otherwise the value must match
    // exactly.
    return settings.get().ignoreCase()
        ? field.equalIgnoreCase(entry.getValue())
        : field.equal(entry.getValue());
  }
}
