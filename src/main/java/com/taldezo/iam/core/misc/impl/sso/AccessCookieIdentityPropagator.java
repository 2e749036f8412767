/*
 * Obtains access cookies from a back-end login URL on a user's behalf and copies them onto the
 * servlet response for identity propagation. After configuration activation, preprocessConfig
 * builds one HTTP client from the proxy, trust store, hostname-verification, correlation-header
 * and timeout properties, and that client must exist before propagateIdentity runs.
 * propagateIdentity reads the username and password, getAccessCookies sends them with the fixed
 * parameters in a POST built by buildRequest, and the returned cookies are keyed by name. Each
 * configured CookieMapping then maps its cookie into the response, and the call fails if none
 * produced one. Two nested testlets check TCP reachability and the SSL handshake of the configured
 * URL.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.domain.model.http.Cookie;
import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpRequestMethod;
import com.taldezo.iam.core.domain.model.http.HttpRequestParameter;
import com.taldezo.iam.core.domain.model.http.HttpRequestUri;
import com.taldezo.iam.core.domain.model.http.HttpResponse;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.impl.sso.onbehalflogin.CookieMapping;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.tanserver.LogTypes;
import com.taldezo.iam.core.misc.util.httpclient.ConnectionTestlet;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientBuilder;
import com.taldezo.iam.core.misc.util.httpclient.HttpParameter;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/*
 * At the begin of this plugin, we must trigger the authentication and authorization of the new identity. 
 * For this purpose, we can perform a HTTP POST request emulating a login form. 
 * The post parameters can be defined in the "httpParams" properties. 
 * The username and password parameter names must be set in "httpParamUsername" and "httpParamPassword". The URL of the login process in the back-end must be defined in "accessCookieSourceUrl". 
 * If there aren't any optional parameters, this property can be put empty. This last call will fill the response ("setCookie" parameters) and will trigger the authentication/authorization process.
 */
@Plugin(description = 
		"An identity propagator that obtains an access cookie from another web application and uses it for identity propagation."  
  	  + "<p>This plugin performs a HTTP POST request with the username and the password " 
	  + "the user entered on a login form to the configured application and it expects "
	  + "this application to set an access cookie. This access cookie is then set to the "
	  + "response object involved in the identity propagation process.</p>"
		  
      + "<p>This plugin requires that the caller of the identity propagator " 
	  + "puts the username and the password into the parameter map. The "
	  + "username must be stored under the key "
	  + "<code>USERNAME</code> and the "
	  + "password under the key <code>PASSWORD</code>.</p>"
	  
	  + "<p>The plugin is thought to be used in situations where there is a legacy "
	  + "application providing access cookies after a weak authentication process (username and "
	  + "password) and these access cookie should be used in a different authenticaiton process "
	  + "for telling other legacy applications (that are \"used to\" the access cookie) about "
	  + "the authenticated user.</p>", 
	 displayName = AccessCookieIdentityPropagator.ACCESS_COOKIE_IDENTITY_PROPAGATOR_DISPLAY_NAME
)
@NoArgsConstructor
public class AccessCookieIdentityPropagator implements IdentityPropagator {

    public static final String ACCESS_COOKIE_IDENTITY_PROPAGATOR_DISPLAY_NAME = "Access Cookie Identity Propagator";
    private static final ELogger LOG = ELoggerFactory.getLogger(AccessCookieIdentityPropagator.class);

    /**
     * Used only as the example value of the proxy port property; the annotation sets no default,
     * so an unset proxyPort stays null.
     */
    private static final int DEFAULT_PROXY_PORT = 8080;
    /**
     * 0xffff is 65535, the highest TCP port number; with MIN_PROXY_PORT it bounds the accepted
     * proxy port range.
     */
    private static final int MAX_PROXY_PORT = 0xffff;
    private static final int MIN_PROXY_PORT = 0;
	
    /**
     * Target of the login POST in buildRequest and the URL both testlets read; the TCP testlet
     * button is attached here.
     */
    @StringProperty(displayName="Access Cookie Source URL",
    				description="The full URL of the application that provides the access cookies. "
    						+ "A POST request is sent to this URL simulating a login. "
    						+ "<br/>See note in plug-in description when using SSL (HTTPS instead of HTTP).",
    				exampleValues={
    					"http://someapp.somehost.com/auth/login",
    					"https://securehost.com/login.php"},
    				optional=false)
    @TestletProperty(buttonToolTip = "Test TCP connection", testletClass = AccessCookiePropagatorTcpTestlet.class)
    private String accessCookieSourceUrl;
    /**
     * Must equal the field name accessCookieSourceUrl, because the testlets look the configured
     * value up by this key; renaming the field alone would break them.
     */
    public static final String ACCESS_COOKIE_SOURCE_URL_PROPERTY = "accessCookieSourceUrl";
    public static final String ACCESS_COOKIE_SOURCE_URL_DISPLAY_NAME = "Access Cookie Source URL";

    /**
     * The SSL handshake testlet button sits on this property, although that testlet reads only the
     * source URL.
     */
    @StringProperty(displayName="HTTP Parameter Username",
    				description="The name of the HTTP parameter for the username.",
    				exampleValues = {
                                     "uid",
                                     "userId",
                                     "username",
                                     "contractNo"},
    				optional=false)
    @TestletProperty(buttonToolTip = "Test SSL handshake", testletClass = AccessCookiePropagatorSSLTestlet.class)
    private String httpParamUsername;
    
    /**
     * Each entry's name and value are sent unchanged, ahead of the username and password
     * parameters, in every login request.
     */
    @PluginListProperty(displayName="HTTP Parameters",
    		 			description="List of fixed (statically defined) HTTP parameters that are sent "
    		 					+ "with the request when obtaining an access cookie. "
    		 					+ "<p>In many cases, the submit button value must be sent to an application "
    		 					+ "to make it think that the button has been pressed.</p>",
    		 			optional = true)
    private List<HttpParameter> httpParams;
    
    /**
     * Parameter name for the user's password, which buildRequest always appends as the last
     * parameter.
     */
    @StringProperty(displayName="HTTP Parameter Password",
    				description="The name of the HTTP parameter for the password.",
    				exampleValues = {
                                     "password",
                                     "passphrase"},
    				optional=false)
    private String httpParamPassword;
    
    /**
     * Passed to setAllowOnlyTrustedCerts; the annotation default of true covers framework
     * configuration, while an instance made with the builder gets false unless it is set
     * explicitly.
     */
    @BooleanProperty(
            description =
                    "<p>Only allow connections to servers whose certificate is trusted.\n"
                            + "See documentation of property \"Trust Store Path\" for more information about "
                            + "what certificates are trusted.</p>\n"
                            + "<p><b>Security warning:</b> Trusting all certificates allows connections to "
                            + "adversarial hosts.\nOnly disable this property for testing and integration setups.</p>",
            optional = true,
            defaultValue = "true")
    private boolean allowOnlyTrustedCerts;

    /**
     * Passed to setVerifyHostnames; like the flag above, a builder-made instance defaults to
     * false, not to the annotation's true.
     */
    @BooleanProperty(
            description =
                    "<p>Enables hostname verification, i.e. the actual hostname must be the same as " +
                            "in the server certificate.</p>\n"
                            + "<p><b>Security warning:</b> Not verifying the hostname may allow connections to "
                            + "adversarial hosts,\ne.g. if they employ DNS spoofing. Only disable this "
                            + "property for testing and integration setups.</p>",
            optional = true,
            defaultValue = "true")
    private boolean verifyServerHostname;
    
    /**
     * Handed to setTrustStore unchanged; the framework checks existence and readability when it is
     * configured, and it is null when left out.
     */
    @FileProperty(description = "Keystore file name containing trusted certificate issuers "
            + "(and trusted certificates).\n"
            + "<p>If this property is <em>not defined</em> the following certificate "
            + "issuers are trusted:\n"
            + "<ul>\n"
            + " <li>The list of issuers known to the Java VM if the system property \"javax.net.ssl.trustStore\" is not defined.</li>\n"
            + " <li>The list of issuers in a keystore referenced by system property \"javax.net.ssl.trustStore\" if defined in instance.properties using iam.java.opts</li>\n"
            + "</ul></p>\n"
            + "<p>If this property <em>is defined</em> then the following certificate "
            + "issuers are trusted:\n"
            + "<ul>\n"
            + " <li>The list of issuers in the referenced truststore file and no others.</li>\n"
            + "</ul></p>"
            + ""
            + "<p>This property is only relevant if the property \"Allow Only Trusted Certs\" is enabled.</p>",
            optional = true,
            exampleValues = {"truststore.jks", "/etc/airlock/truststore.jks"},
            assureExistence = true,
            assureReadable = true,
            isFile = true)
    private File trustStorePath;

   
     /**
      * Handed to setTrustStoreType; the JKS default comes from the annotation, so a builder-made
      * instance gets null unless set.
      */
     @StringProperty(
            description = "Identifies the type of the keystore.",
            optional = true,
            defaultValue = "JKS",
            allowedValues = {
                    "JKS",
                    "PKCS12"
            })
    private String trustStoreType;
    
	/**
	 * Handed to setTrustStorePassword together with the store path and type.
	 */
	@StringProperty(description =	 
				"The password used verify the authenticity of the trust store.<p>"
			  + "\tDepending on the keystore type, leaving this property empty (or undefined) has "
			  + "a different effect:"
			  + "\t<ul>"
			  + "\t\t<li>In keystores like JKS, the keystore can be opened and used but the "
			  + "integrity of the keystore is not checked.</li>"
			  + "\t\t<li>In keystores like PKCS12, the keystore cannot be opened an an error occurs.</li>"
			  + "\t</ul></p>",
			  optional = true,
			  isSensitive = true)
	private String trustStorePassword;	

	/**
	 * Seconds, converted with Duration.ofSeconds both for the HTTP client and for the TCP testlet,
	 * so the default 10 becomes a 10-second timeout.
	 */
	@IntegerProperty(
            displayName = "Connect/Read Timeout [s]",
            description =
                    "The connection and read timeout in seconds. " +
                            "A timeout value of zero is interpreted as 60"
                            + " seconds.",
            optional = true,
            exampleValues = { 5, 10, 0 },
            minValue = 0,
            defaultValue = 10)
	private int connectTimeout;
    /**
     * Must equal the field name connectTimeout, since the TCP testlet reads the effective timeout
     * by this key.
     */
    private static final String CONNECT_TIMEOUT_PROPERTY = "connectTimeout";

    /**
     * Handed to setCorrelationIdHeaderName; the regex limits names to letters, digits, underscores
     * and hyphens.
     */
    @StringProperty(
            description =
                    "<p>When configured, all requests sent contain a header with the correlation ID " +
                            "with the configured name.\n"
                            + "If no value or an empty value is specified, the correlation ID header is not sent.</p>\n<p>" +
                            "If the correlation ID is not defined, the correlation ID header is not included in " +
                            "sent requests.</p>\n",
            optional = true,
            suggestedValues = "X-Correlation-ID",
            validationRegex = "[a-zA-Z0-9_-]+",
            displayName = "Correlation ID Header Name")
    private String correlationIdHeaderName;


	/*
	 * Proxy information
	 */
	@StringProperty(description =	 
				"The hostname of the HTTP proxy server (if any).",
				optional = true,
				exampleValues = {"proxy.company.com"})
	private String proxyHost;
	  
	/**
	 * Declared as Integer so that an unconfigured port stays null rather than becoming 0, which
	 * lies inside the allowed range.
	 */
	@IntegerProperty(description =	 
				"The port of the HTTP proxy server (if any).",
				optional = true,
				exampleValues = DEFAULT_PROXY_PORT,
				minValue = MIN_PROXY_PORT,
				maxValue = MAX_PROXY_PORT )
	private Integer proxyPort;
		
	@StringProperty(description =	 
				"Username for the HTTP proxy if proxy authentication is used.",
				optional = true)
	private String proxyLoginUser;
	
	@StringProperty(description =	 
				"Password for the HTTP proxy if proxy authentication is used.",
				optional = true,
				isSensitive = true)
	private String proxyLoginPassword;

    /**
     * At least one mapping is required; propagateIdentity visits them in list order and each can
     * add at most one cookie to the response.
     */
    @PluginListProperty(
            description = "A list of cookies to expect and send back to the client.",
            minElements = 1,
            optional = false)
    private List<CookieMapping> cookies;
	
	/**
	 * Set only by preprocessConfig, never by either constructor, so it is null until configuration
	 * activation and getAccessCookies must not run before then.
	 */
	@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
	private HttpClient httpClient;

	@Builder
	public AccessCookieIdentityPropagator(String accessCookieSourceUrl, String httpParamUsername,
										  List<HttpParameter> httpParams, String httpParamPassword,
										  boolean allowOnlyTrustedCerts, boolean verifyServerHostname,
										  String correlationIdHeaderName, File trustStorePath, String trustStoreType,
										  String trustStorePassword, int connectTimeout, String proxyHost,
										  Integer proxyPort, String proxyLoginUser, String proxyLoginPassword,
										  @Singular List<CookieMapping> cookies) {
		this.accessCookieSourceUrl = accessCookieSourceUrl;
		this.httpParamUsername = httpParamUsername;
		this.httpParams = httpParams;
		this.httpParamPassword = httpParamPassword;
		this.allowOnlyTrustedCerts = allowOnlyTrustedCerts;
		this.verifyServerHostname = verifyServerHostname;
		this.correlationIdHeaderName = correlationIdHeaderName;
		this.trustStorePath = trustStorePath;
		this.trustStoreType = trustStoreType;
		this.trustStorePassword = trustStorePassword;
		this.connectTimeout = connectTimeout;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyLoginUser = proxyLoginUser;
		this.proxyLoginPassword = proxyLoginPassword;
		this.cookies = cookies;
	}

	/**
	 * Performs one login POST and adds to the response every cookie the mappings produce; it
	 * returns false when at least one cookie was added and throws IdentityPropagatorException when
	 * none was.
	 */
	@Override
	public boolean propagateIdentity(Authentee authentee, HttpServletRequest request, HttpServletResponse response, 
									 List<KeyMultiValue> additionalInformationToPropagate,
									 Map<String,Object> parameters) throws IdentityPropagatorException {
		// Checked first so that a missing response fails before any credentials are sent over the
		// network.
		Objects.requireNonNull(response, "response must not be null");
		// The username helper also receives the authentee, while the password comes only from the
		// parameter map; both are posted to the back end as given.
		final String username = IdentityPropagatorUtils.getUsernameFromMap(authentee, parameters);
		final String password = IdentityPropagatorUtils.getPasswordFromMap(parameters);
        // Exactly one POST is made per propagation; its cookies are reused for every mapping
        // below.
        final Map<String, Cookie> sentCookies = getAccessCookies(username, password);
        int numberOfSetCookies = 0;
        for (CookieMapping cookieMapping : cookies) {
            // A null result means this mapping produced nothing from the response, and the loop
            // simply moves to the next mapping.
            final jakarta.servlet.http.Cookie targetCookie = cookieMapping.getMappedDomainCookie(sentCookies);
            if (targetCookie != null) {
                response.addCookie(targetCookie);
                ++numberOfSetCookies;
                // One audit entry per added cookie, naming the source URL, the username and the
                // target cookie name but not its value.
                AuditLogger.log("Got access cookie from server \"" + accessCookieSourceUrl + "\" with username \""
                        + username +"\". Set cookie with name \"" + targetCookie.getName() + "\" for identity propagation.");
            }
        }
        // For example, with two mappings of which one matches, one cookie is added, the count is 1
        // and the method returns false.
        if (numberOfSetCookies > 0) {
            return false;
        }
		// Reached when the count is still zero, either because the back end set no cookies or
		// because no mapping matched any of them.
		LOG.info(LogTypes.SERVER_INFO_SYS,
				 "None of the configured cookies was found in the response from \""
						 + accessCookieSourceUrl + "\". Identity propagation not possible.");
		throw new IdentityPropagatorException("No access cookies found in HTTP response from \"" + accessCookieSourceUrl + "\".");
	}

	/**
	 * Builds the login request, sends it with the shared client and returns the response cookies
	 * keyed by name for the mappings to look up.
	 */
	@VisibleForTesting
	Map<String, Cookie> getAccessCookies(final String username, final String password) {
		HttpRequest post = buildRequest(username, password);

		final HttpResponse postResponse = httpClient.execute(post);
		// Only the status is logged here; the credentials inside the request are never written to
		// the log.
		LOG.debug("getAccessCookieValue() - POST result: " + postResponse.status());
		
		// peek only logs each cookie at debug level; Collectors.toMap throws IllegalStateException
		// if the response sets two cookies with the same name.
		return postResponse.cookies().stream()
				.peek(c -> LOG.debug("getAccessCookieValue() - server set cookie '" + c.toString() + "'"))
				
				.collect(Collectors.toMap(Cookie::getName, Function.identity()));
	}
	
	/**
	 * For example, with fixed parameter submit=Login, httpParamUsername uid and httpParamPassword
	 * password, the parameters end up as submit, uid, password in that order, passed with the URL
	 * to HttpRequestUri and sent as a POST.
	 */
	private HttpRequest buildRequest(final String username, final String password) {
		// Build HTTP request with all httpParams and the correct username and password.
		// There will be some cases in where the submit button must be included in the POST message.
		final List<HttpParameter> allParams = new ArrayList<>(httpParams);

        // Converts the configured parameter type into the request parameter type, keeping list
        // order.
        final List<HttpRequestParameter> params = allParams.stream()
                .map(httpParam -> HttpRequestParameter.httpRequestParameter(httpParam.getName(), httpParam.getValue()))
                .collect(Collectors.toList());
        // Appended after the fixed parameters; a fixed parameter with the same name is not
        // removed, so both are sent.
        params.add(HttpRequestParameter.httpRequestParameter(httpParamUsername, username));
		params.add(HttpRequestParameter.httpRequestParameter(httpParamPassword, password));
		return HttpRequest.builder()
				.uri(HttpRequestUri.httpRequestUri(accessCookieSourceUrl, params.toArray(new HttpRequestParameter[0])))
				.method(HttpRequestMethod.POST)
				.build();
	}
	
	/**
	 * Runs once after configuration activation and is the only place httpClient is assigned;
	 * propagateIdentity depends on it having succeeded.
	 */
	@AfterConfigActivation
	void preprocessConfig() throws InitializeException {
        try {
            httpClient = new HttpClientBuilder()
                    .setProxyHost(proxyHost)
                    .setProxyPort(proxyPort)
                    .setProxyUser(proxyLoginUser)
                    .setProxyPassword(proxyLoginPassword)
                    .setTrustStore(trustStorePath)
                    .setTrustStoreType(trustStoreType)
                    .setTrustStorePassword(trustStorePassword)
                    .setAllowOnlyTrustedCerts(allowOnlyTrustedCerts)
                    .setVerifyHostnames(verifyServerHostname)
                    .setCorrelationIdHeaderName(correlationIdHeaderName)
                    .setConnectTimeout(Duration.ofSeconds(connectTimeout))
                    .buildHttpClient();
		} catch (GeneralSecurityException | IOException e) {
			// Wrapping trust store and I/O failures in InitializeException makes configuration
			// activation fail instead of leaving httpClient null.
			throw new InitializeException("error initializing plugin", e);
		}
	}

    /**
     * Configuration-screen check that the host of the source URL accepts a TCP connection within
     * the configured timeout.
     */
    public static class AccessCookiePropagatorTcpTestlet extends ConnectionTestlet {

        @Override
        public Testlet.TestletResult performTest(final PluginConfiguration config,
                                                 final ConfigurationEnvironment env,
                                                 final ConfigurationContext context)
                throws PropertyConfigurationException {
            // A static nested class has no plugin instance, so values are resolved from the
            // configuration being edited, its environment and context.
            final String accessCookieSourceUrlValue = StringPropertyValueReader.effectiveStringConfigValue(config,
                    ACCESS_COOKIE_SOURCE_URL_PROPERTY, env, context);
            final Integer connectionTimeoutValue = IntegerPropertyValueReader.effectiveIntegerConfigValue(config,
                    CONNECT_TIMEOUT_PROPERTY, env, context);
            // The timeout in seconds becomes a Duration, so a configured 5 gives a 5-second
            // connection attempt.
            return checkTcp(accessCookieSourceUrlValue, Duration.ofSeconds(connectionTimeoutValue));
        }

        @Override
        public boolean areRequiredPropertiesConfigured(final PluginConfiguration config,
                                                       final ConfigurationEnvironment env,
                                                       final ConfigurationContext context) {
            // Only the source URL is required for the test to run; the timeout is not checked
            // here.
            return isURLPropertyConfigured(config, env, context, ACCESS_COOKIE_SOURCE_URL_PROPERTY);
        }

        @Override
        public String getRequiredPropertiesMissingMessage() {
            // The display name is looked up from the property key, so the message follows the
            // annotation's displayName.
            return "Please configure the property: "
                    + PropertyDisplayNameReader.propertyDisplayName(ACCESS_COOKIE_SOURCE_URL_PROPERTY);
        }
    }

    /**
     * Inherits the required-property check and its message, replacing only the test itself.
     */
    public static class AccessCookiePropagatorSSLTestlet extends AccessCookiePropagatorTcpTestlet {

        @Override
        public Testlet.TestletResult performTest(final PluginConfiguration config,
                                                 final ConfigurationEnvironment env,
                                                 final ConfigurationContext context)
                throws PropertyConfigurationException {
            final String accessCookieSourceUrlValue = StringPropertyValueReader.effectiveStringConfigValue(config,
                    ACCESS_COOKIE_SOURCE_URL_PROPERTY, env, context);
            // Unlike the TCP check, checkSSL receives the configuration, environment and context
            // together with the URL.
            return checkSSL(config, env, context, accessCookieSourceUrlValue);
        }
    }
}
