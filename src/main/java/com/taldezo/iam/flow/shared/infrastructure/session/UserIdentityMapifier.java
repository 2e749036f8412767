/*
 * Converts a UserIdentity to MapifiedValues and back. The user id and provided username are stored
 * as plain values, and the representer id only when one exists. Both the flow session and the user
 * session mapifiers use it for their user identity entry.
 */
package com.taldezo.iam.flow.shared.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.RepresenterId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

public final class UserIdentityMapifier {

  private static final String USER_ID_KEY           = "id";
  private static final String PROVIDED_NAME_KEY     = "provided";
  private static final String REPRESENTER_KEY       = "representer";

  public static MapifiedValues mapifyUserIdentity(UserIdentity identity)
  {
    return MapifiedValuesBuilder.mapifiedValues()
        .put(USER_ID_KEY, identity.id().getValue())
        .put(PROVIDED_NAME_KEY, identity.providedUsername().getValue())
        .putIfPresent(REPRESENTER_KEY, identity.representerId().map(RepresenterId::value))
        .build();
  }


  public static UserIdentity demapifyUserIdentity(MapifiedValues values)
  {
    // The constructor arguments follow the stored keys. The id and provided name are read as plain
    // values and converted, and the representer is rebuilt only if its key is present.
    return new UserIdentity(
        values.simpleValue(USER_ID_KEY, UserId::userId),
        values.simpleValue(PROVIDED_NAME_KEY, ProvidedUsername::providedUsernameOf),
        values.transformOptional(REPRESENTER_KEY, RepresenterId::new));
  }
}
