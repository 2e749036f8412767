/*
 * Plugin that sends single SMS messages through the TrueSenses HTTP interface. It is configured
 * with an account username, password and service URI on top of the proxy, TLS and timeout settings
 * held by SmsHttpGatewayBase. sendSms validates its input, then runs one
 * TrueSensesSmsGatewaySendMessage through a new HttpSmsGatewayWorkflow built on the base class's
 * HTTP client and returns the workflow's verified result. Delivery status is never queried: every
 * lookup answers UNKNOWN, and of the three capability flags only flash support is true. The nested
 * testlet reports whether all three account properties resolve to non-empty values.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.sms.SmsGatewayTestlet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(displayName = "True Senses SMS Gateway",
        description = "SMS gateway implementation for " + "\"http://www.truesenses.com/\"." + "<br/>"
                + "This plugin uses the HTTP(S) interface of TrueSenses to send SMS messages."
                + "<p/>")
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class TrueSensesSmsGateway extends SmsHttpGatewayBase {
	/**
	 * Required account name; its testlet is the nested TrueSensesSmsGatewayTestlet, which checks
	 * this value together with the password and the service URI.
	 */
	@StringProperty(description = "Username for a registered TrueSenses account.", optional = false, exampleValues = "MyTruesensesLogin")
	@TestletProperty(buttonToolTip = "Send a test SMS to a receiver", testletClass = TrueSensesSmsGatewayTestlet.class)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String accountUsername;

	/**
	 * Marked sensitive, and read through PasswordPropertyValueReader in the testlet, unlike the
	 * two plain string properties.
	 */
	@StringProperty(description = "Password for the registered TrueSenses account.", optional = false
			, isSensitive = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	@TestletProperty(buttonToolTip = "Test SSL handshake",
			testletClass = SmsGatewayTestlet.SmsGatewaySSLTestlet.class)
	private String accountPassword;

	/**
	 * The suggested value uses plain HTTP with an explicit port; the description refers to the
	 * plugin description for HTTPS use.
	 */
	@StringProperty(
			displayName = "Service URI",
			description = "The URI of the TrueSenses service." + "<br/>"
					+ "See note in plug-in description when using SSL (HTTPS instead of HTTP).",
			optional = false,
			suggestedValues = { "http://truesenses.com:80/cgi-bin/smsgateway.cgi" })
	@TestletProperty(buttonToolTip = "Test TCP connection",
			testletClass = SmsGatewayTestlet.SmsGatewayTcpTestlet.class)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String serviceUri;

	/**
	 * The first twelve arguments go to SmsHttpGatewayBase, but the base constructor takes
	 * connectTimeout before correlationIdHeaderName, an order different from this parameter list.
	 * Lombok also generates a no-argument constructor and one taking only the three fields.
	 */
	@Builder
	public TrueSensesSmsGateway(String proxyHost, Integer proxyPort, String proxyLoginUser, String proxyLoginPassword,
			boolean allowOnlyTrustedCerts, boolean verifyServerHostname, String correlationIdHeaderName,
			File trustStorePath, String trustStoreType, String trustStorePassword, int connectTimeout,
			int visiblePhoneNumberDigitsInLog, String accountUsername, String accountPassword, String serviceUri) {
		super(proxyHost, proxyPort, proxyLoginUser, proxyLoginPassword, allowOnlyTrustedCerts, verifyServerHostname,
				trustStorePath, trustStoreType, trustStorePassword, connectTimeout, correlationIdHeaderName,
				visiblePhoneNumberDigitsInLog);
		this.accountUsername = accountUsername;
		this.accountPassword = accountPassword;
		this.serviceUri = serviceUri;
	}
	
	@Override
	public String sendSms(String originator, String phoneNr, String message, boolean isFlashMsg) throws SmsGatewayException {
		// Input is validated first, before the HTTP client is fetched and the workflow is created.
		validateGatewayInputBeforeSending(originator, phoneNr, message);
		// A new workflow is created for each send, and the returned string is whatever
		// executeToVerifiedMessage yields for the send message.
		HttpSmsGatewayWorkflow workflow = new HttpSmsGatewayWorkflow(getHttpClient());
		return workflow.executeToVerifiedMessage(new TrueSensesSmsGatewaySendMessage(
				this, originator, phoneNr, message, isFlashMsg));
	}
	
	@Override
	public SmsGateway.DeliveryStatus getDeliveryStatus(String messageId) {
		// Always UNKNOWN, matching deliveryStatusSupported returning false; the message ID is not
		// used.
		return SmsGateway.DeliveryStatus.UNKNOWN;
	}
	
	@Override
	public boolean multiSmsMessageSupported() {
		return false;
	}
	
	@Override
	public boolean flashSmsMessageSupported() {
		return true;
	}
	
	@Override
	public boolean deliveryStatusSupported() {
		return false;
	}

	/**
	 * Resolves the effective username, password and service URI for the given configuration,
	 * environment and context, and reports whether all of them are set.
	 */
	public static class TrueSensesSmsGatewayTestlet extends SmsGatewayTestlet {
		private static final ELogger LOG = ELoggerFactory.getLogger(TrueSensesSmsGatewayTestlet.class);
		
		public boolean areRequiredPropertiesConfigured(
				PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
			try {
				String accountUsernameValue = StringPropertyValueReader.effectiveStringConfigValue(
						config, "accountUsername", env, context);

				String accountPasswordValue = PasswordPropertyValueReader.effectivePasswordConfigValue(
						config, "accountPassword", env, context);

				String serviceUriValue = StringPropertyValueReader.effectiveStringConfigValue(
						config, "serviceUri", env, context);
				
				// The double negation makes the check fail if any of the three values is null or
				// empty, e.g. an empty serviceUri returns false even when both credentials are
				// set.
				if (!StringUtils.isNotEmpty(serviceUriValue)
						|| !StringUtils.isNotEmpty(accountUsernameValue)
						|| !StringUtils.isNotEmpty(accountPasswordValue)) {
					
					return false;
				}
				return true;

			} catch (PropertyTypeMismatchException e) {
				// A property stored with the wrong type is logged under the SMS gateway log type
				// and treated as not configured, not rethrown.
				LOG.error(LogTypes.SMS_GATEWAY,e);
				return false;
			}		
			
		}
	}	
}
