/*
 * Produces a response header whose value is an encoded authentication ticket for the authenticated
 * user. getHeader first resolves the username and roles from the runtime parameters and wraps the
 * authentee so the ticket service sees those values. It then issues a ticket, encodes it with the
 * configured encoder and URL charset, and optionally prepends a prefix. A ticket-issuing or
 * encoding failure is logged and yields an empty Optional, so the header is left off the response
 * instead of the call failing.
 */
package com.taldezo.iam.core.application.configuration.header;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.domain.model.header.HttpHeader;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.impl.sso.CookieTicketIdentityPropagator;
import com.taldezo.iam.core.misc.impl.sso.IdentityPropagatorUtils;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.core.misc.util.ticket.TicketService;
import com.taldezo.iam.core.misc.util.ticket.TicketServiceException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.LogTypes;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@Plugin(description = "HTTP header holding encoded information about values from the authentee to be set on the response of "
					  + "the identity propagation. A typical usecase for this header is JWT bearer token authorization.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EncodedUserDataResponseHeader implements IdentityPropagationResponseHeaderProvider {

	private static final ELogger LOG = ELoggerFactory.getLogger(EncodedUserDataResponseHeader.class);

	@StringProperty(description = "The name of the header to be propagated to the HTTP client.",
					optional = true,
					defaultValue = "Authorization",
					exampleValues = { "Authorization", "X-Access-Token" })
	private String name;

	/**
	 * Required, and used without a null check in getHeader.
	 */
	@PluginProperty(description = "The ticket service providing the authentication ticket with the configuration of the ticket elements.",
					optional = false)
	private TicketService ticketService;

	@PluginProperty(description = "The ticket encoder plugin used to encode the authentication ticket in a string."
								  + "<p>Note that some ticket encoders do not support ticket expiration, i.e. they do not encode the ticket "
								  + "validity into the ticket.</p>",
					optional = false)
	private TicketEncoder ticketEncoder;

	@StringProperty(displayName = "URL Encoding Scheme",
					description = "String values should be URL encoded in order to be suitable as header values. This optional property defines "
								  + "the URL encoding scheme to be used."
								  + "<br/>Make sure that the component receiving the ticket uses the same URL encoding scheme.",
					optional = true,
					defaultValue = "UTF-8",
					allowedValues = { "UTF-8", "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII", "ISO-8859-15" })
	private String urlEncodingScheme;

	/**
	 * A blank prefix is skipped entirely, so no leading space is ever added.
	 */
	@StringProperty(description = "If configured, the prefix is prepended to the encoded header value separated by a space.",
					optional = true,
					suggestedValues = "Bearer")
	private String valuePrefix;

	@Override
	public Optional<HttpHeader> getHeader(Authentee authentee,
										  List<KeyMultiValue> additionalInformationToPropagate,
										  Map<String, Object> parameters) {


		// Username and roles are read from the original authentee and the parameters before the
		// authentee variable is replaced. The wrapper then carries these resolved values into
		// ticket issuing in place of the authentee's own ones.
		String username = IdentityPropagatorUtils.getUsernameFromMap(authentee, parameters);
		String[] grantedRoles = IdentityPropagatorUtils.getRolesFromMap(authentee, parameters);
		authentee = new CookieTicketIdentityPropagator.AuthenteeWrapper(authentee, username, grantedRoles);

		try {
			// The additional information is handed to the ticket service together with the wrapped
			// authentee, so it ends up in the issued ticket.
			Ticket ticket = ticketService.issueTicket(authentee, additionalInformationToPropagate);
			// The URL scheme is passed straight to the ticket encoder; this class does no URL
			// encoding itself.
			String value = ticketEncoder.encode(ticket, urlEncodingScheme);
			if (StringUtils.isNotBlank(valuePrefix)) {
				// The prepend is case-sensitive and adds a single space. Example: prefix "Bearer"
				// and encoded value "abc" give "Bearer abc", while a value already starting with
				// "Bearer " is left unchanged.
				value = Strings.CS.prependIfMissing(value, valuePrefix + " ");
			}
			return Optional.of(new HttpHeader(name, value));

		} catch (TicketServiceException | TicketEncodingException e) {
			// Only these two checked exceptions are caught; any runtime exception from the service
			// or encoder propagates to the caller.
			LOG.error(LogTypes.PLUGIN_INFO,
					  "Error while creating ticket for encoded user data "
					  + "response header with name " +  LogUtil.quote(name) + ". The header is not set on the response.",
					  e);
		}

		// Reached only after a caught failure.
		return Optional.empty();
	}

}
