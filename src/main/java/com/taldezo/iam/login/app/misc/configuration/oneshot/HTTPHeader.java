/*
 * Holds one response header as a name and value pair, read through generated getters when listed
 * in a failure response configuration.
 */
package com.taldezo.iam.login.app.misc.configuration.oneshot;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Defines an HTTP header.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class HTTPHeader {

  /**
   * Required, unlike the optional settings of the response configuration; the examples are
   * standard header names.
   */
  @StringProperty(
    optional = false,
    description = "The name of the header.",
    exampleValues = {"Location", "Server", "WWW-Authenticate"}
  )
  private String name;

  /**
   * Used as the whole header value; as the WWW-Authenticate example shows, it may hold quotes and
   * commas.
   */
  @StringProperty(
    optional = false,
    description = "The value of the header.",
    exampleValues = {
      "http://www.example.com",
      "Apache/1.3.27 (Unix) (Red-Hat/Linux)",
      "Bearer realm=\"myrealm\", error=\"invalid_request\""
    }
  )
  private String value;
}
