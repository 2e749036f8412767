/*
 * Builds a GET RestRequest from a URL, copying only its path and query parameters; scheme, host,
 * port and fragment are left out.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.common.infrastructure.restclient.RestRequest;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.net.URIBuilder;

final class RestRequestFactory {

  private RestRequestFactory() {
    // hidden
  }

  static RestRequest newGetRequest(final URL url) throws URISyntaxException {
    final RestRequest.RestRequestBuilder restRequest =
        RestRequest.builder().path(url.getPath()).method(RestRequest.RestRequestMethod.GET);
    addQueryParameters(url, restRequest);
    return restRequest.build();
  }

  private static void addQueryParameters(
      final URL url, final RestRequest.RestRequestBuilder restRequest) throws URISyntaxException {
    // URIBuilder decodes the query as UTF-8, so ?a=1&b=x%20y yields a="1" and b="x y"; each pair,
    // repeated names included, is added in order.
    final List<NameValuePair> queryParameters =
        new URIBuilder(url.toURI(), StandardCharsets.UTF_8).getQueryParams();
    queryParameters.forEach(
        queryParameter ->
            restRequest.queryValue(
                queryParameter.getName(), queryParameter.getValue()));
  }
}
