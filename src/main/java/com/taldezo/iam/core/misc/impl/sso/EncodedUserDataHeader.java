/*
 * Builds one HTTP header whose value is an encoded authentication ticket, optionally preceded by a
 * prefix such as a bearer scheme. getHeaders first resolves the username and roles from the
 * parameter map and wraps the authentee with them. It then asks the configured TicketService for a
 * ticket and hands that ticket to the TicketEncoder together with the URL encoding scheme. Ticket
 * service and encoding failures are rethrown as IdentityPropagatorException. The plugin fields are
 * filled by configuration or by the Lombok builder and are only read at request time.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.core.misc.util.ticket.TicketService;
import com.taldezo.iam.core.misc.util.ticket.TicketServiceException;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Adds an HTTP header with an encoded ticket containing user information.
 */
@Plugin(description = "Configuration for encoded userdata header propagation. Examples are JWT Bearer token Authorization header.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EncodedUserDataHeader implements HeaderConfiguration {

    /**
     * Header name used for the single returned header; defaults to Authorization when not
     * configured.
     */
    @StringProperty(description = "The name of the encoded user data header to be propagated to the back-end application.",
            optional = true, defaultValue = "Authorization", exampleValues = {"mandate", "stage"})
    private String name;

    @PluginProperty(description =
            "The ticket service providing the authentication ticket with the configuration of the ticket elements.",
            optional = false)
    private TicketService ticketService;

    /**
     * Receives the issued ticket and the URL encoding scheme, and returns the string that is
     * placed after the optional prefix.
     */
    @PluginProperty(description =
            "The ticket encoder plugin used to encode the authentication ticket in a string." +
             "<p> Note that some ticket encoders do not support ticket expiration, i.e. they do not encode " +
             "the ticket validity into the ticket.</p>",
            optional = false)
    private TicketEncoder ticketEncoder;

    /**
     * Passed to the encoder unchanged, so the receiving side has to decode with the same scheme.
     */
    @StringProperty(displayName = "URL Encoding Scheme",
            description = "String values should be URL encoded in order to be suitable as header values. " +
                    "This optional property defines the URL encoding scheme to be used.<br/>" +
                    "Make sure that the component receiving the ticket uses the same URL encoding scheme.",
            optional = true, defaultValue = "UTF-8",
            allowedValues = {"UTF-8", "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII", "ISO-8859-15"})
    private String urlEncodingScheme;

    /**
     * When false, valuePrefix is ignored and the header value is the encoded ticket alone.
     */
    @BooleanProperty(description = "Whether to prepend the configured prefix to the header value. The prefix is separated from the value with a space.",
    optional = true, defaultValue = "true")
    private boolean addPrefixToValue;

    @StringProperty(description = "A prefix to prepend to the encoded header value. The prefix is separated from the value with a space.",
            optional = true, suggestedValues = "Bearer", defaultValue = "Bearer")
    private String valuePrefix;

    /**
     * Handed unchanged to the returned HttpHeaderPropagation, which carries the restriction to
     * specific mappings.
     */
    @StringListProperty(description = "For each header, this property optionally defines the name of the Airlock Gateway (WAF) mappings to use it on. " +
            "<br/>If no mapping name is specified, the HTTP header is used on all Airlock Gateway mappings." +
            "<p><b>Note:</b> Headers must never be defined globally and on a specific mapping at the same time.</p>", exampleElements = {
            "mapping1", "m1", "authappl"}, optional = true)
    private List<String> mappingNames;

    @Override
    public List<HttpHeaderPropagation> getHeaders(Authentee authentee, List<KeyMultiValue> additionalInformationToPropagate, Map<String, Object> parameters) throws IdentityPropagatorException {
        try {
            String username = IdentityPropagatorUtils.getUsernameFromMap(authentee, parameters);
            String[] grantedRoles = IdentityPropagatorUtils.getRolesFromMap(authentee, parameters);
            // From here on the ticket service receives this wrapper, built with the values
            // resolved from the parameter map, instead of the caller's object.
            authentee = new CookieTicketIdentityPropagator.AuthenteeWrapper(authentee, username, grantedRoles);

            Ticket t = ticketService.issueTicket(authentee, additionalInformationToPropagate);
            String encoded = ticketEncoder.encode(t, urlEncodingScheme);
            // Example: with the flag set and prefix Bearer, an encoded ticket abc becomes "Bearer
            // abc"; with the flag cleared it stays "abc".
            String value = (addPrefixToValue ? valuePrefix + " " : "") + encoded;

            // The result is an immutable one-element list, so callers cannot add further headers
            // to it.
            return Collections.singletonList(new HttpHeaderPropagation(name, value, mappingNames));
        } catch (TicketServiceException e) {
            // Both handlers keep the original exception as cause and append its message, so the
            // message shows whether issuing or encoding failed.
            throw new IdentityPropagatorException("Error getting authentication ticket from ticket service: " + e.getMessage(), e);
        } catch (TicketEncodingException e) {
            throw new IdentityPropagatorException("Error encoding authentication ticket: " + e.getMessage(), e);
        }
    }
}
