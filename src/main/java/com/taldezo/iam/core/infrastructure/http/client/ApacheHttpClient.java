/*
 * Adapts a domain HttpRequest to an Apache HttpClient 5 classic request, runs it through the
 * injected CloseableHttpClient and turns the reply into a domain HttpResponse. Each call builds a
 * method-specific request, where POST and PUT carry the body, and copies every header value. It
 * then creates a fresh context with its own cookie store and converts the response inside the
 * response handler, so the body is read while the response is still open. Cookies come only from
 * that per-call store, and an IOException is rethrown as a FailureException naming the method and
 * URI.
 */
package com.taldezo.iam.core.infrastructure.http.client;

import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.domain.model.http.Cookie;
import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeader;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeaders;
import com.taldezo.iam.core.domain.model.http.HttpResponse;
import com.taldezo.iam.core.domain.model.http.HttpResponseHeader;
import com.taldezo.iam.core.domain.model.http.HttpResponseHeaders;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.val;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

@AllArgsConstructor
public final class ApacheHttpClient implements HttpClient {

  /**
   * Injected and shared across calls; this class never closes it.
   */
  private final CloseableHttpClient httpClient;

  @Override
  public HttpResponse execute(final HttpRequest request) {
    try {
      // The request is fully built, headers included, before it is handed to the client, and an
      // unsupported method fails here before any network work.
      val requestBase = requestBase(request);
      addHeaders(requestBase, request.headers());
      val context = context();
      // The handler converts the response before execute returns, because the library releases the
      // response afterwards. Cookies are read from the same context that the execution filled.
      return httpClient.execute(requestBase, context, response -> convertResponse(response, context));
    } catch (final IOException e) {
      throw new FailureException(
          "Failed to execute request "
              + request.method().name()
              + " "
              + request.uri().getStringValue()
              + ": "
              + e.getMessage(),
          e);
    }
  }

  private static HttpResponse convertResponse(final ClassicHttpResponse response, final HttpClientContext context)
      throws IOException, ParseException {
    return HttpResponse.builder()
        .status(extractStatus(response))
        .body(extractBody(response))
        .headers(extractHeaders(response))
        .cookies(extractCookies(context))
        .build();
  }

  private static int extractStatus(final ClassicHttpResponse response) {
    return response.getCode();
  }

  private static String extractBody(final ClassicHttpResponse response) throws IOException, ParseException {
    // A response without an entity, for example a 204, yields an empty string rather than null.
    return response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
  }

  private static HttpResponseHeaders extractHeaders(final ClassicHttpResponse response) {
    // Repeated headers are merged under their exact, case-sensitive name, so two Set-Cookie lines
    // become one entry with two values in arrival order. The order between different names follows
    // the grouping map, not the wire.
    val httpResponseHeaders = Stream.of(response.getHeaders())
        .collect(Collectors.groupingBy(NameValuePair::getName, mapping(NameValuePair::getValue, toList())))
        .entrySet()
        .stream()
        .map(entry -> HttpResponseHeader.httpResponseHeader(entry.getKey(), entry.getValue()))
        .toList();

    return HttpResponseHeaders.httpResponseHeaders(httpResponseHeaders);
  }

  private static void addHeaders(final HttpUriRequestBase requestBase, final HttpRequestHeaders headers) {
    headers.getHeaders().forEach(header -> addHeader(requestBase, header));
  }

  private static void addHeader(final HttpUriRequestBase requestBase, final HttpRequestHeader header) {
    // Each value becomes its own header line, so a header with values ["a", "b"] is sent as two
    // lines with the same name.
    header.getValues().forEach(value -> requestBase.addHeader(header.getName(), value));
  }

  private static HttpUriRequestBase requestBase(final HttpRequest request) {
    // GET and DELETE are sent without a body; only POST and PUT attach the request content.
    return switch (request.method()) {
      case GET -> new HttpGet(request.uri().value());
      case POST -> {
        var httpPost = new HttpPost(request.uri().value());
        // The content bytes are decoded as UTF-8 and re-encoded as UTF-8. Byte sequences that are
        // not valid UTF-8 are replaced during decoding.
        httpPost.setEntity(
            new StringEntity(new String(request.body().getContent(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        yield httpPost;
      }
      case PUT -> {
        var httpPut = new HttpPut(request.uri().value());
        httpPut.setEntity(
            new StringEntity(new String(request.body().getContent(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        yield httpPut;
      }
      case DELETE -> new HttpDelete(request.uri().value());
      // Reached for any method constant other than the four handled above.
      default -> throw new FailureException("Unsupported http method: " + request.method().name());
    };
  }

  private static HttpClientContext context() {
    // A new store per call keeps cookies from leaking between requests and limits the extracted
    // cookies to those received in this exchange.
    CookieStore cookieStore = new BasicCookieStore();
    HttpClientContext context = HttpClientContext.create();
    context.setCookieStore(cookieStore);
    return context;
  }

  private static List<Cookie> extractCookies(final HttpClientContext context) {
    CookieStore cookieStore = context.getCookieStore();
    // Only name and value are kept; domain, path and expiry are dropped.
    return cookieStore.getCookies().stream()
        .map(cookie -> new Cookie(cookie.getName(), cookie.getValue()))
        .toList();
  }
}
