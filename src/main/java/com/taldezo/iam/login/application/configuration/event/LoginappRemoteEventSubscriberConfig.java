/*
 * Settings for a subscriber that, according to its plugin description, forwards event data to a
 * remote endpoint with an HTTP request. The URL and an optional body template contain variables
 * that are filled from the event and the inherited value map providers. It also holds the HTTP
 * client, method, value encoding and content type. The class only stores and exposes these values.
 * It is built either by the no-argument constructor or by the Lombok builder on the
 * package-private constructor, which hands the event and providers to the parent class. The
 * defaults for method, encoding and content type exist only as annotation metadata: a builder-made
 * instance that omits them holds null.
 */
package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.LoginappSubscribedEventConfig;
import com.taldezo.iam.common.domain.model.event.RemoteEventSubscriberSettings.HttpMethod;
import com.taldezo.iam.common.domain.model.event.RemoteEventSubscriberSettings.ValueEncoding;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Optional;

/**
 * Declared final, so this is a leaf of the subscriber hierarchy. The public no-argument
 * constructor leaves every field, including the inherited ones, null.
 */
@NoArgsConstructor
@Plugin(
        displayName = "Remote Event Subscriber (Loginapp)",
        description = "An event subscriber that executes an HTTP request to forward the event data to a remote endpoint."
)
public final class LoginappRemoteEventSubscriberConfig extends LoginappGeneralEventSubscriberConfig {

    /**
     * Required. It is kept exactly as configured, with its ${...} placeholders unresolved: the
     * getter returns the raw string, and the substitution and URL-encoding are done by whatever
     * consumes it.
     */
    @StringProperty(
            description = "URL to which the request will be sent. " +
                          "The URL can contain variables (using the <tt>${variableName}</tt> notation) " +
                          "that will be replaced by the values provided by the event and the configured value providers. " +
                          "See the \"Body Template\" property for a list of all available variables. " +
                          "All values are URL-encoded before being inserted into the URL. " +
                          "To ensure a successful connection the URL should include a scheme - usually either 'http' or 'https'.",
            displayName = "Remote URL",
            exampleValues = "https://my.remote.host/api/${event.data.userId}/notify",
            optional = false
    )
    private String url;

    /**
     * Optional; null means no body template is configured. The getter wraps it in an Optional. Its
     * description copies the parent's TEMPLATE_DESCRIPTION text inline and adds a sentence on
     * encoding, so the variable list must be kept in step with that constant by hand.
     */
    @StringProperty(
            description =
                    "Template for the request body. " +
                    "The following syntax can be used to include data in the template. " +
                    "<ul><li><tt>${valueMapKey}</tt> for the value of <tt>valueMapKey</tt> provided by any of the configured " +
                    "Value Map Providers.</li><li><tt>${event.createdAt,date,format}</tt> to include the date/time at " +
                    "which the event was created, where \"format\" is a date pattern like \"yyyy-MM-dd HH:mm:ss\".</li></ul>" +
                    "Depending on the event and on the conditions in which the event originated, the following variables may " +
                    "also be available: <ul><li><tt>event.createdAt</tt></li><li><tt>event.data.airlock2FAAccountId</tt></li>" +
                    "<li><tt>event.data.airlock2FADeviceId</tt></li><li><tt>event.data.activeAuthenticationMethod</tt></li>" +
                    "<li><tt>event.data.authenticationMethods</tt></li><li><tt>event.data.browser</tt></li>" +
                    "<li><tt>event.data.city</tt></li><li><tt>event.data.contextDataChanged.%s.newValue</tt> (where \"%s\" " +
                    "is replaced by the context-data field name).</li><li><tt>event.data.contextDataChanged.%s.oldValue</tt> " +
                    "(where \"%s\" is replaced by the context-data field name).</li><li><tt>event.data.countryCode</tt></li>" +
                    "<li><tt>event.data.crontoDeviceId</tt></li><li><tt>event.data.device</tt></li><li><tt>event.data.deviceTokenId</tt>" +
                    "</li><li><tt>event.data.fidoCredentialId</tt></li><li><tt>event.data.fidoPublicKeyCredentialId</tt></li>" +
                    "<li><tt>event.data.oauth2.authorizationServerId</tt></li><li><tt>event.data.fidoRelyingPartyId</tt></li>" +
                    "<li><tt>event.data.lockReason</tt></li><li><tt>event.data.mtanNewPhoneNumber</tt></li>" +
                    "<li><tt>event.data.mtanNumberId</tt></li><li><tt>event.data.mtanOldPhoneNumber</tt></li>" +
                    "<li><tt>event.data.newEmailAddress</tt></li><li><tt>event.data.oauth2.acceptedScopes</tt></li>" +
                    "<li><tt>event.data.oauth2.alwaysGrantedScopes</tt></li><li><tt>event.data.oauth2.clientId</tt></li>" +
                    "<li><tt>event.data.oauth2.deniedScopes</tt></li><li><tt>event.data.oldEmailAddress</tt></li>" +
                    "<li><tt>event.data.operatingSystem</tt></li><li><tt>event.data.previousAuthenticationMethod</tt></li>" +
                    "<li><tt>event.data.stepResult.attributes.&lt;attribute-name&gt;</tt> (where &lt;attribute-name&gt " +
                    "ist the name of the additional attribute, could be nested.)</li><li><tt>event.data.stepResult.errorCode</tt></li>" +
                    "<li><tt>event.data.stepResult.nextAction</tt></li><li><tt>event.data.stepResult.type</tt></li>" +
                    "<li><tt>event.data.userId</tt></li><li><tt>event.id</tt></li><li><tt>event.metadata.requestIp</tt></li>" +
                    "<li><tt>event.metadata.userAgent</tt></li><li><tt>event.source.applicationId</tt></li>" +
                    "<li><tt>event.source.configurationContext</tt></li><li><tt>event.source.flowId</tt></li>" +
                    "<li><tt>event.source.stepId</tt></li></ul>Variables that are not defined are replaced by an empty string. " +
                    "The Airlock IAM documentation provides further information about the availability of specific variables." +
                    " All values are encoded/escaped before being inserted into the request body.",
            isMultiLineText = true,
            optional = true,
            exampleValues = "{\"type\": \"user-locked\", \"userId\": \"${event.data.userId}\"}"
    )
    private String bodyTemplate;

    /**
     * The JSON default is declared only in the annotation. The field receives no value in code, so
     * it is null unless it is configured or passed to the builder.
     */
    @EnumProperty(
            description =
                    "<p>The encoding/escaping to be applied to string all values before they are inserted into the " +
                    "request body template.</p>" +

                    "<p>Security warning: using no encoding allows unvalidated user input to be sent in the request body.</p>" +

                    "<p>The JSON encoder also transforms string lists into (escaped) JSON arrays.</p>",
            defaultValue = "JSON",
            displayName = "Value Encoding/Escaping",
            optional = true
    )
    private ValueEncoding valueEncoding;

    /**
     * Required by its annotation but not checked here; it can be null on either construction path.
     */
    @PluginProperty(
            description = "The HTTP client that executes the request.",
            displayName = "HTTP Client",
            optional = false
    )
    private HttpClientConfig httpClient;

    /**
     * Its POST default lives only in the annotation. Like the encoding, it stays null if the
     * builder caller omits it.
     */
    @EnumProperty(
            description = "HTTP Method to be used.",
            defaultValue = "POST",
            displayName = "HTTP Method",
            optional = true
    )
    private HttpMethod httpMethod;

    /**
     * The suggested values are only hints offered with the property: any string, or null, is
     * accepted and returned unchanged. The application/json default is annotation metadata only.
     */
    @StringProperty(
            description = "Value of the content-type header to be used in the request.",
            optional = true,
            defaultValue = "application/json",
            suggestedValues = {
                    "application/json",
                    "application/x-www-form-urlencoded",
                    "application/xml",
                    "text/plain"
            }
    )
    private String contentType;

    /**
     * Returns the template URL with its placeholders still present.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Converts a null template into Optional.empty(), so callers test for presence rather than
     * compare against null.
     */
    public Optional<String> getBodyTemplate() {
        return Optional.ofNullable(bodyTemplate);
    }

    /**
     * May return null, because the JSON default is not applied in this class.
     */
    public ValueEncoding getValueEncoding() {
        return valueEncoding;
    }

    /**
     * Returns the configured client reference, possibly null.
     */
    public HttpClientConfig getHttpClient() {
        return httpClient;
    }

    /**
     * May return null, because the POST default is not applied in this class.
     */
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * May return null, because the application/json default is not applied in this class.
     */
    public String getContentType() {
        return contentType;
    }

    @SuppressWarnings("java:S107")
    @Builder
    LoginappRemoteEventSubscriberConfig(
            LoginappSubscribedEventConfig event,
            @Singular List<ValueMapProviderConfig> valueMapProviders,
            HttpClientConfig httpClient,
            HttpMethod httpMethod,
            String url,
            String bodyTemplate,
            ValueEncoding valueEncoding,
            String contentType
    ) {
        // Must come first, as Java requires; it stores the event and the provider list in the
        // parent class fields.
        super(event, valueMapProviders);
        // The remaining arguments are assigned exactly as given, with no defaults filled in and no
        // validation.
        this.httpClient = httpClient;
        this.httpMethod = httpMethod;
        this.url = url;
        this.bodyTemplate = bodyTemplate;
        this.valueEncoding = valueEncoding;
        this.contentType = contentType;
    }

}
