/*
 * Performs one step of an on-behalf login as a single HTTP GET to a configured login page URL. It
 * supplies the method name and target URI to the single-request base class it extends, and passes
 * the built request through unchanged without reading the shared login context. Subclasses read
 * the URL through the protected getter, and a configuration validator requires the configured URL
 * to be absolute.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.core.misc.plugin.config.validation.UriPropertyValidator;
import com.taldezo.iam.core.misc.util.httpclient.HttpParameter;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;

/**
 * This on behalf login step performs a HTTP GET on a target application's login page.
 */
@Plugin(description = "This on behalf login step performs a HTTP GET request on the defined URL.",
        displayName = "HTTP GET Step")
@NoArgsConstructor
public class HttpGetOnBehalfLoginStep extends AbstractSingleHTTPRequestOnBehalfLoginStep {

    private static final String TARGET_URI_DISPLAY_NAME = "Target Application Login Page URL";
    /**
     * The validator looks the property up by this name, which matches the annotated field below.
     */
    private static final String TARGET_URI_PROPERTY = "targetApplicationLoginPageUrl";

    @StringProperty(displayName = TARGET_URI_DISPLAY_NAME,
            description = "URL of the target application's page to connect.", optional = false,
            exampleValues = {"http://foo.bar.ch/login.php", "https://secure.vendor.example/auth/login"})
    private String targetApplicationLoginPageUrl;

    /**
     * Constructor.
     * 
     * @param queryParameters
     *            Collection of query parameters to pass to the destination.
     * @param onBehalfLoginStepValidator
     *            validation on responses
     * @param additionalHeaders
     *            The additional request headers to add to the HTTP request.
     * @param targetApplicationLoginPageUrl
     *            the URL of the target application's login page.
     */
    @Builder
    public HttpGetOnBehalfLoginStep(final List<HttpParameter> queryParameters,
            final OnBehalfLoginStepValidator onBehalfLoginStepValidator,
            final List<HttpRequestHeaderConfig> additionalHeaders, final String targetApplicationLoginPageUrl) {
        super(queryParameters, onBehalfLoginStepValidator, additionalHeaders);
        // A null URL fails here with a NullPointerException, but its syntax is not checked until
        // targetUri is called.
        this.targetApplicationLoginPageUrl = Preconditions.checkNotNull(targetApplicationLoginPageUrl);
    }

    @Override
    public String toString() {
        return "HttpGetOnBehalfLoginStep [targetApplicationLoginPageUrl=" + targetApplicationLoginPageUrl + "]";
    }
    
    /**
     * Subclasses such as the CSRF extraction step use this value in their error messages and
     * toString.
     */
    protected String getTargetApplicationLoginPageUrl() {
        return targetApplicationLoginPageUrl;
    }
    
    @Override
    protected String httpMethod() {
        return "GET";
    }
    
    @Override
    protected URI targetUri() throws OnBehalfLoginStepException {
        try {
            return new URI(targetApplicationLoginPageUrl);
        } catch (final URISyntaxException e) {
            throw new OnBehalfLoginStepException("Syntax error in the target application login page URL: "
                    + targetApplicationLoginPageUrl, e);
        }
    }

    /**
     * Returns the same request instance, so values stored by earlier steps are not applied to this
     * GET.
     */
    @Override
    protected HttpUriRequest processRequest(final HttpUriRequest request, final Map<String, Object> onBehalfLoginCtx) {
        // stateless plugin, ignoring context entries
        return request;
    }
   
    @ConfigurationValidator
    static void validateTargetUri(final PluginConfiguration config, final ConfigurationEnvironment env,
            final ConfigurationContext context, final Environment validationEnvironment)
            throws ConfigurationException {
        // At configuration time a relative value such as "/login.php" is rejected, although
        // java.net.URI would parse it without error at runtime.
        UriPropertyValidator.uriPropertyValidator(TARGET_URI_PROPERTY, TARGET_URI_DISPLAY_NAME, config, env, context)
            .validateIsAbsolute();
    }
    
}
