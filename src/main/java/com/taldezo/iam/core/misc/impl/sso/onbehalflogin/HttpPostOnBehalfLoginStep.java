/*
 * Submits a URL-encoded form by HTTP POST as one on-behalf login step, filling each configured
 * parameter value from the login context map. The overrides are hooks of the single-request base
 * class: they name the method, parse the target URL, put the form body on the request and drain
 * the response. The two static @ConfigurationValidator methods check the configured charset and
 * require an absolute target URL. Together they reject bad configuration before any request is
 * built.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.core.misc.plugin.config.validation.UriPropertyValidator;
import com.taldezo.iam.core.misc.util.TemplateUtils;
import com.taldezo.iam.core.misc.util.httpclient.HttpParameter;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
 * Performs an HTTP POST request during the on-behalf-login propagation.
 */
@Plugin(displayName = "HTTP POST Step", description = "This on behalf login step submits a form using HTTP POST. Typically this is the final step in the on behalf" +
        " login process.")
@NoArgsConstructor
public final class HttpPostOnBehalfLoginStep extends AbstractSingleHTTPRequestOnBehalfLoginStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(HttpPostOnBehalfLoginStep.class);

    private static final String TARGET_URI_DISPLAY_NAME = "Target URL";

    @StringProperty(
            displayName = TARGET_URI_DISPLAY_NAME,
            description = "The target URL of the HTTP POST request. ",
            exampleValues = {"https://someapp.somehost.com/auth/login", "https://securehost.com/login.php"},
            optional = false
    )
    private String targetUrl;
    /**
     * Must equal the name of the targetUrl field, because validateTargetUri passes this string to
     * the URI validator to find the property.
     */
    private static final String TARGET_URI_PROPERTY = "targetUrl";

    @PluginListProperty(
            displayName = "POST Parameters",
            description = "The HTTP POST parameters of the request. This implementation supports template "
                    + "syntax using ${variable} in parameters. Available variables are all values provided to the identity propagation.",
            optional = true
    )
    private List<HttpParameter> postParameters;

    @StringProperty(defaultValue = "UTF-8", optional = true, displayName = "HTTP Parameter Encoding",
            description = "POST parameter encoding charset.",
            exampleValues = {"UTF-8", "ISO-8859-1", "ISO-8859-15"})
    private String httpParameterEncoding;
    /**
     * Must equal the name of the httpParameterEncoding field; the charset validator looks the
     * property up by this name.
     */
    static final String HTTP_PARAMETER_ENCODING_FIELD = "httpParameterEncoding";

    @Builder
    public HttpPostOnBehalfLoginStep(@Singular List<HttpParameter> queryParameters,
                                     OnBehalfLoginStepValidator onBehalfLoginStepValidator,
                                     List<HttpRequestHeaderConfig> additionalHeaders,
                                     String targetUrl,
                                     @Singular List<HttpParameter> postParameters,
                                     String httpParameterEncoding) {
        super(queryParameters, onBehalfLoginStepValidator, additionalHeaders);
        this.targetUrl = targetUrl;
        this.postParameters = postParameters;
        this.httpParameterEncoding = httpParameterEncoding;
    }

    @Override
    protected String httpMethod() {
        return "POST";
    }

    @Override
    protected URI targetUri() throws OnBehalfLoginStepException {
        URI uri;
        try {
            // Parsing only checks syntax; whether the URL is absolute is enforced at configuration
            // time by validateTargetUri.
            uri = new URI(targetUrl);
        } catch (URISyntaxException e) {
            // The raw URL goes into the message so the log shows exactly which configured value
            // failed to parse.
            throw new OnBehalfLoginStepException("Syntax error in the target application login page URL: " + targetUrl, e);
        }
        return uri;
    }

    @Override
    protected HttpUriRequest processRequest(HttpUriRequest request, Map<String, Object> onBehalfLoginCtx) {
        // The form is rebuilt from the context on every call, so each login gets its own
        // substituted values.
        request.setEntity(createPostParams(onBehalfLoginCtx));
        return request;
    }

    @Override
    protected void processResponse(Map<String, Object> onBehalfLoginCtx, ClassicHttpResponse response) throws OnBehalfLoginStepException {
        try {
            // Only the status code is logged; no code value makes the step fail.
            LOG.debug("POST result: " + response.getCode());
            // read the content to clean up after use
            EntityUtils.consume(response.getEntity());
        } catch (IOException e) {
            throw new OnBehalfLoginStepException("Error while consuming POST-entity", e);
        }
    }

    private UrlEncodedFormEntity createPostParams(Map<String, Object> onBehalfLoginCtx) {
        // Lists only the context keys and not their values, which can include the password.
        LOG.debug("Building HTTP POST request (having the following variables available: " + onBehalfLoginCtx.keySet() + ").");
        List<NameValuePair> params = new ArrayList<>();
        for (HttpParameter httpParam : postParameters) {
            // Logs the template as configured, before substitution, so a "${PASSWORD}" entry shows
            // the placeholder rather than the secret.
            LOG.debug("Adding POST parameter \"" + httpParam.getName() + "\" with value \"" + httpParam.getValue() + "\"");
            // Fails fast instead of sending a blank or literal password when the form asks for it
            // and the context lacks it.
            if (passwordRequiredButNotPresent(onBehalfLoginCtx, httpParam)) {
                throw new IllegalStateException("User's password not found for propagation. "
                        + "Enable storing the password in the ticket if using multiple target applications or the portal.");
            }
            // Order of postParameters is kept in the body. Example: name "pwd", value
            // "${PASSWORD}", context {PASSWORD="s3cret"} gives the pair pwd=s3cret.
            params.add(new BasicNameValuePair(httpParam.getName(), TemplateUtils.replaceFromMap(httpParam.getValue(), onBehalfLoginCtx)));
        }
        // Charset.forName throws on an unknown name; validateHttpParameterEncoding rejects such
        // names when the configuration is checked.
        return new UrlEncodedFormEntity(params, Charset.forName(httpParameterEncoding));
    }

    private boolean passwordRequiredButNotPresent(Map<String, Object> onBehalfLoginCtx, HttpParameter httpParam) {
        // Only a value that is exactly "${PASSWORD}" is checked, so "x${PASSWORD}" is not caught.
        // containsKey means a key mapped to null still counts as present.
        return "${PASSWORD}".equals(httpParam.getValue()) && !onBehalfLoginCtx.containsKey("PASSWORD");
    }


    @ConfigurationValidator
    static void validateHttpParameterEncoding(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
                                              Environment valEnv) throws ConfigurationException {
        CharsetValidator.validateCharsetProperty(HTTP_PARAMETER_ENCODING_FIELD, config, env, context);
    }

    @ConfigurationValidator
    static void validateTargetUri(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
                                  Environment validationEnvironment)
            throws ConfigurationException {
        // Rejects relative URLs such as "/login", which new URI in targetUri would otherwise
        // accept.
        UriPropertyValidator.uriPropertyValidator(TARGET_URI_PROPERTY, TARGET_URI_DISPLAY_NAME, config, env, context).validateIsAbsolute();
    }

    @Override
    public String toString() {
        // Query parameters and extra headers are left out of this text.
        return "HttpPostOnBehalfLoginStep [targetUrl=" + targetUrl + ", httpParams=" + postParameters
                + ", httpParameterEncoding=" + httpParameterEncoding + "]";
    }

}
