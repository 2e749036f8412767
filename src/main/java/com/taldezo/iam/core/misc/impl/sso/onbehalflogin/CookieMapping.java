/*
 * Turns one cookie received from a backend service into a servlet cookie to be passed on. It can
 * rename the cookie, apply a configured path, domain and secure flag, and URL-encode the value.
 * Both map-based entry points look up the source cookie by sourceAccessCookieName and hand it to
 * getMappedCookie(Cookie), which builds the target cookie. A missing source cookie either throws
 * IdentityPropagatorException or yields null, depending on the mandatory flag. Instances hold only
 * configuration and keep nothing between calls.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.tanserver.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.servlet.http.Cookie;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;

@Plugin(description = "A mapping from a source cookie to a target cookie sent to the Airlock Gateway (WAF) "
		+ "or the client.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CookieMapping {
	private static final ELogger LOG = ELoggerFactory.getLogger(CookieMapping.class);

	/**
	 * Used as the key in both received-cookie maps. It is also the fallback target name and
	 * appears in the missing-cookie messages.
	 */
	@StringProperty(description = "The name of the access cookie to be extracted from the HTTP response of the application providing access cookies.", exampleValues = {"ACCESS_COOKIE", "AUTH_USER"}, optional = false)
	private String sourceAccessCookieName;

	/**
	 * Blank counts as unset: null, "" or "  " all make the target cookie reuse the source name.
	 */
	@StringProperty(description = "The name of the access cookie to be sent to the browser or entry server. If this property is not defined, the name of the fetched access cookie is used.", exampleValues = {"ACCESS_COOKIE", "AUTH_USER"}, optional = true)
	private String targetAccessCookieName;

	/**
	 * Applied only when not blank. Otherwise the servlet cookie keeps whatever path it has by
	 * default, and that is what the log line prints.
	 */
	@StringProperty(description =
			"The path for which the cookie is set. The path determines where the cookie is sent by the reverse proxy (or browser)."
					+ "<p>If the same access cookie is used for all applications, the value \"/\" can be used. "
					+ "If different tickets are used for different applications, the applications path should be used.</p>"
					+ "<p>Note that only one access cookie per cookie path and name can exist. Make sure that this cookie name does "
					+ "not clash with other cookie's names. For example, do not use session cookie names such as \"JSESSIONID\".</p>"
					+ "<p>Make sure the configuration flag <i>Interpret Cookie Domains</i> is set in the Airlock Gateway (WAF) configuration. "
					+ "If not the cookie path is ignored and cookies in the cookie store are sent to any backend HTTP request of the same session. "
					+ "This also means that there may be only one cookie per cookie name!<br/>It is best to consult the corresponding documentation of the web entry server "
					+ "or reverse proxy to get more accurate information on cookie handling.</p>",
			exampleValues = {"/", "/appl1", "/appl2"}, optional = true, defaultValue = "/")
	private String targetAccessCookiePath;

	@StringProperty(description = "The domain for which the cookie is set. The domain determines where the cookie is sent "
					+ "by the reverse proxy (or browser)."
					+ "<p>Because of security restrictions in browsers (same origin policy) it is usually not possible to set a cookie "
					+ "for a different domain unless the right-most two domain parts (e.g. \"company.example\") are equal to that of the application setting "
					+ "the cookie.<br/>It is possible that there are further restrictions regarding this in browsers. </p>"
					+ "<p>If you are using a HTTP reverse proxy that stores the cookie in its session store (and does not send it to the client), "
					+ "make sure to understand the proxies interpretation of the cookie domain and cookie path.</p>"
					+ "<p>Make sure the configuration flag <i>Interpret Cookie Domains</i> is set in the Airlock Gateway (WAF) configuration. "
					+ "If not the cookie domain is ignored and cookies in the cookie store are sent to any backend HTTP request of the same session. "
					+ "The cookie path is also ignored meaning that there may be only one cookie per cookie name!<br/>The Airlock Gateway also supports the following "
					+ "cookie domain values (if the flag <i>Interpret Cookie Domains</i> is set): "
					+ "<ul> "
					+ "<li>The value <code>.*</code> results in cookies being sent to all backend servers. This is especially useful if one authentication ticket is used for multiple backends.</li> "
					+ "<li>The value <code>@&lt;fully-qualified-host&gt;</code> results in the cookie being treated as if it were set by the host specified by \"&lt;fully-qualified-host&gt;\". "
					+ "     If using this value, make sure the corresponding mapping also uses the <i>fully qualified</i> hostname.</li>"
					+ "</ul>"
					+ "It is best to consult the corresponding documentation of the web entry server or reverse proxy to get more accurate information on cookie handling.</p>"
					+ "<p>Note that only one cookie per cookie path and name can exist. Make sure that this cookie name does not clash with other cookie's names. "
					+ "For example, do not use session cookie names such as \"JSESSIONID\".</p>",
			exampleValues = {".*", "@172.16.1.1:80"}, optional = true)
	private String targetAccessCookieDomain;

	/**
	 * Copied onto every built cookie, so false explicitly clears the secure flag rather than
	 * leaving it untouched.
	 */
	@BooleanProperty(description = "If set to TRUE the \"secure\"-flag of the cookie is set. "
			+ "<p>If the cookie is marked as secure, the browser (and any HTTP proxy behaving like a browser) should send the cookie only over secure connections. "
			+ "<br/><b>Caution:</b> If you think that setting this flag makes your application more secure, it is in most cases way better to adequately secure "
			+ "the access cookie by encrypting it appropriately. Remember that this flag just \"asks\" the browser to not transmit the cookie over unencrypted connections.</p>",
			optional = true, defaultValue = "false")
	private boolean setSecureFlagTargetAccessCookie;

	/**
	 * Chooses between passing the fetched value through unchanged and passing it through
	 * UrlUtils.urlEncodeCookie; see createTargetCookieValue.
	 */
	@BooleanProperty(displayName = "URL Encode Target Cookie Value", description =
			"If set to TRUE the value from the fetched cookie is not passed as is to the response but it is URL-encoded "
					+ "(using UTF-8 encoding).", optional = true, defaultValue = "false")
	private boolean urlEncodeTargetCookieValue;

	/**
	 * Read only when the source cookie is absent. It decides between throwing and returning null.
	 */
	@BooleanProperty(description =
			"If set to TRUE the cookie <b>must</b> be present in the response or the process will fail.", optional = true, defaultValue = "true")
	private boolean mandatory;

	/**
	 * @return the mapped Cookie, or null if this mapping is optional and the cookie is null
	 * @throws IdentityPropagatorException if this mapping is mandatory and the cookie is null
	 */
	public Cookie getMappedCookie(Map<String, org.apache.hc.client5.http.cookie.Cookie> receivedCookies) throws IdentityPropagatorException {
		// A map without the source name yields null from get, which takes the missing-cookie path
		// of the overload below.
		return getMappedCookie(receivedCookies.get(sourceAccessCookieName));
	}

	/**
	 * Same lookup as above, but the map holds the domain model's cookie type, which is first
	 * adapted to the HttpClient type.
	 */
	public Cookie getMappedDomainCookie(Map<String, com.taldezo.iam.core.domain.model.http.Cookie> receivedCookies) throws IdentityPropagatorException {
		com.taldezo.iam.core.domain.model.http.Cookie cookie = receivedCookies.get(sourceAccessCookieName);
		if (cookie == null) {
			// The cast selects the HttpClient overload, because a bare null would match both
			// getMappedCookie overloads and not compile.
			return getMappedCookie((org.apache.hc.client5.http.cookie.Cookie) null);
		}
		// Only the name and value are carried over. That is enough, because the mapping reads just
		// the value from the source cookie.
		org.apache.hc.client5.http.cookie.Cookie apacheCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
		return getMappedCookie(apacheCookie);
	}

	/**
	 * @return the mapped Cookie, or null if this mapping is optional and the cookie is null
	 * @throws IdentityPropagatorException if this mapping is mandatory and the cookie is null
	 */
	public Cookie getMappedCookie(org.apache.hc.client5.http.cookie.Cookie cookie) throws IdentityPropagatorException {
		// Returns null only for optional mappings. For mandatory ones the report method throws
		// before this return is reached.
		if (cookie == null) {
			reportThatNoCookieWithSourceAccessCookieNameWasFound();
			return null;
		}
		String value = createTargetCookieValue(cookie);
		// Example: with targetAccessCookieName "" and sourceAccessCookieName "AUTH_USER", the
		// target cookie is named "AUTH_USER".
		String name = StringUtils.defaultIfBlank(targetAccessCookieName, sourceAccessCookieName);
		Cookie targetCookie = new Cookie(name, value);
		setPathOnCookieIfConfigured(targetCookie);
		setDomainOnCookieIfConfigured(targetCookie);
		// The log below prints "[secret]" in place of the value, so cookie contents never reach
		// the log. Path and domain are logged as they end up on the cookie, which may be null when
		// unset.
		targetCookie.setSecure(setSecureFlagTargetAccessCookie);
		LOG.info(LogTypes.SERVER_INFO_SYS, "Setting access cookie: "
				+ "name=\"" + name + "\"; "
				+ "value=[secret]; "
				+ "path= " + targetCookie.getPath() + "; "
				+ "domain= " + targetCookie.getDomain() + "; "
				+ "secure-flag= " + targetCookie.getSecure()
				);

		return targetCookie;
	}

	/**
	 * Leaves the domain unset for a blank value instead of writing an empty domain attribute.
	 */
	private void setDomainOnCookieIfConfigured(Cookie targetCookie) {
		if (StringUtils.isNotBlank(targetAccessCookieDomain)) {
			targetCookie.setDomain(targetAccessCookieDomain);
		}
	}

	/**
	 * Same blank rule as the domain: a blank path is never written to the cookie.
	 */
	private void setPathOnCookieIfConfigured(Cookie targetCookie) {
		if (StringUtils.isNotBlank(targetAccessCookiePath)) {
			targetCookie.setPath(targetAccessCookiePath);
		}
	}

	/**
	 * Reads only the source cookie's value. All other attributes of the received cookie are
	 * ignored.
	 */
	private String createTargetCookieValue(org.apache.hc.client5.http.cookie.Cookie cookie) {
		return urlEncodeTargetCookieValue ? UrlUtils.urlEncodeCookie(cookie.getValue()) : cookie.getValue();
	}

	/**
	 * For a mandatory mapping, the same message is logged at info level and then thrown, so the
	 * failure is both recorded and propagated.
	 */
	private void reportThatNoCookieWithSourceAccessCookieNameWasFound() throws IdentityPropagatorException {
		if (mandatory) {
			String logMsg = "The mandatory access cookie with the name \"" + sourceAccessCookieName + "\" "
					+ "could not be found in the HTTP reponse from the service.";
			LOG.info(LogTypes.SERVER_INFO_SYS, logMsg);
			throw new IdentityPropagatorException(logMsg);
		} else {
			// For an optional mapping, the absence is logged only at debug level, and the caller
			// receives null.
			LOG.debug("The optional access cookie with the name \"" + sourceAccessCookieName + "\" "
					+ "could not be found in the HTTP response from the service; ignoring.");
		}
	}

}
