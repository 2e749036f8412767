/*
 * Builds, sends and checks one HTTP request as a single step of a login performed on someone's
 * behalf. execute first builds the request from the subclass's method and target URI. It appends
 * the configured query parameters with ${variable} templates filled from the login context map,
 * adds the configured headers, and then lets the subclass adjust the request. The response is
 * handled inside the client's response handler: it is checked by the configured validator, passed
 * to processResponse, and any Location header is resolved and stored in the shared HttpContext
 * under FORWARD_LOCATION_URI_KEY. Step failures raised in the handler are carried out as a Result
 * and rethrown, while client and I/O errors are wrapped in OnBehalfLoginStepException.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.util.TemplateUtils;
import com.taldezo.iam.core.misc.util.httpclient.HttpParameter;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.RequestLine;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.net.URIBuilder;

/**
 * Abstract class for an identity provider login step containing a single HTTP request. Through tweaking in
 * implementations, the executed request could be a GET or POST request, using the context or not, etc.
 */
@NoArgsConstructor
public abstract class AbstractSingleHTTPRequestOnBehalfLoginStep implements OnBehalfLoginStep {

   /**
    * Attribute key of the {@code URI} that the "Location" header of a response points to, resolved against the
    * request URI.
    */
   public static final String FORWARD_LOCATION_URI_KEY =
         AbstractSingleHTTPRequestOnBehalfLoginStep.class.getCanonicalName() + ".ForwardLocation";

   private final ELogger logger = ELoggerFactory.getLogger(AbstractSingleHTTPRequestOnBehalfLoginStep.class);

   /**
    * Iterated without a null check when building and when logging the request, so it must be a
    * list (empty for none) before execute runs.
    */
   @PluginListProperty(displayName = "Query Parameters",
         description = "The HTTP Query parameters to be added to the target url. This implementation supports template " +
               "syntax using ${variable} in parameters. Available variables are all values provided to the " +
               "identity propagation. " +
               "<p>If the query parameter is already defined in the target URL, the value defined through this " +
               "configuration will be added to the existing values.</p>" +
               "<p>If the same parameter name is configured multiple times, the values will be added to the " +
               "existing values in order of the configured list.</p>",
         optional = true)
   private List<HttpParameter> queryParameters;

   /**
    * Called for every response before processResponse and before the Location header is stored, so
    * a failing validation stops both.
    */
   @PluginProperty(
         description = "An optional validator that validates the response of this step.",
         defaultValue = AllOkOnBehalfLoginStepValidator.class,
         optional = true)
   private OnBehalfLoginStepValidator onBehalfLoginStepValidator;

   /**
    * Headers are added with addHeader, so configured headers sit beside the client's standard
    * headers and repeated names all reach the request; like the query parameters, this list must
    * not be null.
    */
   @PluginListProperty(
         description = "A list of headers to add to the standard headers of the HTTP client. It is possible to add " +
         "multiple headers with the same name.",
         optional = true)
   private List<HttpRequestHeaderConfig> additionalHeaders;

   /**
    * Constructor for parameters.
    *
    * @param queryParameters the query parameters to be added to the target URI (not null)
    * @param onBehalfLoginStepValidator validator performing checks on the response (not null)
    * @param additionalHeaders a list of additional headers to add to the request (not null)
    */
   protected AbstractSingleHTTPRequestOnBehalfLoginStep(List<HttpParameter> queryParameters,
         OnBehalfLoginStepValidator onBehalfLoginStepValidator,
         List<HttpRequestHeaderConfig> additionalHeaders) {
      // The lists are stored as given, so later changes to them by the caller affect subsequent
      // executions.
      this.queryParameters = queryParameters;
      this.onBehalfLoginStepValidator = onBehalfLoginStepValidator;
      this.additionalHeaders = additionalHeaders;
   }

   @Override
   public final void execute(CloseableHttpClient httpClient, HttpContext httpContext,
         Map<String, Object> onBehalfLoginCtx, List<KeyMultiValue> additionalInformationToPropagate)
         throws OnBehalfLoginStepException {
      // The request is fully built, including any subclass changes, before it is logged, so the
      // debug line shows the final URI with values masked.
      HttpUriRequest request = createRequest(onBehalfLoginCtx);
      getLogger().debug("Performing HTTP request: " + maskValuesForConfiguredQueryParameters(request));
      executeRequest(httpClient, httpContext, request, onBehalfLoginCtx);
   }

   /**
    * setParameter drops every existing value of a configured name and adds one marker, so values
    * already in the target URI under that name are hidden too. For example, ?a=1&a=x for
    * configured a logs as ?a=---MASKED---, while names that are not configured stay readable.
    */
   private RequestLine maskValuesForConfiguredQueryParameters(ClassicHttpRequest request) {
      try {
         URIBuilder uriBuilder = new URIBuilder(request.getUri());
         for (HttpParameter queryParameter : queryParameters) {
            uriBuilder.setParameter(queryParameter.getName(), "---MASKED---");
         }
         return new RequestLine(request.getMethod(), uriBuilder.build().toASCIIString(), request.getVersion());
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException(e);
      }
   }

   private void processForwardLocation(HttpUriRequest request, HttpResponse response, HttpContext httpContext)
         throws OnBehalfLoginStepException {
      Optional<URI> uri = forwardLocationHeader(response);
      if (uri.isPresent()) {
         try {
            httpContext.setAttribute(FORWARD_LOCATION_URI_KEY, request.getUri().resolve(uri.get()));
         } catch (URISyntaxException e) {
            throw new OnBehalfLoginStepException("Invalid request URI", e);
         }
      }
   }

   /**
    * Only the first Location header is read. A missing or empty value counts as absent, and an
    * unparsable one fails the step.
    */
   private static Optional<URI> forwardLocationHeader(HttpResponse response) throws OnBehalfLoginStepException {
      Optional<String> locationHeader = Optional
            .ofNullable(response.getFirstHeader("Location"))
            .map(NameValuePair::getValue)
            .filter(StringUtils::isNotEmpty);
      if (locationHeader.isPresent()) {
         try {
            return Optional.of(new URI(locationHeader.get()));
         } catch (URISyntaxException e) {
            throw new OnBehalfLoginStepException("Could not extract location header", e);
         }
      } else {
         return Optional.empty();
      }
   }

   private HttpUriRequest createRequest(Map<String, Object> onBehalfLoginCtx) throws OnBehalfLoginStepException {
      // The URI passed here already carries the templated query parameters; headers are added
      // next, and the subclass sees both.
      HttpUriRequest request = new HttpUriRequestBase(httpMethod(), addQueryParameters(targetUri(), onBehalfLoginCtx));
      addRequestHeaders(onBehalfLoginCtx, request);
      // The request returned by processRequest, not necessarily the one built here, is the one
      // logged and sent.
      return processRequest(request, onBehalfLoginCtx);
   }

   private void addRequestHeaders(Map<String, Object> onBehalfLoginCtx, HttpUriRequest request) {
      for (HttpRequestHeaderConfig header : additionalHeaders) {
         // Header values get the same template substitution from the login context map as query
         // parameter values.
         request.addHeader(header.getName(), header.getValueWithTemplatesStubstituted(onBehalfLoginCtx));
      }
   }

   private void executeRequest(CloseableHttpClient httpClient, HttpContext httpContext, HttpUriRequest request,
         Map<String, Object> onBehalfLoginCtx) throws OnBehalfLoginStepException {
      try {
         // The handler cannot simply throw the step exception out of execute, so success or
         // failure travels back as a Result. The client releases the response once the handler
         // returns, so all reading of the body must happen inside it.
         Result<Boolean, OnBehalfLoginStepException> result = httpClient.execute(request, httpContext, response -> {
            try {
               getLogger().debug("Retrieved HTTP response with status: " + response.getCode());
               validateResponse(response);
               processResponse(onBehalfLoginCtx, response);
               processForwardLocation(request, response, httpContext);
               return Result.result(true);
            } catch (OnBehalfLoginStepException e) {
               return Result.failure(e);
            }
         });
         if (result.isFailure()) {
            throw result.getFailure();
         }
      } catch (IllegalStateException e) {
         throw new OnBehalfLoginStepException("Not a valid URL specified.", e);
      } catch (ClientProtocolException e) {
         throw new OnBehalfLoginStepException("Connection problem while performing GET request.", e);
      } catch (IOException e) {
         throw new OnBehalfLoginStepException("HTTP protocol error while performing GET request.", e);
      }
   }

   private void validateResponse(ClassicHttpResponse response) throws OnBehalfLoginStepException {
      onBehalfLoginStepValidator.validateStep(response);
   }

   private URI addQueryParameters(URI uri, Map<String, Object> onBehalfLoginCtx) {
      URIBuilder uriBuilder = new URIBuilder(uri);
      // addParameter appends rather than replaces, so existing values in the target URI stay
      // first, followed by configured values in list order. For example, target ?lang=en with
      // lang=${locale} and locale=de gives ?lang=en&lang=de.
      for (HttpParameter queryParameter : queryParameters) {
         uriBuilder.addParameter(
               queryParameter.getName(),
               TemplateUtils.replaceFromMap(queryParameter.getValue(), onBehalfLoginCtx));
      }
      try {
         return uriBuilder.build();
      } catch (URISyntaxException e) {
         // This is unchecked, so it propagates out of execute as it is rather than as an
         // OnBehalfLoginStepException.
         throw new IllegalArgumentException(e);
      }
   }

   /**
    * Passed straight to HttpUriRequestBase as the request method name, such as GET or POST.
    */
   protected abstract String httpMethod();

   /**
    * Called once per execute; the query parameters are appended to the URI it returns.
    */
   protected abstract URI targetUri() throws OnBehalfLoginStepException;

   /**
    * Receives the request with query parameters and headers already applied; its return value is
    * what gets sent.
    */
   protected abstract HttpUriRequest processRequest(HttpUriRequest request, Map<String, Object> onBehalfLoginCtx);

   /**
    * Runs only after validation succeeded and before the Location header is stored; throwing here
    * keeps the forward location from being recorded.
    */
   @SuppressWarnings("unused")
   protected void processResponse(Map<String, Object> onBehalfLoginCtx, ClassicHttpResponse response)
         throws OnBehalfLoginStepException {
      // do nothing
   }

   @VisibleForTesting
   void setOnBehalfLoginStepValidator(OnBehalfLoginStepValidator onBehalfLoginStepValidator) {
      this.onBehalfLoginStepValidator = onBehalfLoginStepValidator;
   }

   @VisibleForTesting
   void setAdditionalHeaders(List<HttpRequestHeaderConfig> additionalHeaders) {
      this.additionalHeaders = additionalHeaders;
   }

   @VisibleForTesting
   void setQueryParameters(List<HttpParameter> queryParameters) {
      this.queryParameters = queryParameters;
   }

   /**
    * Subclasses log through this, so overriding it redirects the base class's debug output as
    * well.
    */
   protected ELogger getLogger() {
      return logger;
   }
}
