/*
 * Holds the name of the header from which the request ID is read. It is validated the same way as
 * the other gateway header names.
 */
package com.taldezo.iam.common.application.configuration.gateway.extractor;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Lombok's all-args constructor takes only the header name.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Plugin(
    displayName = "HTTP Request ID Extractor",
    description =
        "Extract the ID of the incoming HTTP request. The request ID is required by IAM in various\n"
            + "places, e.g. when writing log files.\n"
            + "Only IDs with a length of 2 to 256 printable ASCII characters are accepted.")
public final class RequestIdExtractorConfig {

  /**
   * Reusing the client IP extractor's regex keeps header-name validation the same across all three
   * header-based extractors. Without a value, the field stays null, and X-Request-ID exists only
   * as the annotation default.
   */
  @StringProperty(
      optional = true,
      defaultValue = "X-Request-ID",
      validationRegex = ClientIpExtractorConfig.HTTP_HEADER_NAME_REGEX,
      displayName = "HTTP Header Name",
      description =
          "HTTP header name whose value contains the request ID.\n"
              + "<p>\n"
              + "The HTTP header name must be identical to the configured HTTP header name on the proxy in front of IAM.\n"
              + "HTTP header names are case-insensitive.\n"
              + "If multiple identical HTTP header names are present, only the first one is considered.\n"
              + "The HTTP header value is expected to be a single-value string.\n"
              + "</p>\n"
              + "<p>\n"
              + "The HTTP header name consists of any visible ASCII characters except delimiters \"(),/:;<=>?@[\\]{}\".\n"
              + "</p>\n")
  private String httpHeaderName;

  /**
   * Returns the stored header name unchanged, which may be null.
   */
  public String getHttpHeaderName() {
    return httpHeaderName;
  }
}
