/*
 * Builds a new persistent user for an account registration from an OAuth2 credential. The username
 * provider chooses the name, and the user store is checked for an existing user with that
 * identity. The new user then gets the configured static roles and each extractor's context data.
 * If lockUsers is set, it is also locked as awaiting admin approval. The user is returned to the
 * caller.
 */
package com.taldezo.iam.oauth2.domain.model.accountregistration;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotUniqueException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.model.user.LockableImpl;
import com.taldezo.iam.common.domain.service.adapt.PersistentUserAdapter;
import com.taldezo.iam.common.infrastructure.adapt.PersistentUserAdapterImpl;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.core.misc.impl.persistency.SimplePersistentUserWithPassword;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.taldezo.iam.login.api.domain.model.oauth2.accountregistration.AccountRegistrationUsername;
import com.taldezo.iam.login.api.domain.model.oauth2.accountregistration.AccountRegistrationUsernameProvider;

import lombok.AllArgsConstructor;
import lombok.Builder;

import java.util.List;
import java.util.Optional;

@Builder
@AllArgsConstructor
public final class AccountRegistrationUserFactory {

  private final UserStore userStore;
  private final AccountRegistrationUsernameProvider usernameProvider;
  private final List<AccountRegistrationContextDataExtractor> contextDataExtractors;
  private final List<String> staticRoles;
  private final boolean lockUsers;

  /**
   * Views a user through the Lockable type so it can be locked. It is used only when lockUsers is
   * true.
   */
  private final PersistentUserAdapter<Lockable> lockableAdapter = PersistentUserAdapterImpl.create(LockableImpl.class);

  public SimplePersistentUserWithPassword createUser(OAuth2Credential credential) throws UserEntityNotUniqueException, AccountRegistrationContextDataExtractor.MandatoryContextDataMissingException {
    AccountRegistrationUsername username = usernameProvider.provide(credential, userStore);
    // The store is queried with the provided name. Any existing match aborts registration with a
    // not-unique error naming that existing user, before anything is built.
    Optional<PersistentUser> existingUser = userStore.findByIdentity(username.getUsername());
    if (existingUser.isPresent()) {
      throw new UserEntityNotUniqueException(UserId.userId(existingUser.get().getName()));
    }
    // The staticRoles list becomes the role array, so an empty list yields a user with no roles.
    SimplePersistentUserWithPassword user = new SimplePersistentUserWithPassword(username.getUsername(), staticRoles.toArray(String[]::new), null);
    for (AccountRegistrationContextDataExtractor extractor : contextDataExtractors) {
      // Extractors run in list order. An absent optional item is skipped, while an absent
      // mandatory item aborts creation with its exception, so no partly filled user is returned.
      extractor.contextData(credential).ifPresent(contextData -> user.putContextDataValue(contextData.getContextDataName(), contextData.getContextDataValue()));
    }
    // Locking happens last, after all context data is attached.
    if (lockUsers) {
      lockableAdapter.to(user).lock(PredefinedLockReason.AWAITING_ADMIN_APPROVAL);
    }
    return user;
  }

}
