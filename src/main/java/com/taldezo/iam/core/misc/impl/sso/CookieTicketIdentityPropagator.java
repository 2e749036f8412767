/*
 * Issues an authentication ticket for an authentee and hands it to the target application as a
 * cookie on the HTTP response. propagateIdentity merges the caller's extra values with the
 * configured fixed pairs and wraps the authentee in AuthenteeWrapper so the ticket carries the
 * resolved username and roles. It then asks the ticket service for a ticket, encodes it,
 * optionally URL-encodes it, and adds the cookie with the configured path, domain and secure flag
 * before writing a debug line and an audit entry. Ticket and encoding failures are rethrown as
 * IdentityPropagatorException, and in that case no cookie is added. The builder and the
 * constructors set all nine settings as given, without applying the annotation defaults.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.sso.RestIdentityPropagator;
import com.taldezo.iam.core.misc.util.KeyValuePair;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.core.misc.util.ticket.TicketService;
import com.taldezo.iam.core.misc.util.ticket.TicketServiceException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@Plugin(description =
		"An identity propagator based on authentication tickets " +
				"transported to the target application using a HTTP cookie." +
				"<p>This plugin is usually used together with an entry component that keeps the " +
				"authentication ticket cookie from being sent to the client and therefore from being exposed " +
				"to external attacks." +
				"<br/>If you intend to send the cookie to the client, it must be protected accordingly by choosing " +
				"an appropriate ticket encoder." +
				"</p>")
public class CookieTicketIdentityPropagator implements IdentityPropagator, RestIdentityPropagator {
	private static final ELogger LOG = ELoggerFactory.getLogger(CookieTicketIdentityPropagator.class);

	/**
	 * Used unchanged as the cookie name, without the blank check that is applied to the path and
	 * the domain.
	 */
	@StringProperty(
			optional = false,
			description =
					"The name of the cookie used to transport the authentication ticket." +
							"<p>Note that only one cookie per cookie path and name can exist. Make sure that this " +
							"cookie name does not clash with other cookie's names. For example, do not use " +
							"session cookie names such as \"JSESSIONID\".</p>",
			exampleValues = {"AUTH_TICKET", "medusaAuth"}
	)
	private String cookieName;

	/**
	 * Applied only when not blank, so a null or blank value leaves the path unset and the audit
	 * line then shows path="". The "/" default exists only in the annotation, so a propagator
	 * built through the builder without a path gets none.
	 */
	@StringProperty(
			optional = true,
			defaultValue = "/",
			exampleValues = {"/", "/appl1", "/appl2"},
			description =
					"The path for which the cookie is set. The path determines where the cookie is sent by " +
							"the reverse proxy (or browser)." +
							"<p>If one single authentication ticket is used for all applications, the value \"/\" " +
							"can be used. If different tickets are used for different applications, the applications " +
							"path should be used.</p>" +
							"<p>Note that only one cookie per cookie path and name can exist. Make sure that this " +
							"cookie name does not clash with other cookie's names. For example, do not use " +
							"session cookie names such as \"JSESSIONID\".</p>" +
							"<p>Make sure the configuration flag <i>Interpret Cookie Domains</i> is set in " +
							"the Airlock Gateway (WAF) configuration.  " +
							"If not, the cookie path is ignored and cookies in the cookie store are sent to any " +
							"back-end HTTP request of the same session. This also means that there may be only " +
							"one cookie per cookie name!" +
							"<br/>It is best to consult the corresponding documentation of the web entry server or " +
							"reverse proxy to get more accurate information on cookie handling.</p>"
	)
	private String cookiePath;

	@StringProperty(
			optional = true,
			exampleValues = {".*", "@www.test.com", "company.example"},
			description =
					"The domain for which the cookie is set. The domain determines where the cookie is sent by " +
							"the reverse proxy (or browser)." +
							"<p>Because of security restrictions in browsers (same origin policy) it is usually not " +
							"possible to set a cookie for a different domain unless the right-most two domain " +
							"parts (e.g. \"company.example\") are equal to that of the application setting the cookie." +
							"<br/>It is possible that there are further restrictions regarding this in browsers. " +
							"</p>" +
							"<p>If you are using a HTTP reverse proxy that stores the cookie in its session store " +
							"(and does not send it to the client), make sure to understand the proxies " +
							"interpretation of the cookie domain and cookie path.</p>" +
							"<p>Make sure the configuration flag <i>Interpret Cookie Domains</i> is set in " +
							"the Airlock Gateway (WAF) configuration.  " +
							"If not, the cookie domain is ignored and cookies in the cookie store are sent to any " +
							"back-end HTTP request of the same session. The cookie path is also ignored, meaning " +
							"that there may be only one cookie per cookie name!" +
							"<br/>Airlock also supports the following cookie domain values (if the flag <i>Interpret " +
							"Cookie Domains</i> is set): " +
							"<ul>" +
							" <li>An empty value results in the cookie only being sent to the origin server that " +
							"set the cookie.</li>" +
							" <li>The value <code>.*</code> results in cookies being sent to all back-end " +
							"servers. This is especially useful if one authentication ticket is used for " +
							"multiple back-ends.</li>" +
							" <li>The value <code>@&lt;fully-qualified-host&gt;</code> results in the cookie " +
							"being treated as if it were set by the host specified by \"&lt;fully-qualified-host&gt;\". " +
							"     If using this value, make sure the corresponding mapping also uses the <i>fully " +
							"qualified</i> hostname.</li>" +
							"</ul>" +
							"It is best to consult the corresponding documentation of the web entry server or " +
							"reverse proxy to get more accurate information on cookie handling.</p>" +
							"<p>If one single authentication ticket is used for all applications, the value \".*\" " +
							"can be used. If different tickets are used for different applications, the applications " +
							"path should be used.</p>"
	)
	private String cookieDomain;

	/**
	 * Called once per propagation with the wrapped authentee and the merged value list, and its
	 * TicketServiceException becomes an IdentityPropagatorException.
	 */
	@PluginProperty(
			optional = false,
			description = "The ticket service providing the authentication ticket" +
					" and knowing what to put into the ticket."
	)
	private TicketService ticketService;

	/**
	 * Turns the issued ticket into the string that becomes the cookie value and receives
	 * urlEncodingScheme as its second argument. Its TicketEncodingException is wrapped in the same
	 * way as the ticket service's exception.
	 */
	@PluginProperty(
			optional = false,
			description =
					"The ticket encoder plugin used to encode the authentication ticket in a string." +
							"<p> <b>Caution:</b>" +
							"This plugin is usually used together with an entry component that keeps the " +
							"authentication  ticket cookie from being sent to the client and therefore from being " +
							"exposed to external attacks." +
							"<br/> If you intend to send the cookie to the client, it must be protected " +
							"accordingly by choosing an appropriate ticket encoder." +
							"</p>" +
							"<p> Note that some ticket encoders do not support ticket expiry, i.e. they do not " +
							"encode the ticket validity into the ticket." +
							"</p>"
	)
	private TicketEncoder ticketEncoder;

	/**
	 * Each pair is appended as a single-valued KeyMultiValue after the caller's entries, and a
	 * null list counts as empty. Entries are only appended, never deduplicated here, so a key
	 * present in both lists appears twice in what the ticket service receives.
	 */
	@PluginListProperty(
			optional = true,
			displayName = "Fixed Key-Value Pairs",
			description =
					"Additional fixed name-value-pairs may be provided to the ticket service." +
							"<br/>If supported by the ticket service plugin, this is a way to add such an " +
							"extra key-value-pair to a ticket." +
							"<br/>The key-value-pairs are added to the key-value-pairs passed to this plugin by " +
							"the calling application. It overwrites existing values with the same key."
	)
	private List<KeyValuePair> keyValuePairs;

	/**
	 * Given to the encoder on every call and, when URL encoding is on, to Charset.forName. An
	 * unknown name then throws UnsupportedCharsetException and a null name throws
	 * IllegalArgumentException, and neither is caught here.
	 */
	@StringProperty(
			displayName = "URL Encoding Scheme",
			description =
					"String values should be URL encoded in order to be suitable as cookie values. " +
							"This optional property defines the URL encoding scheme to be used." +
							"<br/>Make sure that the component receiving the ticket uses the same URL " +
							"encoding scheme." +
							"",
			optional = true,
			defaultValue = "UTF-8",
			allowedValues = {
					"UTF-8",
					"ISO-8859-1",
					"UTF-16",
					"UTF-16BE",
					"UTF-16LE",
					"US-ASCII",
					"ISO-8859-15"
			}
	)
	private String urlEncodingScheme;

	/**
	 * When true, the encoder output becomes the cookie value unchanged. When false, it goes
	 * through UrlUtils.urlEncodeCookie with the charset named by urlEncodingScheme.
	 */
	@BooleanProperty(
			displayName = "Disable URL Encoding",
			description = "If set to <code>true</code>, the cookie's final value is <b>not</b> URL-encoded, though " +
					"the key/values will always be.<br/>Notice that this may result in V1 cookies because the value " +
					"will most probably contain the '=' character which is not allowed in V0 cookies. Make sure your " +
					"application supports V1 cookies when disabling this property.",
			optional = true,
			defaultValue = "false"
	)
	private boolean disableUrlEncoding;

	/**
	 * Always passed to setSecure, so false explicitly produces a cookie without the secure flag.
	 */
	@BooleanProperty(
			optional = true,
			defaultValue = "false",
			description =
					"If set to TRUE the \"secure\"-flag of the cookie is set. " +
							"<p>If the cookie is marked as secure, the browser (and any HTTP proxy behaving like a browser) " +
							"should send the cookie only over secure connections. " +
							"<br/><b>Caution:</b> " +
							"If you think that setting this flag makes your application more secure, it is in most cases " +
							"way better to adequately secure the authentication ticket by choosing a secure ticket " +
							"encoder plugin. Remember that this flag just \"asks\" the browser to not transmit the " +
							"cookie over unencrypted connections." +
							"</p>"
	)
	private boolean setSecureFlagInCookie;

	/**
	 * Returns false on the success path, and every other path throws. The authentee, the response
	 * and the caller's value list must be non-null. The list is copied, so adding the fixed pairs
	 * never changes the caller's list: caller values [a] plus the configured pair b=1 give [a,
	 * b=1] for the ticket service.
	 */
	@SuppressWarnings("checkstyle:ParameterNumber")
	@Override
	public boolean propagateIdentity(Authentee authentee,
	                                 HttpServletRequest request,
	                                 HttpServletResponse response,
	                                 List<KeyMultiValue> additionalInformationToPropagate,
	                                 Map<String, Object> parameters)
			throws IdentityPropagatorException {
		Objects.requireNonNull(authentee, "authentee null");
		Objects.requireNonNull(response, "response null");

		List<KeyMultiValue> additionalValues = new ArrayList<>(additionalInformationToPropagate);
		for (KeyValuePair kv : keyValuePairs != null ? keyValuePairs : List.<KeyValuePair>of()) {
			additionalValues.add(new KeyMultiValue(kv.getKey(), kv.getValue()));
		}

		// resolve the username and roles to put into the ticket from the parameters and the authentee
		String username = IdentityPropagatorUtils.getUsernameFromMap(authentee, parameters);
		String[] grantedRoles = IdentityPropagatorUtils.getRolesFromMap(authentee, parameters);

		// From here on the ticket service sees the resolved username and roles, while context data
		// still comes from the original authentee through the wrapper.
		authentee = new AuthenteeWrapper(authentee, username, grantedRoles);

		try {
			Ticket t = ticketService.issueTicket(authentee, additionalValues);
			// The encoder receives the scheme name even when disableUrlEncoding is true, because
			// only the cookie-level encoding below is switched off.
			String encoded = ticketEncoder.encode(t, urlEncodingScheme);
			String cookieValue = disableUrlEncoding ? encoded : UrlUtils.urlEncodeCookie(encoded, Charset.forName(urlEncodingScheme));

			Cookie cookie = new Cookie(cookieName, cookieValue);
			// A blank path or domain is skipped rather than set, so the cookie then carries no
			// path or domain attribute.
			if (StringUtils.isNotBlank(cookiePath)) {
				cookie.setPath(cookiePath);
			}
			if (StringUtils.isNotBlank(cookieDomain)) {
				cookie.setDomain(cookieDomain);
			}
			cookie.setSecure(setSecureFlagInCookie);

			response.addCookie(cookie);

			// Built from the cookie's own getters, so it reports what was actually set, and the
			// ticket value itself is left out. For example, name AUTH_TICKET, path / and no domain
			// give: Setting authentication ticket as cookie: AUTH_TICKET path="/" domain=""
			// secure-flag: false.
			String auditMessage =
					"Setting authentication ticket as cookie: " + cookie.getName()
							+ " path=" + getQuotedDefaultString(cookie.getPath())
							+ " domain=" + getQuotedDefaultString(cookie.getDomain())
							+ " secure-flag: " + cookie.getSecure();

			LOG.debug("propagateIdentity() - " + auditMessage);
			// The same text goes to the debug log and, as a trace message, to the audit log.
			AuditLogger.log(CookieTicketIdentityPropagator.class, LogTypes.TRACE_MESSAGE, auditMessage);
		} catch (TicketServiceException e) {
			// The new message embeds the cause's message, and the cause is kept for the stack
			// trace.
			throw new IdentityPropagatorException("Error getting authentication ticket from ticket service: " +
					e.getMessage(), e);
		} catch (TicketEncodingException e) {
			throw new IdentityPropagatorException("Error encoding authentication ticket: " + e.getMessage(), e);
		}

		return false;
	}

	/**
	 * Wraps a value in double quotes and turns null into an empty string, so an unset path or
	 * domain prints as "" instead of null.
	 */
	private static String getQuotedDefaultString(String value) {
		return "\"" + Objects.toString(value, "") + "\"";
	}

	/**
	 * Package-private hook that lets code in the same package replace the ticket service after
	 * construction.
	 */
	void setTicketService(TicketService ticketService) {
		this.ticketService = ticketService;
	}

	///// Lombok code

	/** Builder for {@code CookieTicketIdentityPropagator}. */
	@SuppressFBWarnings(justification = "generated code")
	public static CookieTicketIdentityPropagatorBuilder builder() {
		// The builder's constructor is package-private, so code in other packages gets a builder
		// only through this method.
		return new CookieTicketIdentityPropagatorBuilder();
	}

	@SuppressFBWarnings(justification = "generated code")
	public CookieTicketIdentityPropagator() {
	}

	/**
	 * Stores every argument as given, with no null checks or defaults. In particular,
	 * keyValuePairs is kept by reference.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public CookieTicketIdentityPropagator(String cookieName,
	                                      String cookiePath,
	                                      String cookieDomain,
	                                      TicketService ticketService,
	                                      TicketEncoder ticketEncoder,
	                                      List<KeyValuePair> keyValuePairs,
	                                      String urlEncodingScheme,
	                                      boolean disableUrlEncoding,
	                                      boolean setSecureFlagInCookie) {
		this.cookieName = cookieName;
		this.cookiePath = cookiePath;
		this.cookieDomain = cookieDomain;
		this.ticketService = ticketService;
		this.ticketEncoder = ticketEncoder;
		this.keyValuePairs = keyValuePairs;
		this.urlEncodingScheme = urlEncodingScheme;
		this.disableUrlEncoding = disableUrlEncoding;
		this.setSecureFlagInCookie = setSecureFlagInCookie;
	}

	/**
	 * Authentee that reports its own username and role set while forwarding context data and merge
	 * calls to the wrapped authentee. Role edits through this wrapper change only its own set, and
	 * roles merged through addGrantedRolesFromOtherAuthentee go to the wrapped authentee, not to
	 * that set.
	 */
	public static class AuthenteeWrapper implements Authentee {

		private final Authentee auth;
		private final String username;
		/**
		 * A hash set, so duplicate role names collapse and getGrantedRoleNames returns them in no
		 * fixed order: admin, user, admin yields two roles.
		 */
		private final Set<String> roles = Sets.newHashSet();

		/**
		 * grantedRoles must be non-null because Arrays.asList is applied to it directly, and an
		 * empty array gives an empty role set.
		 */
		public AuthenteeWrapper(Authentee wrapped, String username, String[] grantedRoles) {
			this.auth = wrapped;
			this.username = username;
			roles.addAll(Arrays.asList(grantedRoles));
		}

		@Nonnull
		@Override
		public String getName() {
			return username;
		}

		@Nonnull
		@Override
		public String[] getGrantedRoleNames() {
			// Returns a new array on each call, so changing it does not affect the wrapper's
			// roles.
			return roles.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
		}

		@Override
		public boolean hasRole(String roleName) {
			return roles.contains(roleName);
		}

		@Override
		public void addGrantedRoleName(String roleName) {
			roles.add(roleName);
		}

		@Override
		public boolean removeRole(String roleName) {
			// True only if the role was in this wrapper's own set, and the wrapped authentee's
			// roles are left untouched.
			return roles.remove(roleName);
		}

		@Nonnull
		@Override
		public Map<String, Object> getContextDataContainer() {
			// Context data stays with the wrapped authentee, so a ticket service reading it
			// through the wrapper sees the original values.
			return auth.getContextDataContainer();
		}

		@Override
		public void addGrantedRolesFromOtherAuthentee(Authentee other) {
			auth.addGrantedRolesFromOtherAuthentee(other);
		}

		@Override
		public void addContextDataFromOtherAuthentee(Authentee other) {
			auth.addContextDataFromOtherAuthentee(other);
		}
	}

	/** Builder for {@code CookieTicketIdentityPropagator}. */
	@SuppressFBWarnings(justification = "generated code")
	public static class CookieTicketIdentityPropagatorBuilder {
		@SuppressFBWarnings(justification = "generated code")
		private String cookieName;
		@SuppressFBWarnings(justification = "generated code")
		private String cookiePath;
		@SuppressFBWarnings(justification = "generated code")
		private String cookieDomain;
		@SuppressFBWarnings(justification = "generated code")
		private TicketService ticketService;
		@SuppressFBWarnings(justification = "generated code")
		private TicketEncoder ticketEncoder;
		@SuppressFBWarnings(justification = "generated code")
		private List<KeyValuePair> keyValuePairs;
		@SuppressFBWarnings(justification = "generated code")
		private String urlEncodingScheme;
		@SuppressFBWarnings(justification = "generated code")
		private boolean disableUrlEncoding;
		@SuppressFBWarnings(justification = "generated code")
		private boolean setSecureFlagInCookie;

		@SuppressFBWarnings(justification = "generated code")
		CookieTicketIdentityPropagatorBuilder() {
		}

		@SuppressFBWarnings(justification = "generated code")
		public CookieTicketIdentityPropagatorBuilder cookieName(String cookieName) {
			this.cookieName = cookieName;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CookieTicketIdentityPropagatorBuilder cookiePath(String cookiePath) {
			this.cookiePath = cookiePath;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CookieTicketIdentityPropagatorBuilder cookieDomain(String cookieDomain) {
			this.cookieDomain = cookieDomain;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CookieTicketIdentityPropagatorBuilder ticketService(TicketService ticketService) {
			this.ticketService = ticketService;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CookieTicketIdentityPropagatorBuilder ticketEncoder(TicketEncoder ticketEncoder) {
			this.ticketEncoder = ticketEncoder;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CookieTicketIdentityPropagatorBuilder keyValuePairs(List<KeyValuePair> keyValuePairs) {
			this.keyValuePairs = keyValuePairs;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CookieTicketIdentityPropagatorBuilder urlEncodingScheme(String urlEncodingScheme) {
			this.urlEncodingScheme = urlEncodingScheme;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CookieTicketIdentityPropagatorBuilder disableUrlEncoding(boolean disableUrlEncoding) {
			this.disableUrlEncoding = disableUrlEncoding;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CookieTicketIdentityPropagatorBuilder setSecureFlagInCookie(boolean setSecureFlagInCookie) {
			this.setSecureFlagInCookie = setSecureFlagInCookie;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CookieTicketIdentityPropagator build() {
			// Each call creates a new propagator from the current field values, so one builder can
			// produce several instances.
			return new CookieTicketIdentityPropagator(cookieName, cookiePath, cookieDomain, ticketService, ticketEncoder, keyValuePairs, urlEncodingScheme, disableUrlEncoding, setSecureFlagInCookie);
		}

		@Override
		@SuppressFBWarnings(justification = "generated code")
		public String toString() {
			// Lists every builder field, including the ticket service and the encoder through
			// their own toString.
			return "CookieTicketIdentityPropagator.CookieTicketIdentityPropagatorBuilder(cookieName=" + cookieName + ", cookiePath=" + cookiePath + ", cookieDomain=" + cookieDomain + ", ticketService=" + ticketService + ", ticketEncoder=" + ticketEncoder + ", keyValuePairs=" + keyValuePairs + ", urlEncodingScheme=" + urlEncodingScheme + ", disableUrlEncoding=" + disableUrlEncoding + ", setSecureFlagInCookie=" + setSecureFlagInCookie + ")";
		}
	}
}
