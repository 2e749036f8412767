package com.taldezo.iam.common.domain.model.gateway;

/** Provides the HTTP request header name to read a parameter from */
public interface HttpRequestHeaderNameProvider {

  /** Characters allowed in an HTTP header name. */
  String HTTP_HEADER_NAME_REGEX = "[a-zA-Z0-9!#$%&'*+\\-.^_`|~]+";

  /** @return the name of an HTTP header */
  String getHeaderName();
}
