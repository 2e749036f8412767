/*
 * Translates between user-store exceptions and generic persister exceptions in both directions by
 * checking the runtime type. Not-unique and not-found map to their counterparts, and every other
 * exception maps to the general type of the target side, with the original kept as the cause
 * except in the not-found case of toRuntimeException.
 */
package com.taldezo.iam.core.misc.persistency.store;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotFoundException;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotUniqueException;

/**
 * Persister exception and user store exception are translated both ways.
 */
public final class UserStoreExceptionTranslator {

   /**
    * The message is copied and the original becomes the cause, so the store-level stack trace
    * survives the translation.
    */
   public static PersisterException toPersisterException(Exception exception) {
      if (exception instanceof UserEntityNotUniqueException) {
         return new NotUniqueException(exception.getMessage(), exception);
      } else if (exception instanceof UserEntityNotFoundException) {
         return new NotFoundException(exception.getMessage(), exception);
      }
      return new PersisterException(exception.getMessage(), exception);
   }

   public static RuntimeException toRuntimeException(PersisterException exception, UserId userId) {
      if (exception instanceof NotUniqueException) {
         return new UserEntityNotUniqueException(exception.getMessage(), exception);
      } else if (exception instanceof NotFoundException) {
         // The not-found exception is rebuilt from userId alone, so the persister exception's
         // message and cause are not carried over.
         return UserEntityNotFoundException.userNotFound(userId);
      }
      return new StoreFailureException(exception.getMessage(), exception);
   }

   /**
    * Throwing here means no instance can be created, even by calling the constructor reflectively.
    */
   private UserStoreExceptionTranslator() {
      throw new AssertionError();
   }

}
