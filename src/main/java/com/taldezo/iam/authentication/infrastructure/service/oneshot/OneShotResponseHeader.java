/*
 * Adds one named header to a response builder, reading its value from a ValueProvider at the
 * moment the header is added.
 */
package com.taldezo.iam.authentication.infrastructure.service.oneshot;

import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;

import jakarta.ws.rs.core.Response;

import lombok.RequiredArgsConstructor;

import org.jooq.tools.StringUtils;

@RequiredArgsConstructor
public final class OneShotResponseHeader {

  private final String name;
  private final ValueProvider<String> valueProvider;

  public void addHeader(Response.ResponseBuilder response) {
    String value = valueProvider.getValue();
    // Null, empty or whitespace-only values leave the header out entirely.
    if (!StringUtils.isBlank(value)) {
      response.header(name, value);
    }
  }

}
