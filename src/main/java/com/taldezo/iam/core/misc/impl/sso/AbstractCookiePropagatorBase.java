/*
 * Builds an identity cookie and adds it to the servlet response. The subclass supplies the raw
 * value through createUnencodedValue. The value is then URL-encoded with the configured charset or
 * left as is, put into a Cookie with the configured path, domain, secure flag and max age, and
 * added to the response. Last, a summary of the cookie goes to both the debug log and the audit
 * log. The static validator checks the encoding-scheme property when the configuration is
 * validated, so Charset.forName is given only accepted charset names when a cookie is sent.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.sso.RestIdentityPropagator;
import com.taldezo.iam.core.misc.tanserver.LogTypes;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Propagate the authentee's identity in a cookie. This class is not meant as a plugin, but to be subclassed in order to
 * create custom cookie identity propagators.
 * <p />
 * By default the cookie values are stored by a URL-encoded scheme. However this can be disabled. Which is relevant when
 * the target system is not able to decode the value properly.
 */
public abstract class AbstractCookiePropagatorBase implements IdentityPropagator, RestIdentityPropagator {

	/** Indicates that the cookie value should not be encoded. */
	static final String NO_URL_ENCODING = "NONE";

	/**
	 * Receives only the debug copy of the message that createAndLogMessage also sends to the audit
	 * log.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger(AbstractCookiePropagatorBase.class);

	/**
	 * Passed unchanged to the Cookie constructor, so a name the servlet Cookie class rejects fails
	 * there with an IllegalArgumentException during propagation.
	 */
	@StringProperty(description = "The name of the cookie to be sent to the browser or Airlock Gateway (WAF).",
			optional = true,
			exampleValues = { "auth_cookie", "username" },
			defaultValue = "username"
	)
	private String cookieName;

	/**
	 * Applied in createCookie only when not blank, so a null or whitespace-only path leaves the
	 * cookie without an explicit path.
	 */
	@StringProperty(description = "The path for which the cookie is set. "
			+ "The path determines where the cookie is sent by the reverse proxy (or browser)."
			+ "<p>If one single access cookie is used for all applications, the value \"/\" can be used. If "
			+ "different tickets are used for different applications, the applications path should be used.</p>"
			+ "<p>Note that only one access cookie per cookie path and name can exist. Make sure that this cookie name "
			+ "does not clash with other cookie's names. For example, do not use session cookie names such as "
			+ "\"JSESSIONID\".</p>"
			+ "<p>Make sure the configuration flag <i>Interpret Cookie Domains</i> is set in the Airlock Gateway (WAF) "
			+ "configuration. If not, the cookie path is ignored and cookies in the cookie store are sent to any "
			+ "back-end HTTP request of the same session. This also means that there may be only one cookie per cookie "
			+ "name!<br/>It is best to consult the corresponding documentation of the Airlock Gateway to get more "
			+ "accurate information on cookie handling.</p>",
			exampleValues = { "/", "/appl1", "/appl2" },
			optional = true,
			defaultValue = "/"
	)
	private String cookiePath;

	@StringProperty(description = "The domain for which the cookie is set. "
			+ "The domain determines where the cookie is sent by the reverse proxy (or browser)."
			+ "<p>Because of security restrictions in browsers (same origin policy) it is usually not possible to set "
			+ "a cookie for a different domain unless the right-most two domain parts (e.g. \"company.example\") are equal to "
			+ "that of the application setting the cookie.<br/>It is possible that there are further restrictions "
			+ "regarding this in browsers. </p>"
			+ "<p>If you are using a HTTP reverse proxy that stores the cookie in its session store (and does not send "
			+ "it to the client), make sure to understand the proxies interpretation of the cookie domain and cookie "
			+ "path.</p>"
			+ "<p>Make sure the configuration flag <i>Interpret Cookie Domains</i> is set in the Airlock Gateway "
			+ "(WAF) configuration. If not, the cookie domain is ignored and cookies in the cookie store are sent to "
			+ "any back-end HTTP request of the same session. The cookie path is also ignored meaning that there may "
			+ "be only one cookie per cookie name!<br/>Airlock also supports the following cookie domain values (if "
			+ "the flag <i>Interpret Cookie Domains</i> is set): <ul> "
			+ "<li>The value <code>.*</code> results in cookies being sent to all back-end servers. This is "
			+ "especially useful if one authentication ticket is used for multiple back-ends.</li> <li>The value "
			+ "<code>@&lt;fully-qualified-host&gt;</code> results in the cookie being treated as if it were set by "
			+ "the host specified by \"&lt;fully-qualified-host&gt;\". "
			+ "     If using this value, make sure the corresponding mapping also uses the <i>fully qualified</i> hostname.</li></ul>"
			+ "It is best to consult the corresponding documentation of the Airlock Gateway to get more accurate "
			+ "information on cookie handling.</p>"
			+ "<p>Note that only one cookie per cookie path and name can exist. Make sure that this cookie name does "
			+ "not clash with other cookie's names. For example, do not use session cookie names such as "
			+ "\"JSESSIONID\".</p>",
			exampleValues = { "@anotherbackend.com", ".*", "mybackend.com" },
			optional = true
	)
	private String cookieDomain;

	/**
	 * Always applied to the cookie, so false sets the flag to false explicitly rather than leaving
	 * it untouched.
	 */
	@BooleanProperty(description = "If set to TRUE the \"secure\"-flag of the cookie is set. "
			+ "<p>If the cookie is marked as secure, the browser (and any HTTP proxy behaving like a browser) should "
			+ "send the cookie only over secure connections. <br/><b>Caution:</b> If you think that setting this flag "
			+ "makes your application more secure, it is in most cases way better to adequately secure the access "
			+ "cookie by encrypting it appropriately. "
			+ "Remember that this flag just \"asks\" the browser to not transmit the cookie over unencrypted "
			+ "connections.</p>",
			optional = true,
			defaultValue = "false"
	)
	private boolean setSecureFlag;

	/**
	 * A null, blank or NONE value sends the raw value. Any other value is used as a charset name
	 * for Charset.forName in encodeCookieValue.
	 */
	@StringProperty(description = "String values must be URL encoded in order to be suitable as cookie values. "
			+ "This optional property defines the URL encoding scheme to be used."
			+ "<br/>Make sure that the component receiving the ticket uses the same URL encoding scheme."
			+ "<br/>Specify <code>NONE</code> to disable URL-Encoding in case the target system cannot handle "
			+ "URL-Encoded cookies. <b>Notice:</b> This will only work if the username contains nothing but ASCII "
			+ "characters. Other characters like umlauts are never allowed unencoded in cookies and will result in an "
			+ "error.",
			optional = true,
			defaultValue = "UTF-8",
			allowedValues = { "UTF-8", "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII", "ISO-8859-15", AbstractCookiePropagatorBase.NO_URL_ENCODING }
	)
	private String urlEncodingScheme;
	/**
	 * Must equal the name of the urlEncodingScheme field, because the static validator looks up
	 * the configured value by this key. Renaming only the field would make the lookup miss.
	 */
	private static final String URL_ENCODING_SCHEME_FIELD = "urlEncodingScheme";

	/**
	 * Always set on the cookie. The value -1 is also the one value createAndLogMessage leaves out
	 * of the audit text.
	 */
	@IntegerProperty(description = "Sets the maximum age in seconds for this Cookie.<br><ul> "
			+ "<li>A positive value indicate that the cookie will expire after that many seconds have passed.</li> "
			+ "<li>A negative value means that the cookie is not stored persistently and will usually be deleted when "
			+ "the Web browser exits (however, browsers may keep it for longer).</li> "
			+ "<li>A value of 0 (zero) causes the cookie to be deleted by sending an expired cookie with the same "
			+ "name.</li>",
			exampleValues = { -1, 10, 100 },
			defaultValue = -1,
			optional = true
	)
	private int maxAge;

	/**
	 * Static so it can check a configuration before any instance exists.
	 */
	@ConfigurationValidator
	public static void assureConfigConstraints(final PluginConfiguration config, final ConfigurationEnvironment env,
			final ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
		// Resolves the configured urlEncodingScheme string for the given environment and context.
		String charsetName = StringPropertyValueReader
				.effectiveStringConfigValue(config, URL_ENCODING_SCHEME_FIELD, env, context);
		// NONE is not a charset name, so it skips the charset check; encodeCookieValue handles
		// NONE itself and never passes it to Charset.forName.
		if (NO_URL_ENCODING.equals(charsetName)) {
			//nothing to do
		} else {
			// Every value other than NONE, blank ones included, goes to the shared charset
			// validator under the same property key.
			CharsetValidator.validateCharsetProperty(URL_ENCODING_SCHEME_FIELD, config, env, context);
		}
	}

	/**
	 * Gives subclasses read access to the configured name, for example to build a value that
	 * depends on it.
	 */
	protected String getCookieName() {
		return cookieName;
	}

	/**
	 * Always returns false after adding the cookie, so inside an OR-combining chain this
	 * propagator never makes the overall result true. An exception from createUnencodedValue ends
	 * the call before any cookie is added or logged.
	 */
	@Override
	public boolean propagateIdentity(Authentee authentee, HttpServletRequest request, HttpServletResponse response,
			List<KeyMultiValue> additionalInformationToPropagate, Map<String, Object> parameter) throws IdentityPropagatorException {
		final String cookieValue = createUnencodedValue(authentee, parameter);
		// Encoding happens before the Cookie is built, so the cookie and the audit message both
		// hold the encoded form.
		final String encodedCookieValue = encodeCookieValue(cookieValue);
		Cookie cookie = createCookie(encodedCookieValue);
		response.addCookie(cookie);
		// Logging runs only after the cookie is on the response, so the log records what was
		// actually added.
		createAndLogMessage(cookie);
		return false;
	}

	/**
	 * Creates the unencoded value that will be propagated. Must be implemented by subclasses.
	 *
	 * @param authentee authentee.
	 * @param parameter additional parameters passed to propagateIdentity
	 * @return the cookie value to set
	 * @throws IdentityPropagatorException thrown if plugin cannot forward identity to back end
	 */
	protected abstract String createUnencodedValue(Authentee authentee, Map<String, Object> parameter) throws
			IdentityPropagatorException;

	/**
	 * For example, with urlEncodingScheme "UTF-8" the value goes to UrlUtils.urlEncodeCookie with
	 * the UTF-8 charset. With null, "", "  " or "NONE" it is returned unchanged, since
	 * StringUtils.isBlank is true for null.
	 */
	private String encodeCookieValue(String plainCookieValue) {
		if (StringUtils.isBlank(urlEncodingScheme) || NO_URL_ENCODING.equals(urlEncodingScheme)) {
			return plainCookieValue;
		} else {
			// Charset.forName throws for unknown or unsupported names. Those names are meant to be
			// stopped earlier by assureConfigConstraints.
			return UrlUtils.urlEncodeCookie(plainCookieValue, Charset.forName(urlEncodingScheme));
		}
	}

	/**
	 * For example, name "username", value "u1", path "/", blank domain, secure false and maxAge -1
	 * give a cookie with path "/", no domain, secure false and max age -1.
	 */
	private Cookie createCookie(String cookieValue) {
		Cookie cookie = new Cookie(cookieName, cookieValue);

		if (StringUtils.isNotBlank(cookiePath)) {
			cookie.setPath(cookiePath);
		}

		if (StringUtils.isNotBlank(cookieDomain)) {
			cookie.setDomain(cookieDomain);
		}

		// Set after path and domain but independent of them; the order of these setters does not
		// change the result.
		cookie.setSecure(setSecureFlag);

		cookie.setMaxAge(maxAge);
		return cookie;
	}

	/**
	 * For the example cookie above, the message is "Setting cookie for identity propagation:
	 * username=u1, path=/, secure-flag=false". The max-age part is omitted because it is -1.
	 */
	private void createAndLogMessage(Cookie cookie) {
		// The initial capacity of 100 is only a sizing hint; longer messages grow the builder.
		StringBuilder auditMessage = new StringBuilder(100);
		auditMessage.append("Setting cookie for identity propagation: ")
				.append(cookie.getName()).append('=').append(cookie.getValue());

		appendIfNotEmpty(auditMessage, "path", cookie.getPath());
		appendIfNotEmpty(auditMessage, "domain", cookie.getDomain());

		// The secure flag is always written, whether true or false, unlike path, domain and
		// max-age.
		auditMessage.append(", secure-flag=").append(cookie.getSecure());

		// Only -1 is left out, so 0 and other negative ages still appear as ", max-age=0" and so
		// on.
		appendIfNotDefaultValue(auditMessage, "max-age", cookie.getMaxAge());

		// The same text goes to the debug log and, with type SERVER_INFO_SYS, to the audit log.
		LOG.debug(auditMessage.toString());
		AuditLogger.log(AbstractCookiePropagatorBase.class, LogTypes.SERVER_INFO_SYS, auditMessage.toString());
	}

	/**
	 * createCookie never sets a blank path or domain, so an unset attribute comes back as null
	 * here and nothing is appended for it.
	 */
	private void appendIfNotEmpty(StringBuilder auditMessage, String key, String value) {
		if (StringUtils.isNotEmpty(value)) {
			auditMessage.append(", ").append(key).append('=');
			auditMessage.append(value);
		}
	}

	/**
	 * Compares against -1, the same value as the maxAge property default, so the default age never
	 * appears in the message.
	 */
	private void appendIfNotDefaultValue(StringBuilder auditMessage, String key, int value) {
		if (value != -1) {
			auditMessage.append(", ").append(key).append('=');
			auditMessage.append(value);
		}
	}

	/**
	 * Assigns all six settings directly, with no validation or defaulting. A null or blank path,
	 * domain or encoding scheme is handled only later by the blank checks.
	 */
	@SuppressFBWarnings(justification = "generated code")
	@java.lang.SuppressWarnings("all")
	public AbstractCookiePropagatorBase(final String cookieName, final String cookiePath, final String cookieDomain,
			final boolean setSecureFlag, final String urlEncodingScheme, final int maxAge) {
		this.cookieName = cookieName;
		this.cookiePath = cookiePath;
		this.cookieDomain = cookieDomain;
		this.setSecureFlag = setSecureFlag;
		this.urlEncodingScheme = urlEncodingScheme;
		this.maxAge = maxAge;
	}

	/**
	 * Leaves every setting at its Java default: null strings, false for the secure flag and 0 for
	 * maxAge.
	 */
	@SuppressFBWarnings(justification = "generated code")
	@java.lang.SuppressWarnings("all")
	public AbstractCookiePropagatorBase() {
	}
}
