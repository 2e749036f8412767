package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.core.misc.util.html.HtmlContentExtractor;
import com.taldezo.iam.core.misc.util.httpclient.HttpParameter;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpStatus;

/**
 * This on behalf login step performs a HTTP GET on the target application's login page and will then parse the result
 * for a CSRF-Protection-Token to store it in the context.
 */
@Plugin(description = "<p>"
        + "This plugin obtains the login page of a backend application with a HTTP GET request. It then extracts the "
        + "CSRF-token from\n"
        + "the login form and stores it in the on-behalf login step context under the configured key for further use.</p>\n"
        + "<p>This on behalf login step is typically used as a first step in the sequence of on-behalf login steps.</p>",
        displayName = "CSRF Token Extraction Step")
@NoArgsConstructor
public class CsrfFormTokenExtractionStep extends HttpGetOnBehalfLoginStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(CsrfFormTokenExtractionStep.class);

    @PluginProperty(description = "Collects the CSRF protection token from the web application's login page.",
            optional = false, displayName = "CSRF token selector")
    private HtmlContentExtractor csrfTokenSelector;

    @StringProperty(description = "The extracted CSRF protection token is stored in an information storage for further "
            + "on behalf login steps. This key defines the name of the key under which the value of the CSRF "
            + "protection token is stored. Further on behalf login steps reference the CSRF protection token's value "
            + "using this key.", exampleValues = "csrftoken", optional = false, displayName = "CSRF storage key")
    private String csrfStorageKey;

    /**
     * Constructor.
     * 
     * @param queryParameters
     *            a random order and numbers of query parameters.
     * @param onBehalfLoginStepValidator
     *            the {@link OnBehalfLoginStepValidator}
     * @param additionalHeaders
     *            an optional list of random headers to add to the http get
     * @param targetApplicationLoginPageUrl
     *            the URL of the target application's login page.
     * @param csrfTokenSelector
     *            extracts the csrf token field's value from the HTML content of the target application's login page. Typically, this field is
     *            identified using a CSS selector.
     * @param csrfStorageKey
     *            the context key under which the extracted token is stored
     */
    @Builder(builderMethodName = "csrfExtractionBuilder")
    public CsrfFormTokenExtractionStep(@Singular final List<HttpParameter> queryParameters,
            final OnBehalfLoginStepValidator onBehalfLoginStepValidator,
            final List<HttpRequestHeaderConfig> additionalHeaders, final String targetApplicationLoginPageUrl,
            final HtmlContentExtractor csrfTokenSelector, final String csrfStorageKey) {
        // The superclass rejects a null login page URL. Neither the selector nor the storage key
        // is checked here.
        super(queryParameters, onBehalfLoginStepValidator, additionalHeaders, targetApplicationLoginPageUrl);
        this.csrfTokenSelector = csrfTokenSelector;
        this.csrfStorageKey = csrfStorageKey;
    }

    @Override
    protected void processResponse(final Map<String, Object> onBehalfLoginCtx, final ClassicHttpResponse response)
            throws OnBehalfLoginStepException {
        // The status is checked before the body is read, so a non-200 response fails the step
        // without parsing its page.
        final String html = extractLoginPageFromResponse(response);
        final Optional<String> csrfToken = csrfTokenSelector.extract(html);
        // If no token is found, the step throws and the context keeps no entry under the storage
        // key. Later steps never see a stale or empty token.
        if (csrfToken.isPresent()) {
            // This overwrites any value an earlier step stored under the same key.
            onBehalfLoginCtx.put(csrfStorageKey, csrfToken.get());
        } else {
            throw new OnBehalfLoginStepException("On behalf login step failed: "
                    + "Unable to extract CSRF-token from page " + getTargetApplicationLoginPageUrl() + '.');
        }
    }

    private static String extractLoginPageFromResponse(final ClassicHttpResponse resp)
            throws OnBehalfLoginStepException {
        // Any code other than 200, including redirects and other 2xx codes, ends the step with an
        // exception.
        if (isResponseCodeNot200(resp)) {
            throw new OnBehalfLoginStepException(
                    "GET request returned response with status code " + resp.getCode() + ". Expected: 200.");
        }
        LOG.debug("Extracting login page from GET response...");
        final String loginPage = OnBehalfUtils.extractResponseContent(resp);
        // This logs the whole login page body at debug level.
        LOG.debug("Extracted login page: " + loginPage);
        return loginPage;
    }

    private static boolean isResponseCodeNot200(final ClassicHttpResponse resp) {
        return resp.getCode() != HttpStatus.SC_OK;
    }

    @Override
    public String toString() {
        // The labels differ from the field names they print.
        return "CsrfFormTokenExtractionStep [targetApplicationLoginPageUrl=" + getTargetApplicationLoginPageUrl()
                + ", htmlContentExtractor=" + csrfTokenSelector + ", csrfTokenContextKey=" + csrfStorageKey + "]";
    }
}
