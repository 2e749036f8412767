package com.taldezo.iam.authentication.domain.model.rememberme;

import lombok.NonNull;
import lombok.Value;

/**
 * The ID of the key used for signing the JSP token.
 */
@Value
public class RememberMeJspTokenHmacKeyId {

     String id;

     /**
      * A null id throws NullPointerException. No format or blank check is done.
      */
     private RememberMeJspTokenHmacKeyId(@NonNull String id) {
          this.id = id;
     }

     public static RememberMeJspTokenHmacKeyId rememberMeHmacKeyId(String id) {
          return new RememberMeJspTokenHmacKeyId(id);
     }
}
