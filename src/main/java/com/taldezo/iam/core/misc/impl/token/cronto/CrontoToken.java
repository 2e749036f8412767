package com.taldezo.iam.core.misc.impl.token.cronto;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.cronto.CrontoAccountId;
import com.taldezo.iam.core.misc.token.Token;

/**
 * This is a base interface for all Cronto tokens. Cronto tokens come in multiple sub-types, represented by the
 * selection {@link CrontoSubtype}.
 */
@SuppressWarnings( "PMD.ServiceOrDaoClassShouldEndWithImplRule" )
public interface CrontoToken extends Token
{

     /**
      * Discriminates the Cronto sub-types returned by getSubtype. There is one constant for each
      * kind of token: account, device and activation letter.
      */
     enum CrontoSubtype
     {
          /**
           * Adding a constant here adds a sub-type that every switch over getSubtype must handle.
           */
          ACCOUNT, DEVICE, LETTER
     }

     /**
      * @return the {@link CrontoSubtype} describing the subtype of this Cronto token
      */
     CrontoSubtype getSubtype ();

     /**
      * @return the {@link CrontoAccountId} of this Cronto token
      */
     CrontoAccountId getAccountId ();

     /**
      * @return the {@link UserId} of the user that owns this {@link CrontoToken}.
      */
     UserId getUserId ();

     /**
      * Called to determine if the current date is between {@link Token#getValidityRange()}
      *
      * @return <code>true</code> if the current date is between {@link Token#getValidityRange()}, <code>false</code>
      *         otherwise
      */
     boolean isValidNow ();
}
