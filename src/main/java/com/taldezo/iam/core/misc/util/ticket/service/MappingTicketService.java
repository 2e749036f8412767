/*
 * Builds authentication tickets from configured element lists and hands them out through
 * issueTicket. Each call creates a ticket that expires validityMillis after the current instant,
 * then fills it in up to three passes. The passes add constant key-value pairs, then the items
 * each content TicketElement derives from the authentee, and then, only when additional values are
 * given, the items each additionalContent element derives from them. Every pass first collects its
 * items into an immutable list and then adds them one by one to the ticket, so the pass order
 * decides which source is added last for a given key. The lists and the validity are set once
 * through the builder or the plugin configuration and are only read while issuing.
 */
package com.taldezo.iam.core.misc.util.ticket.service;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.KeyValuePair;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketService;
import com.taldezo.iam.core.misc.util.ticket.TicketServiceException;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.google.common.collect.ImmutableList;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * The mapping ticket service is a configurable ticket service.<p>
 * It configures the mapping of information  to be encoded in tickets. The pieces of information to be encoded in
 * an authentication ticket are selected from the authentee name, roles, context data as well as the additional
 * key-value-pairs passed to the plugin.</p>
 * <p>All pieces of data selected to be stored in the ticket can be stored under a configurable name. This plugin
 * is thus suitable for using different user ids for different receiving applications.</p>
 */
@Plugin(description =
    "The mapping ticket service is a configurable ticket service.<p>The pieces of information to be encoded in " +
    "an authentication ticket are selected from the authentee name, roles, context data as well as the additional " +
    "key-value-pairs passed to the plugin.</p>" +
    "<p>All pieces of data selected to be stored in the ticket can be stored under a configurable name. This plugin " +
    "is thus suitable for using different user ids for different receiving applications.</p>")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MappingTicketService implements TicketService {

    /**
     * These are compile-time constants so they can appear inside the LongProperty annotation; an
     * hour is 1000 × 60 × 60 = 3,600,000 ms.
     */
    private static final long MILLIS_IN_A_SECOND = 1000;
    private static final long MILLIS_IN_A_MINUTE = MILLIS_IN_A_SECOND * 60;
    private static final long MILLIS_IN_AN_HOUR = MILLIS_IN_A_MINUTE * 60;

    /**
     * These are compile-time constants so they can be concatenated into the annotation
     * descriptions; they are not read anywhere else in this class.
     */
    public static final String ALL_CONTEXT_VALUE_REF = "@all-context-data";
    public static final String USERNAME_REF = "@username";
    public static final String ROLES_REF = "@roles";
    public static final String ALL_ADDITIONAL_VALUES_REF = "@all-additional-values";

    @Singular("constantContent")
    @PluginListProperty(optional = true, description =
        "Defines a list of data elements to be stored in the ticket.<p>Note that values selected here can be overwritten by " +
        "content or additional content (see other configuration properties) using the same ticket key.</p>")
    private List<KeyValuePair> constantContent;

    /**
     * Each element is asked for its items with the authentee, and the per-element collections are
     * concatenated in list order.
     */
    @Singular("content")
    @PluginListProperty(optional = true, displayName = "Content from Authentee", description =
        "Defines a list of data elements to be stored in the ticket <b>taken from the authentee</b>. The values " +
        "can be transformed using regular expression replacement patterns or a map.<p>The values are interpreted as " +
        "follows:<ul>" +
        " <li>The value <code>" + USERNAME_REF + "</code> refers to the authentee's name.</li>" +
        " <li>The value <code>" + ROLES_REF + "</code> refers to the authentee's roles.</li>" +
        " <li>The value <code>" + ALL_CONTEXT_VALUE_REF + "</code> refers to all context data of the authentee. If " +
        "used, all context data entries are stored in the ticket using their own keys. The <code>ticketKey</code> (see " +
        "other property description) is ignored for this value. Even if this special value is used, selected context " +
        "data container entries can still be selected by their name (see item below).</li>" +
        " <li>All other values are used to reference a value in the context data container of the authentee.</li>" +
        "</ul></p>" +
        "<p>Note that values selected here can be overwritten by additional values (see other configuration property) " +
        "using the same ticket key.</p>")
    private List<TicketElement> content;

    /**
     * Consulted only when issueTicket receives a non-null additional-value list; each element then
     * gets the whole list and picks its own items from it.
     */
    @Singular("additionalContent")
    @PluginListProperty(optional = true, description =
            "This property defines values to be stored in the issued ticket taken from the list of <em>additional</em> " +
            "key-value-pairs passed to this plugin.<p>The values are interpreted as follows:<ul>" +
            " <li>The value <code>" + ALL_ADDITIONAL_VALUES_REF + "</code> refers to all additional key-value-pairs " +
            "provided to this plugin. If used, these values are stored in the ticket using their own keys. " +
            "The <code>ticketKey</code> (see other property description of list elements) is ignored for this value. Even if " +
            "this special value is used, selected additional values can still be selected by their name (see item below).</li>" +
            " <li>All other values are used to reference single additional value in the list of additional key-value-pairs.</li>" +
            "</ul></p>" +
            "<p>Note that values selected here can overwrite values from the context data container of the authentee (see " +
            "other configuration property) using the same ticket key.</p>" +
            "<p><b>Values available for identity propagation: </b> The following values are available for identity propagation, " +
            "if the corresponding feature is licensed and configured." +
            "<br><i>Values available in REST login identity propagation, when using the 'REST Identity Propagation' plugin:</i><ul>" +
            "<li>AUTH_TIMESTAMP: the time of authentication</li>" +
            "<li>AUTH_TOKEN_ID: the auth token id as used for transaction approval</li>" +
            "<li>REPRESENTER_ID: the representer's ID, as used for user representation</li>" +
            "</ul><i>Values available in the HTML login application identity propagation:</i><ul>" +
            "<li>AUTH_TIMESTAMP: the time of authentication</li>" +
            "<li>AUTH_TOKEN_ID: the auth token id as used for transaction approval</li>" +
            "<li>AUTH_PLUGIN: the authentication plugin identifier</li>" +
            "<li>LANG: the user's language as used in the login forms</li>" +
            "<li>GSID: the global session identifier</li>" +
            "<li>CLIENT_IP: the client's IP address</li>" +
            "<li>GEOLOCATION_CITY: the geolocation city</li>" +
            "<li>GEOLOCATION_CONTINENT_CODE: the geolocation continent code</li>" +
            "<li>GEOLOCATION_COUNTRY_CODE: the geolocation country code</li>" +
            "<li>GEOLOCATION_LATITUDE: the geolocation latitude</li>" +
            "<li>GEOLOCATION_LONGITUDE: the geolocation longitude</li>" +
            "<li>GEOLOCATION_SUBDIVISION_CODE: the geolocation subdivision code</li>" +
            "<li>GEOLOCATION_TIMEZONE: the geolocation timezone</li>" +
            "<li>GEOLOCATION_ZIP: the geolocation zip</li>" +
            "<li>REPRESENTER_ID: the representer's ID, as used for user representation</li>" +
            "<li>OPENID_CONNECT_ID_TOKEN: the OpenID Connect ID Token that may have been used for the authentication.</li>" +
            "<li>OAUTH2_ACCESS_TOKEN: the OAuth 2.0 or OpenID Connect Access Token that may have been used for the authentication.</li>" +
            "</ul></p>"
    )
    private List<TicketElement> additionalContent;

    /**
     * The default is 8 × 3,600,000 = 28,800,000 ms, and the example values are 5,000, 300,000 and
     * 3,600,000 ms; the declared minimum is 1 ms.
     */
    @LongProperty(defaultValue = MILLIS_IN_AN_HOUR * 8, exampleValues = {MILLIS_IN_A_SECOND * 5, MILLIS_IN_A_MINUTE * 5, MILLIS_IN_AN_HOUR},
            optional = true, minValue = 1,
            description = "Defines the number of milliseconds the tickets issued by this service are valid for.")
    private long validityMillis;


    @Override
    public Ticket issueTicket(Authentee authentee, @Nullable List<KeyMultiValue> additionalValues) throws TicketServiceException {
        // A null authentee fails here with a NullPointerException before any ticket is created.
        Objects.requireNonNull(authentee);
        // The expiry is fixed once from the current instant: with the default, a ticket issued at
        // 10:00 expires at 18:00; Instant.plusMillis throws if the sum passes the supported
        // instant range.
        final Ticket ticket = new Ticket(Instant.now().plusMillis(validityMillis));
        // The passes run constants first, then authentee content, then additional values; the
        // property descriptions depend on this order for later entries with the same ticket key
        // replacing earlier ones.
        addItemsToTicket(ticket, itemsFromConstantContent());
        addItemsToTicket(ticket, calculateItemsFromContentElements(authentee));
        // A null list skips the additional pass entirely, so the additionalContent elements are
        // never called; an empty list still calls each of them.
        if (additionalValues != null) {
            addItemsToTicket(ticket, calculateItemsFromAdditionalElements(additionalValues));
        }
        return ticket;
    }

    /**
     * Ticket.addKeyMultiValue decides how an item under an existing key is merged; this loop only
     * fixes the order in which items arrive.
     */
    private void addItemsToTicket(Ticket ticket, ImmutableList<KeyMultiValue> items) {
        for (KeyMultiValue item: items) {
            ticket.addKeyMultiValue(item);
        }
    }

    private ImmutableList<KeyMultiValue> calculateItemsFromContentElements(Authentee authentee) throws TicketServiceException {
        ImmutableList.Builder<KeyMultiValue> items = ImmutableList.builder();
        // An exception from any element stops the loop and propagates out of issueTicket, so no
        // partially filled ticket is returned.
        for (TicketElement ticketElem: content) {
            // ImmutableList.Builder rejects null items with a NullPointerException, so an element
            // must return a non-null collection without null entries.
            items.addAll(ticketElem.calculateTicketContentItems(authentee));
        }
        return items.build();
    }

    private ImmutableList<KeyMultiValue> calculateItemsFromAdditionalElements(List<KeyMultiValue> additionalValues) throws TicketServiceException {
        ImmutableList.Builder<KeyMultiValue> items = ImmutableList.builder();
        // Every element receives the full additional-value list, not just the items it names; the
        // results are concatenated in element order.
        for (TicketElement additionalElement: additionalContent) {
            items.addAll(additionalElement.calculateAdditionalValueItems(additionalValues));
        }
        return items.build();
    }

    private ImmutableList<KeyMultiValue> itemsFromConstantContent() {
        // Each constant pair becomes one KeyMultiValue built by kmv from its key and value; the
        // stream keeps list order, and an empty list yields an empty result.
        return constantContent.stream().map((KeyValuePair c) -> KeyMultiValue.kmv(c.getKey(), c.getValue())).collect(ImmutableList.toImmutableList());
    }
}
