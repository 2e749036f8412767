/*
 * Changes a user's password by sending a URL-encoded form POST to a configured endpoint and
 * judging the reply by its status code and, optionally, a body pattern. The configuration fields
 * are set by the plugin framework or the builder constructor. afterActivation must run before
 * changePassword, because it builds the HTTP client and the pattern that masks passwords in debug
 * logs. changePassword first applies the password policy, then sends username, old password, new
 * password, persister-backed user attributes and static parameters, in that order. checkPassword
 * and resetPassword always throw. The validator and the two testlets read the same properties by
 * their string names.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.util.httpclient.ConnectionTestlet;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientBuilder;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;

@Plugin(
        displayName = "HTTP Password Service",
        description = "Perform a password change operation by sending a HTTP POST request to a configured URL. " +
                "Only the changePassword operation is supported. Additional parameters may be sent to the " +
                "password change URL, either static values or user attributes."
)
@NoArgsConstructor
public class HttpPasswordService implements PasswordService {

    /**
     * Used for the masked request body and the response status at debug level, and for a warning
     * when the masking pattern cannot be compiled.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(HttpPasswordService.class);

    private static final int DEFAULT_PROXY_PORT = 8080;
    /**
     * These two bounds constrain the proxyPort annotation below, so proxy ports 0 through 65535
     * are accepted.
     */
    private static final int MAX_PROXY_PORT = 65535;
    private static final int MIN_PROXY_PORT = 0;


    /**
     * The POST target. The validator and the testlets look this property up by the literal name
     * "passwordChangeUrl", so renaming the field also means changing those strings.
     */
    @StringProperty(
            displayName = "Password Change URL",
            description = "The full URL of the application that provides the password change functionality. " +
                    "A POST request is sent to this URL simulating a login. " +
                    "<br/>See note in plug-in description when using SSL (HTTPS instead of HTTP).",
            exampleValues = {"http://someapp.somehost.com/auth/passwordchange", "https://securehost.com/changepassword.php"},
            optional = false
    )
    @TestletProperty(buttonToolTip = "Test TCP connection", testletClass = HttpPasswordServiceTcpTestlet.class)
    private String passwordChangeUrl;

    /**
     * Form field name that carries the userId passed to changePassword; it is the first parameter
     * added to the request body.
     */
    @StringProperty(
            displayName = "HTTP Parameter Username",
            description = "The name of the HTTP parameter for the username.",
            exampleValues = {"uid", "userId", "username", "contractNo"},
            optional = false
    )
    @TestletProperty(buttonToolTip = "Test SSL handshake", testletClass = HttpPasswordServiceSSLTestlet.class)
    private String httpParamUsername;

    /**
     * Consulted only when userDataParams is non-empty. validateConfiguration rejects a
     * configuration that has user data parameters but no persister.
     */
    @PluginProperty(
            description = "User persister that is used to load the user data so that user attributes can be passed on " +
                    "to the password change URL.",
            optional = true
    )
    private UserPersister userPersister;

    /**
     * For each entry, the name becomes the form field and the value is used as a key into the
     * persistent user's context data. A key with no entry is sent as an empty string.
     */
    @PluginListProperty(
            displayName = "User Data Parameters",
            description = "List of user record values that are sent with the request when changing the password.",
            optional = true
    )
    private List<HttpParameter> userDataParams;

    /**
     * Sent as configured, after the user data parameters. When the list is null, nothing is added.
     */
    @PluginListProperty(
            displayName = "Static Parameters",
            description = "List of fixed (statically defined) HTTP parameters that are sent " +
                    "with the request when changing the password. " +
                    "<p>In many cases, the submit button value must be sent to an application to " +
                    "make it think that the button has been pressed.</p>",
            optional = true
    )
    private List<HttpParameter> staticParams;

    /**
     * Besides naming the form field, this name and the new-password name are URL-encoded and
     * quoted into passwordPattern so their values are masked in debug logs.
     */
    @StringProperty(
            displayName = "HTTP Parameter Old Password",
            description = "The name of the HTTP parameter for the old password.",
            exampleValues = {"oldpassword", "existingpassphrase"},
            optional = false
    )
    private String httpParamOldPassword;

    @StringProperty(
            displayName = "HTTP Parameter New Password",
            description = "The name of the HTTP parameter for the new password.",
            exampleValues = {"password", "passphrase"},
            optional = false
    )
    private String httpParamNewPassword;

    /**
     * Compared with the response code by plain equality, so a redirect code such as 302 only
     * counts when configured exactly.
     */
    @IntegerProperty(
            description = "The expected HTTP response code that signals a successful password change. " +
                    "<p>The response status code is always being checked on password changes. " +
                    "A password change is successful if the response status code equals the expected status code. " +
                    "Additionally a pattern can be searched in the response body using the \"expected response body pattern\"" +
                    " configuration property.</p>",
            exampleValues = {200, 302},
            optional = true,
            defaultValue = 200,
            minValue = 1
    )
    private int expectedResponseStatusCode;

    /**
     * Searched with find(), so a match anywhere in the body is enough; it is not required to match
     * the whole body.
     */
    @RegexProperty(
            description = "A pattern that is searched in the response to the password change request. " +
                    "If this property is set the pattern will be searched in the response body in addition to the " +
                    "response status code check.",
            optional = true
    )
    private Pattern expectedResponseBodyPattern;

    /**
     * Passed unchanged to the HTTP client builder in afterActivation, together with the trust
     * store settings.
     */
    @BooleanProperty(
            description = "<p>Only allow connections to servers whose certificate is trusted.\n" +
                    "See documentation of property \"Trust Store Path\" for more information about what certificates are trusted.</p>\n" +
                    "<p><b>Security warning:</b> Trusting all certificates allows connections to adversarial hosts.\n" +
                    "Only disable this property for testing and integration setups.</p>",
            optional = true,
            defaultValue = "true"
    )
    private boolean allowOnlyTrustedCerts;

    /**
     * Passed unchanged to the HTTP client builder in afterActivation.
     */
    @BooleanProperty(
            description = "<p>Enables hostname verification, i.e. the actual hostname must be the same as in the server certificate.</p>\n" +
                    "<p><b>Security warning:</b> Not verifying the hostname may allow connections to adversarial hosts,\n" +
                    "e.g. if they employ DNS spoofing. Only disable this property for testing and integration setups.</p>",
            optional = true,
            defaultValue = "true"
    )
    private boolean verifyServerHostname;

    /**
     * Handed to the client builder together with trustStoreType and trustStorePassword.
     */
    @FileProperty(
            description = "Keystore file name containing trusted certificate issuers (and trusted certificates).\n" +
                    "<p>If this property is <em>not defined</em> the following certificate issuers are trusted:\n" +
                    "<ul>\n" +
                    " <li>The list of issuers known to the Java VM if the system property \"javax.net.ssl.trustStore\" is not defined.</li>\n" +
                    " <li>The list of issuers in a keystore referenced by system property \"javax.net.ssl.trustStore\" if defined in instance.properties using iam.java.opts</li>\n" +
                    "</ul></p>\n" +
                    "<p>If this property <em>is defined</em> then the following certificate issuers are trusted:\n" +
                    "<ul>\n" +
                    " <li>The list of issuers in the referenced truststore file and no others.</li>\n" +
                    "</ul></p>" +
                    "<p>This property is only relevant if the property \"Allow Only Trusted Certs\" is enabled.</p>",
            optional = true,
            exampleValues = {"truststore.jks", "/etc/airlock/truststore.jks"},
            assureExistence = true,
            assureReadable = true,
            isFile = true
    )
    private File trustStorePath;

    @StringProperty(
            description = "Identifies the type of the keystore.",
            optional = true,
            defaultValue = "JKS",
            allowedValues = {"JKS", "PKCS12"}
    )
    private String trustStoreType;

    @StringProperty(
            description = "The password used to verify the authenticity of the trust store." +
                    "<p>" +
                    "\tDepending on the keystore type, leaving this property empty (or undefined) has a different effect:" +
                    "\t<ul>" +
                    "\t\t<li>JKS: the keystore can be opened and used but the integrity of the keystore is not checked.</li>" +
                    "\t\t<li>PKCS12: an error occurs.</li>" +
                    "\t</ul>" +
                    "</p>",
            optional = true,
            isSensitive = true
    )
    private String trustStorePassword;

    /**
     * Converted with Duration.ofSeconds and used both for the HTTP client and by the TCP testlet.
     */
    @IntegerProperty(
            displayName = "Connect/Read Timeout [s]",
            description = "The connection and read timeout in seconds. A timeout value of zero is interpreted as 60 seconds.",
            optional = true,
            exampleValues = {5, 10, 0},
            minValue = 0,
            defaultValue = 10
    )
    private int connectTimeout;

    /**
     * Forwarded to the client builder; this class does not add the header itself.
     */
    @StringProperty(
            description =
                    "<p>When configured, all requests sent contain a header with the correlation ID with the configured name.\n" +
                    "If no value or an empty value is specified, the correlation ID header is not sent.</p>\n" +
                    "<p>If the correlation ID is not defined, the correlation ID header is not included in sent requests.</p>\n",
            optional = true,
            suggestedValues = "X-Correlation-ID",
            validationRegex = "[a-zA-Z0-9_-]+",
            displayName = "Correlation ID Header Name")
    private String correlationIdHeaderName;

    /**
     * Proxy host, port, user and password are forwarded unchanged to the client builder.
     */
    @StringProperty(
            description = "The hostname of the HTTP proxy server (if any).",
            optional = true,
            exampleValues = "proxy.company.com")
    private String proxyHost;

    @IntegerProperty(
            description = "The port of the HTTP proxy server (if any).",
            optional = true,
            exampleValues = 8080,
            minValue = MIN_PROXY_PORT,
            maxValue = MAX_PROXY_PORT
    )
    private Integer proxyPort;

    @StringProperty(
            description = "Username for the HTTP proxy if proxy authentication is used.",
            optional = true)
    private String proxyLoginUser;

    @StringProperty(
            description = "Password for the HTTP proxy if proxy authentication is used.",
            optional = true,
            isSensitive = true)
    private String proxyLoginPassword;

    /**
     * Null until afterActivation succeeds; changePassword then fails with a NullPointerException
     * whose message names AfterConfigActivation.
     */
    private HttpClient httpClient;
    /**
     * Only used to mask password values in the debug log of the request body. When it is null, the
     * body is not logged at all.
     */
    private Pattern passwordPattern;
    /**
     * Never left null once setPasswordPolicy or changePassword has run, since both substitute
     * NULL_PASSWORD_POLICY.
     */
    private PasswordPolicy passwordPolicy;

	/**
	 * Only assigns fields; it neither builds the HTTP client nor compiles the masking pattern, so
	 * afterActivation must still be called before changePassword.
	 */
	@SuppressWarnings("java:S107") // allow more than 7 parameters
	@Builder
    public HttpPasswordService(String passwordChangeUrl, String httpParamUsername, UserPersister userPersister,
            List<HttpParameter> userDataParams, List<HttpParameter> staticParams, String httpParamOldPassword,
            String httpParamNewPassword, int expectedResponseStatusCode, Pattern expectedResponseBodyPattern,
            boolean allowOnlyTrustedCerts, boolean verifyServerHostname, String correlationIdHeaderName,
            File trustStorePath, String trustStoreType, String trustStorePassword, int connectTimeout, String proxyHost,
            Integer proxyPort, String proxyLoginUser, String proxyLoginPassword) {
        this.passwordChangeUrl = passwordChangeUrl;
        this.httpParamUsername = httpParamUsername;

        this.userPersister = userPersister;
        this.userDataParams = userDataParams;
        this.staticParams = staticParams;
        this.httpParamOldPassword = httpParamOldPassword;
        this.httpParamNewPassword = httpParamNewPassword;
        this.expectedResponseStatusCode = expectedResponseStatusCode;
        this.expectedResponseBodyPattern = expectedResponseBodyPattern;
        this.allowOnlyTrustedCerts = allowOnlyTrustedCerts;
        this.verifyServerHostname = verifyServerHostname;
        this.correlationIdHeaderName = correlationIdHeaderName;

        // used when allowOnlyTrustedCerts is true
        this.trustStorePath = trustStorePath;
        this.trustStoreType = trustStoreType;
        this.trustStorePassword = trustStorePassword;

        this.connectTimeout = connectTimeout;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyLoginUser = proxyLoginUser;
        this.proxyLoginPassword = proxyLoginPassword;
    }

    /**
     * Always throws; this service supports only password changes.
     */
    @Override
    public PasswordCheckResult checkPassword(String userId, String password) throws PasswordServiceException {
        throw new PasswordServiceException("Not implemented.");
    }

    /**
     * Returns a result whose succeeded flag is set only when the response matches the
     * expectations. A rejected policy check, an unexpected status code or a non-matching body all
     * return normally without that flag. Transport and parse failures are thrown as
     * PasswordServiceException.
     */
    @Override
    public PasswordChangeResult changePassword(String userId, String oldPassword, String newPassword,
            PasswordChangeContext context) throws PasswordServiceException {

        // Covers the case where setPasswordPolicy was never called, so the policy calls below
        // never meet a null policy.
        passwordPolicy = Objects.requireNonNullElse(passwordPolicy, NullPasswordPolicy.NULL_PASSWORD_POLICY);

        // The existing-password-wrong flag is always false here, because this service cannot tell
        // a wrong old password from any other failed change.
        PasswordChangeResult res = new PasswordChangeResult().setExistingPasswordWrong(false);

        PasswordPolicyCheckResult policyCheckResult;

        // Only VOLUNTARY and ENFORCED are handled; any other value throws. A null context fails on
        // the equals call with a NullPointerException.
        if (context.equals(PasswordChangeContext.VOLUNTARY)) {
            // The policy sees a user bean built from the userId alone, so policies that need other
            // user attributes get nulls.
            policyCheckResult = passwordPolicy.validatePasswordOnVoluntaryChange(newPassword, oldPassword, null, new AuthUserBeanImpl(userId, null, null));
        } else if (context.equals(PasswordChangeContext.ENFORCED)) {
            policyCheckResult = passwordPolicy.validatePasswordOnMandatoryChange(newPassword, oldPassword, null, new AuthUserBeanImpl(userId, null, null));
        } else {
            throw new PasswordServiceException("The provided PasswordChangeContext is not supported: " + context.name());
        }

        // if the policy-check was not valid exit, no need to make a password-change call:
        if (!policyCheckResult.isValid()) {
            res.addPolicyResult(policyCheckResult);
            return res;
        }

        try {
            HttpPost post = new HttpPost(passwordChangeUrl);

            List<NameValuePair> params = new ArrayList<>();
            // Parameters keep insertion order. A static or user data parameter with the same name
            // as one of these three fields is sent as a second value, not as a replacement.
            params.add(new BasicNameValuePair(httpParamUsername, userId));
            params.add(new BasicNameValuePair(httpParamOldPassword, oldPassword));
            params.add(new BasicNameValuePair(httpParamNewPassword, newPassword));
            if (userDataParams != null && !userDataParams.isEmpty() && userPersister != null) {
                try {
                    // The user is looked up by the same userId that is sent as the username
                    // parameter.
                    PersistentUser userData = userPersister.getPersistentUserByName(userId);
                    for (HttpParameter httpParam : userDataParams) {
                        // For example, an entry with name "mail" and value "email" sends mail=
                        // followed by the user's "email" context value, or mail= with nothing
                        // after it if that key has no entry.
                        params.add(new BasicNameValuePair(httpParam.getName(), Objects.toString(
                                userData.getContextData().get(httpParam.getValue()), "")));
                    }
                } catch (PersisterException e) {
                    // This exception is not one of the types caught at the end of the method, so
                    // it reaches the caller unchanged.
                    throw new PasswordServiceException("could not load user data.", e);
                }
            }
            for (HttpParameter httpParam : Objects.requireNonNullElse(staticParams, List.<HttpParameter>of())) {
                params.add(new BasicNameValuePair(httpParam.getName(), httpParam.getValue()));
            }

            // Names and values are UTF-8 form-encoded, which is why afterActivation URL-encodes
            // the field names before building passwordPattern.
            post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

            // A new cookie store for each call keeps cookies set during one user's change out of
            // the next request.
            CookieStore cookieStore = new BasicCookieStore();
            HttpClientContext localContext = HttpClientContext.create();
            localContext.setCookieStore(cookieStore);

            if (LOG.isDebugEnabled() && passwordPattern != null) {
                // Group 1 keeps the field name and "=" while the value is replaced. For example,
                // "uid=bob&oldpassword=abc&password=xyz" becomes
                // "uid=bob&oldpassword=[secret]&password=[secret]". Any field whose name contains
                // "password" or "Password" is masked as well.
                String logBody =  passwordPattern.matcher(EntityUtils.toString(post.getEntity())).replaceAll("$1[secret]");
                LOG.debug("changePassword() - sending POST request to: " + post.getUri() + ", body: " + logBody);
            }

            // The response handler runs inside execute and reduces the response to a status and
            // body, so nothing from the HTTP response is used after this call.
            ResponseInfo info = Objects.requireNonNull(httpClient, "AfterConfigActivation has not been called")
                    .execute(post, localContext, HttpPasswordService::extractResponseInfo);

            // Any other status leaves the result unsucceeded, whatever the body says.
            if (info.status() == expectedResponseStatusCode) {
                // If expectedResponseBodyPattern is set we also check if it matches the response body.
                // The password will only be considered as successfully changed if both the expected status code and
                // the expected body pattern matched the response.
                if (expectedResponseBodyPattern != null) {
                    if (expectedResponseBodyPattern.matcher(info.body()).find()) {
                        res.setPasswordChangeSucceeded();
                    }
                } else {
                    res.setPasswordChangeSucceeded();
                }
            }

            return res;
        } catch (IOException | ParseException | URISyntaxException e) {
            throw new PasswordServiceException("HTTP Post request to \"" + passwordChangeUrl + "\" failed: " +
                    e.getMessage(), e);
        }
    }

    /**
     * A body that cannot be read is returned as an empty string rather than as an error. A
     * configured body pattern then matches only if it can match an empty string, while the status
     * code is still reported.
     */
    private static ResponseInfo extractResponseInfo(ClassicHttpResponse response) {
        int status = response.getCode();
        LOG.debug("changePassword() - POST result: " + status);
        try {
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Consuming after reading makes sure the entity stream is fully drained before the
            // handler returns.
            EntityUtils.consume(response.getEntity());
            return new ResponseInfo(status, body);
        } catch (IOException | ParseException e) {
            return new ResponseInfo(status,"");
        }
    }

    /**
     * Always throws; resets are not supported by this service.
     */
    @Override
    public PasswordResetResult resetPassword(String userId, String newPassword, PasswordResetContext context)
            throws PasswordServiceException {
        throw new PasswordServiceException("Not implemented.");
    }

    @Override
    public void setPasswordPolicy(PasswordPolicy policy) {
        // A null policy is replaced by NULL_PASSWORD_POLICY, so clearing the policy disables
        // policy checks instead of leaving a null field.
        this.passwordPolicy = Objects.requireNonNullElse(policy, NullPasswordPolicy.NULL_PASSWORD_POLICY);
    }

    /**
     * Runs on the configuration before activation. It reads properties by name and rejects
     * configured user data parameters without a user persister. changePassword would otherwise
     * skip those parameters silently, because it requires userPersister to be non-null.
     */
    @ConfigurationValidator
    public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
                                             ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {
        List<PluginConfiguration> userDataParamsCfg =
                config.getPluginListPropertyConfigurationValue("userDataParams", env, context);
        if (userDataParamsCfg != null &&
                !userDataParamsCfg.isEmpty() &&
                config.getPluginPropertyConfigurationValue("userPersister", env, context) == null) {

            throw new PropertyConstraintViolationException("userPersister", config, env, context,
                    "No plugin specified " +
                            " although user data parameters are configured using \"userDataParams\".");
        }
    }

    @AfterConfigActivation
    void afterActivation() throws InitializeException {
        // Cleared first so that, if compilation fails, no pattern from an earlier activation stays
        // in use. Debug logging of the body is then just skipped.
        passwordPattern = null;
        try {
            // The two configured names are URL-encoded, to match their form in the encoded body,
            // and quoted so they are treated as literal text. The third alternative catches any
            // other field whose name contains "password".
            passwordPattern = Pattern.compile("((?:" +
                    Pattern.quote(UrlUtils.urlEncodeFormPost(httpParamOldPassword)) + "|" +
                    Pattern.quote(UrlUtils.urlEncodeFormPost(httpParamNewPassword)) +
                    "|[^&]*[Pp]assword[^=]*)=)[^&]*");
        } catch (PatternSyntaxException e) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Invalid pattern: " + e.getMessage());
        }

        try {
            // Built once per activation and reused for every changePassword call. A security or
            // I/O failure, for example while loading the trust store, aborts activation with
            // InitializeException.
            httpClient = new HttpClientBuilder().setProxyHost(proxyHost).setProxyPort(proxyPort)
                    .setProxyUser(proxyLoginUser).setProxyPassword(proxyLoginPassword)
                    .setTrustStore(trustStorePath).setTrustStoreType(trustStoreType).setTrustStorePassword(trustStorePassword)
                    .setAllowOnlyTrustedCerts(allowOnlyTrustedCerts).setVerifyHostnames(verifyServerHostname)
                    .setCorrelationIdHeaderName(correlationIdHeaderName)
                    .setConnectTimeout(Duration.ofSeconds(connectTimeout))
                    .build();
        } catch (GeneralSecurityException | IOException e) {
            throw new InitializeException("error initializing plugin", e);
        }
    }

    /**
     * Tests TCP reachability of the configured password change URL, using the effective URL and
     * timeout values rather than the injected fields.
     */
    public static class HttpPasswordServiceTcpTestlet extends ConnectionTestlet {

        @Override
        public Testlet.TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
                throws PropertyConfigurationException {
            var accessCookieSourceUrlValue = StringPropertyValueReader.effectiveStringConfigValue(
                    config, "passwordChangeUrl", env, context);
            var connectionTimeoutValue = IntegerPropertyValueReader.effectiveIntegerConfigValue(
                    config, "connectTimeout", env, context);
            // The timeout is read in seconds, as in the service, and converted the same way.
            return checkTcp(accessCookieSourceUrlValue, Duration.ofSeconds(connectionTimeoutValue));
        }

        @Override
        public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env,
                                                       ConfigurationContext context) {
            // The test is offered only once a URL is configured; otherwise the message below is
            // shown.
            return isURLPropertyConfigured(config, env, context, "passwordChangeUrl");
        }

        @Override
        public String getRequiredPropertiesMissingMessage() {
            return "Please configure the property: " + PropertyDisplayNameReader.propertyDisplayName("passwordChangeUrl");
        }
    }

    /**
     * Inherits the required-property check and the missing-property message, and replaces only the
     * test itself with an SSL handshake against the same URL.
     */
    public static class HttpPasswordServiceSSLTestlet extends HttpPasswordServiceTcpTestlet {
        @Override
        public Testlet.TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
                throws PropertyConfigurationException {
            var passwordChangeUrlValue = StringPropertyValueReader.effectiveStringConfigValue(config, "passwordChangeUrl",
                    env, context);
            return checkSSL(config, env, context, passwordChangeUrlValue);
        }
    }

    /**
     * Carries the status and body out of the response handler so that changePassword can check
     * them after execute returns.
     */
    private record ResponseInfo(int status, String body) {}

}
