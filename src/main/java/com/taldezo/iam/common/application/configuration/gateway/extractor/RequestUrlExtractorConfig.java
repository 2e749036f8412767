/*
 * Holds the plugin configuration that names the HTTP header from which the client-visible request
 * URL is read. Its only setting is an optional header name, and a shared constant supplies both
 * its default and its first example value.
 */
package com.taldezo.iam.common.application.configuration.gateway.extractor;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
  displayName = "HTTP Request URL Extractor",
  description = "Extract the request URL as seen by the client of the incoming HTTP request. " +
    "The request URL is required by IAM in various\nplaces, e.g. when writing log files."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class RequestUrlExtractorConfig {

  /**
   * This is the annotation's default value and the first example value, so changing it changes
   * both.
   */
  public static final String DEFAULT_REQUEST_URL_HEADER_NAME = "X-URL";

  /**
   * The validation regex needs one or more letters, digits or listed symbols. So
   * X-URL-Seen-By-Client passes, while an empty name or one containing a delimiter such as ':' or
   * '/' is rejected.
   */
  @StringProperty(
    displayName = "HTTP Header Name",
    description = "HTTP header name whose value contains the request URL.\n" +
      "<p>\n" +
      "The HTTP header name must be identical to the configured HTTP header name on the proxy in front of IAM.\n" +
      "HTTP header names are case-insensitive. If multiple identical HTTP header names are present, only the first\n" +
      "one is considered.\n" +
      "The expected HTTP header value is a valid request URL which complies to RFC 2396.\n" +
      "</p>\n" +
      "<p>\n" +
      "The HTTP header name consists of any visible ASCII characters except delimiters \"(),/:;<=>?@[\\]{}\".\n" +
      "</p>\n",
    exampleValues = {DEFAULT_REQUEST_URL_HEADER_NAME, "X-URL-Seen-By-Client"},
    validationRegex = "[a-zA-Z0-9!#$%&'*+\\-.^_`|~]+",
    defaultValue = DEFAULT_REQUEST_URL_HEADER_NAME,
    optional = true
  )
  @Getter
  private String httpHeaderName;
}
