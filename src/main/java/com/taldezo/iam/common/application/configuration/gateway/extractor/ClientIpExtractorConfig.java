/*
 * Holds the header name from which the client IP is read, and a flag for skipping private
 * addresses in a comma-separated list.
 */
package com.taldezo.iam.common.application.configuration.gateway.extractor;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Lombok's all-args constructor takes the header name first, then the private-address flag.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Plugin(
    displayName = "HTTP Request Client IP Extractor",
    description =
        "Extract the client IP address of the incoming HTTP request. The client IP address is required by IAM in various\n"
            + "places, e.g. when writing log files.")
public final class ClientIpExtractorConfig {
  /**
   * Matches the HTTP token character set for header names, meaning letters, digits and the listed
   * symbols, with \- escaping a literal hyphen inside the class. The trailing + rejects an empty
   * name. For example, X-Forwarded-For uses only allowed characters, while names containing a
   * space or a colon do not.
   */
  public static final String HTTP_HEADER_NAME_REGEX = "[a-zA-Z0-9!#$%&'*+\\-.^_`|~]+";

  /**
   * When built through Lombok without a value, this field is null. The X-Forwarded-For default
   * exists only in the annotation.
   */
  @StringProperty(
      optional = true,
      defaultValue = "X-Forwarded-For",
      exampleValues = {"X-Forwarded-For", "X-Client-IP"},
      validationRegex = HTTP_HEADER_NAME_REGEX,
      displayName = "HTTP Header Name",
      description =
          "HTTP header name whose value contains the IP address.\n"
              + "<p>\n"
              + "The HTTP header name must be identical to the configured HTTP header name on the proxy in front of IAM.\n"
              + "HTTP header names are case-insensitive. The first header matching this configuration is processed. If the\n"
              + "header value has multiple coma-separated IP addresses the first value is considered.\n"
              + "If no matching header or no valid IP address is found, the IP address of the request source is used.\n"
              + "</p>\n"
              + "<p>\n"
              + "The HTTP header name consists of any visible ASCII characters except: \"(),/:;<=>?@[\\]{}\".\n"
              + "</p>\n")
  private String httpHeaderName;

  @BooleanProperty(
      optional = true,
      defaultValue = "false",
      displayName = "Ignore Private IP Addresses",
      description =
          "Whether private IP addresses should be ignored or not.\n"
              + "<p>\n"
              + "The <tt>X-Forwarded-For</tt> header may contain multiple comma-separated IP addresses of proxies before IAM.\n"
              + "Public and private IP addresses are allowed in this header. When this option is:\n"
              + "<ul>\n"
              + "<li>checked: the first public IP address is used. Potential private IP addresses before the public IP address are ignored.</li>\n"
              + "<li>unchecked: the first public or private IP address is used.</li>\n"
              + "</ul>\n"
              + "</p>\n")
  private boolean ignorePrivateIpAddresses;

  /**
   * Returns the configured name, or null if none was set on this instance.
   */
  public String getHttpHeaderName() {
    return httpHeaderName;
  }

  public boolean isIgnorePrivateIpAddresses() {
    return ignorePrivateIpAddresses;
  }
}
