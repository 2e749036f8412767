package com.taldezo.iam.admin.application.service.token.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * An implementation {@link GenericTokenEventService} that does not send any events.
 *
 */
public final class NoTokenEventsService implements GenericTokenEventService {

   /**
    * Does not publish anything.
    *
    * @param userId not used
    * @param newToken not used
    */
   @Override
   public void publishTokenAdded(UserId userId, GenericToken newToken) {
      // Does not publish anything
   }

   /**
    * Does not publish anything.
    *
    * @param userId not used
    * @param oldToken not used
    */
   @Override
   public void publishTokenDeleted(UserId userId, GenericToken oldToken) {
      // Does not publish anything
   }

   /**
    * Does not publish anything.
    *
    * @param userId not used
    * @param oldToken not used
    * @param newToken not used
    */
   @Override
   public void publishTokenChanged(UserId userId, GenericToken oldToken, GenericToken newToken) {
      // Does not publish anything
   }
}
