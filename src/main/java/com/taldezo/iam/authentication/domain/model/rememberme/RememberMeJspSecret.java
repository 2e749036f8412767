package com.taldezo.iam.authentication.domain.model.rememberme;

import java.util.Objects;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * The secret of the JSP token. The value is stored as a JWT.
 */
@Value
@Builder
public class RememberMeJspSecret {

     String rawJwt;

     private RememberMeJspSecret(@NonNull String jwt) throws IllegalArgumentException {
          // A null jwt throws NullPointerException. The string is not parsed or checked as a JWT
          // here.
          Objects.requireNonNull(jwt);
          this.rawJwt = jwt;
     }

     public static RememberMeJspSecret fromString(@NonNull String jwt) {
          return new RememberMeJspSecret(jwt);
     }

}
