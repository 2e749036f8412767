/*
 * Configuration for the Adminapp SMS endpoints: an optional fixed originator and a required
 * gateway, used both for sending and for checking delivery status. Lombok supplies the builder and
 * constructors. The getters are written by hand so that the optional originator comes back as an
 * Optional.
 */
package com.taldezo.iam.common.application.configuration;

import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Configuration of the SMS service in the Adminapp REST API.
 */
@Plugin(
	description = "" +
		"<p>Enables the following SMS endpoints in the Adminapp REST API when configured:</p>\n" +
		"<ul>\n" +
		"<li><code>POST /&lt;adminapp-uri&gt;/rest/sms</code></li>\n" +
		"<li><code>GET /&lt;adminapp-uri&gt;/rest/sms/&lt;messageId&gt;</code></li>\n" +
		"</ul>\n" +
		"<p>This permits sending SMS, as well as verifying the delivery status of a previously sent SMS using its identity.\n" +
		"See the Airlock IAM REST documentation for more information.</p>",
	displayName = "SMS Service"
)
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
public class SmsServiceConfig {

	/**
	 * Between 1 and 16 characters when set. If it is left unset, clients may supply their own
	 * originator.
	 */
	@StringProperty(
		description = "" +
			"The originator is displayed as the sender of the SMS on the recipient's phone." +
			" If configured, clients are not allowed to specify an originator in the request.",
		minLength = 1,
		maxLength = 16,
		optional = true)
	private String originator;

	/**
	 * Required in configuration; getSmsGateway returns it as is, without any check.
	 */
	@PluginProperty(
		description = "SMS gateway to use when sending an SMS and checking its delivery status.",
		displayName = "SMS Gateway",
		optional = false)
	private SmsGateway smsGateway;

	/**
	 * Wraps the field so an unset originator comes back as empty rather than null.
	 */
	public Optional<String> getOriginator() {
		return Optional.ofNullable(originator);
	}

	public SmsGateway getSmsGateway() {
		return smsGateway;
	}
}
