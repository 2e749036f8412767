/*
 * Holds a name and value pair that is set through plugin configuration or the generated builder
 * and constructors, and read through the two getters.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(typeShortName = "PasswordServiceHttpParameter",
          displayName = "Password Service HTTP Parameter",
          description = "An HTTP parameter consisting of a name and a value.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class HttpParameter {

      public String getName() {
            return name;
      }

      public String getValue() {
            return value;
      }

      /**
       * Both properties are marked non-optional, but the no-argument constructor leaves them null
       * until they are set.
       */
      @StringProperty(description = "The name of the HTTP parameter.", optional = false, exampleValues = {"uid", "userId", "username", "contractNo"})
      private String name;

      @StringProperty(description = "The value of the HTTP parameter.", optional = false, exampleValues = {"submit", "LOGIN"})
      private String value;

}
