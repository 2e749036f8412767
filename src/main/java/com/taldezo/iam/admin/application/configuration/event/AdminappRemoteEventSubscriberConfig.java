/*
 * Configures an event subscriber that forwards Adminapp event data to a remote endpoint in one
 * HTTP request. The request is described by the URL template, an optional body template, the value
 * encoding, the HTTP client, the method and the content type; the subscribed event comes from the
 * parent class. Only the body template getter wraps its value in an Optional. The other getters
 * return the fields as stored, so the declared defaults (JSON, POST, application/json) are not
 * applied by this class to builder-made instances.
 */
package com.taldezo.iam.admin.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.AdminappSubscribedEventConfig;
import com.taldezo.iam.common.domain.model.event.RemoteEventSubscriberSettings.HttpMethod;
import com.taldezo.iam.common.domain.model.event.RemoteEventSubscriberSettings.ValueEncoding;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * The no-argument constructor leaves every field null, while the builder constructor sets each
 * field from its arguments.
 */
@NoArgsConstructor
@Plugin(
        displayName = "Remote Event Subscriber (Adminapp)",
        description = "An event subscriber that executes an HTTP request to forward the event data to a remote endpoint."
)
public final class AdminappRemoteEventSubscriberConfig extends AdminappGeneralEventSubscriberConfig {

    /**
     * Required. It holds a template with ${...} variables, not a final URL, and getRemoteUrl
     * returns it unresolved.
     */
    @StringProperty(
            description = "URL to which the request will be sent. " +
                          "The URL can contain variables (using the <tt>${variableName}</tt> notation) " +
                          "that will be replaced by the values provided by the event. " +
                          "All values are URL-encoded before being inserted into the URL. " +
                          "To ensure a successful connection the URL should include a scheme - usually either 'http' or 'https'.",
            displayName = "Remote URL",
            exampleValues = "https://my.remote.host/api/${event.data.userId}/notify",
            optional = false
    )
    private String remoteUrl;

    /**
     * Optional. getBodyTemplate returns an empty Optional when it is unset, so callers must decide
     * what to send in that case.
     */
    @StringProperty(
            description = "Template for the request body. " +
                          "Use <tt>${contextDataName}</tt> for the value of <tt>contextDataName</tt> in the context-data of the managed user, " +
                          "and <tt>${event.createdAt,date,format}</tt> for the date/time at which the event was created, where \"format\" " +
                          "is a date pattern like \"yyyy-MM-dd HH:mm:ss\". The event variables are those listed for the SMS Event Subscriber (Adminapp). " +
                          "Variables that are not defined are replaced by an empty string. " +
                          "All values are encoded/escaped before being inserted into the request body.",
            isMultiLineText = true,
            optional = true,
            exampleValues = "{\"type\": \"user-locked\", \"userId\": \"${event.data.userId}\"}"
    )
    private String bodyTemplate;

    /**
     * Decides how each value is escaped before it is inserted into the body template.
     * getValueEncoding returns null when the builder did not set it.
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
     * Required by the declaration. getHttpClient returns it unchanged, which is null if the
     * builder omitted it.
     */
    @PluginProperty(
            description = "The HTTP client that executes the request.",
            displayName = "HTTP Client",
            optional = false
    )
    private HttpClientConfig httpClient;

    /**
     * Null when the builder omits it; the POST default belongs to the plugin declaration only.
     */
    @EnumProperty(
            description = "HTTP Method to be used.",
            defaultValue = "POST",
            displayName = "HTTP Method",
            optional = true
    )
    private HttpMethod httpMethod;

    /**
     * Free text. The listed values are only suggestions, and the declared default is
     * application/json.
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

    public String getRemoteUrl() {
        return remoteUrl;
    }

    /**
     * Wraps the nullable template so an unset body is seen as empty, not as null.
     */
    public Optional<String> getBodyTemplate() {
        return Optional.ofNullable(bodyTemplate);
    }

    public ValueEncoding getValueEncoding() {
        return valueEncoding;
    }

    public HttpClientConfig getHttpClient() {
        return httpClient;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Package-private, so instances with arguments are created through the builder. The seven
     * parameters map one to one onto the fields.
     */
    @SuppressWarnings("java:S107")
    @Builder
    AdminappRemoteEventSubscriberConfig(
            AdminappSubscribedEventConfig event,
            HttpClientConfig httpClient,
            HttpMethod httpMethod,
            String remoteUrl,
            String bodyTemplate,
            ValueEncoding valueEncoding,
            String contentType
    ) {
        // Hands the event to the parent first, as Java requires. It then copies each remaining
        // argument into its field without checks or defaults.
        super(event);
        this.httpClient = httpClient;
        this.httpMethod = httpMethod;
        this.remoteUrl = remoteUrl;
        this.bodyTemplate = bodyTemplate;
        this.valueEncoding = valueEncoding;
        this.contentType = contentType;
    }
}
