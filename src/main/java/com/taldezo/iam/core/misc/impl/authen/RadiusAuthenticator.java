/*
 * Checks user credentials against one or more RADIUS servers and turns the server's Accept, Reject
 * or Challenge reply into an authentication result for a configurable authentication plugin.
 * authenticate takes the username and secret from the credential and stores the original username
 * and the RADIUS State in a per-login RadiusAuthenticatorSession. It then applies the username
 * transformers, sends the request through RadiusUtilities and maps the reply through ordered
 * accept, reject and challenge rules before adding method and factor metadata. The session
 * survives mapification by Base64-encoding the State and parking the live RADIUS client in the
 * HTTP session under a generated attribute name. getNextResultFromSimulation returns the same
 * kinds of failure results without contacting a server, the testlet sends a test request to each
 * configured server and reports in HTML, and the builder assembles instances with an unmodifiable
 * server list.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.common.api.application.dependency.injection.LegacyPluginInjectorFactory;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.AlwaysSelectableAuthenticator;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.FirstAuthenticationStep;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.ChallengeResponseCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.PasswordCredential;
import com.taldezo.iam.core.misc.authen.credential.TokenCredential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.credential.UserPasswordTokenCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.impl.authen.radius.AccessAcceptRule;
import com.taldezo.iam.core.misc.impl.authen.radius.AccessChallengeRule;
import com.taldezo.iam.core.misc.impl.authen.radius.AccessRejectRule;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.core.misc.util.radius.MedusaRadiusClientFactory;
import com.taldezo.iam.core.misc.util.radius.MedusaRadiusClientSession;
import com.taldezo.iam.core.misc.util.radius.RadiusConnectionSettings;
import com.taldezo.iam.core.misc.util.radius.RadiusUtilities;
import com.taldezo.iam.core.misc.util.radius.wrapper.context.IamRadiusContext;
import com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius.MessageAuthenticatorMissingException;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessAccept;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessChallenge;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessReject;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAccessRequest;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusClient;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusException;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusResponse;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.config.TestletInput;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * Authenticator that validates the credential against a RADIUS server.
 */
@Plugin(description = "<p>Authenticator that calls a RADIUS server to check credentials.</p>" +
        "<p><i>Note</i>: If used as second step in a two-step authentication process, this plugin must ask for a token in " +
        "the first step (before calling the RADIUS server). Please check the property \"" +
        RadiusAuthenticator.IF_CREDENTIAL_IS_MISSING_DISPLAY_NAME + "\" to enable this.</p>" +
        "<p><i>Stealth Mode Support</i>: For unknown users this plugin will always ask for a token (OTP) and never use a different " +
        "challenge type. Example: The RADIUS server always responds with a matrix challenge. Therefore the expected response would be a matrix " + 
        "challenge and the attacker - knowing the setup - knows that a user id does not exist, if asked for an OTP token.</p>", displayName = "RADIUS Authenticator")
@Groups(groupSequence = {
        "Basic Settings",
        RadiusAuthenticator.RESPONSE_MAPPING_RULES,
        "Advanced Settings"
},
        openGroups = {
                "Basic Settings",
                RadiusAuthenticator.RESPONSE_MAPPING_RULES
        }
)
public final class RadiusAuthenticator implements
        Authenticator,
        MedusaRadiusClientFactory,
        FirstAuthenticationStep,
        StealthSecondAuthenticationStep,
        AlwaysSelectableAuthenticator {

    // Group identifier shared by the @Groups annotation on the class and by the @GroupProperty
    // annotations of the three rule lists and the reported method, so they all land in one group.
    public static final String RESPONSE_MAPPING_RULES = "Response Mapping Rules";

    // Shared static logger; authenticate and preprocessConfiguration use it, and it is also handed
    // to RadiusUtilities so that server communication is logged under this class.
    private static final ELogger LOG = ELoggerFactory.getLogger(RadiusAuthenticator.class);

    // Ordered list of servers; preprocessConfiguration probes each entry once, and authenticate
    // passes the whole list to RadiusUtilities on every request. The configuration demands at
    // least one element.
    @PluginListProperty(description = "The RADIUS server(s) to talk to." +
            "<br/> If more than one is provided, the list is used for failover.",
            optional = false, minElements = 1)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @TestletProperty(buttonToolTip = "Test connection to Radius server", testletClass = RadiusAuthenticationTestlet.class)
    private List<RadiusConnectionSettings> radiusServers;

    // Chooses the reaction when the credential carries no secret: reject, ask for a token on the
    // first call, or send a fixed placeholder. Both authenticate and getNextResultFromSimulation
    // branch on it.
    @EnumProperty(description = "Determines how the authenticator handles missing credentials." +
            "<ul>" +
            "<li><b>Access-Reject</b>: Rejects all requests with missing credential information.</li>" +
            "<li><b>Ask for token in first step</b>: If the first credential does not encompass a token, the plugin prompts " +
            "the user to enter a token before calling the RADIUS server. This is useful if this authenticator is used as " +
            "second factor in an authentication process.</li>" +
            "<li><b>Send fixed password to RADIUS server</b>: Sends the username and a fixed password to the RADIUS server. " +
            "In such a case, the server is expected to respond with an Access-Challenge. This setting is useful if the " +
            "Radius Authenticator is used as second step of a Main Authenticator.</li>" +
            "</ul>",
            displayName = IF_CREDENTIAL_IS_MISSING_DISPLAY_NAME,
            defaultValue = "ACCESS_REJECT", optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private CredentialMissing ifCredentialIsMissing;
    // Kept as a constant so that the plugin description text and the property's displayName show
    // exactly the same label.
    static final String IF_CREDENTIAL_IS_MISSING_DISPLAY_NAME = "If Credential Is Missing";

    // Optional NAS-Identifier; it is wrapped in Optional.ofNullable before being passed to
    // prepareRequest, so a null value means no identifier is handed over.
    @StringProperty(description = "The NAS-Identifier to set in all requests.",
            optional = true, minLength = 3,
            displayName = "NAS Identifier")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String nasIdentifier;

    // Role names added unchanged to every Authentee this class builds, whether the result is an
    // accept, a reject or a challenge; an entry such as "role2:600" is passed on as the whole
    // string.
    @StringListProperty(description = "The set of roles granted to a user successfully authenticated using this authenticator. ",
            optional = true, exampleElements = {"role1", "role2:600"})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<String> staticRoles;

    // Evaluated in list order by makeAuthResponseFromAccessReject; the first rule that returns a
    // non-null result decides, and later rules are not run.
    @PluginListProperty(description = "<p>Defines a list of rules (processed in order of definition) that define how to map " +
            "RADIUS access reject response's reply messages to authentication results.</p>" +
            "If no rules are defined or no rule matches, an unspecified authentication failure is used for access reject responses.",
            optional = true
    )
    @GroupProperty(groupIdentifier = RESPONSE_MAPPING_RULES)
    private List<AccessRejectRule> accessRejectRules;

    // Evaluated in list order by makeAuthResponseFromAccessChallenge; the first non-null result
    // wins, and with no match the code returns NEXT_TOKEN_REQUIRED.
    @PluginListProperty(
            description = "<p>Defines a list of rules (processed in order of definition) that define how to map " +
                    "RADIUS access challenge response's reply messages to authentication results.</p>" +
                    "If no rules are defined or no rule matches, an unspecified authentication failure is used for access challenge responses.",
            optional = true
    )
    @GroupProperty(groupIdentifier = RESPONSE_MAPPING_RULES)
    private List<AccessChallengeRule> accessChallengeRules;

    // Unlike the other rule lists, every rule runs in sequence, each receiving the successful
    // result of the previous one, until a rule returns an unsuccessful result.
    @PluginListProperty(
            description = "<p>Configures rules that influence the authenticationr result in case of successful authentication (\"AccessAccept\").<br/>" +
                    "This can be used for example to extract roles from the response.</p>" +
                    "<p><b>Note:</b> In contrast to the access challenge and access reject rules, <b>all</b> rules in the list are processed as long as the authentication result is successful.",
            optional = true
    )
    @GroupProperty(groupIdentifier = RESPONSE_MAPPING_RULES)
    private List<AccessAcceptRule> accessAcceptRules;

    // Drives both the context data added by addAuthResultMetaData and the factor chosen by
    // findFactorDetailForRadius; the default RADIUS falls through to the OTP_RADIUS factor detail.
    @EnumProperty(description = "Defines how the RADIUS authentication process is reported in the log (used for auditing, information and statistics): " +
            "It can be desirable to report the actual authentication process type used on the RADIUS server side." +
            "<br/>If not defined, \"RADIUS\" will be used as Authentication Method.",
            defaultValue = "RADIUS",
            optional = true)
    @GroupProperty(groupIdentifier = RESPONSE_MAPPING_RULES)
    private KnownAuthenticationMethods reportedAuthMethod;

    // When true, authenticate logs request and response attributes at info level after every
    // server round trip, including the original and the transformed username.
    @BooleanProperty(
            description = "If enabled, the RADIUS attributes sent to the server and received from the server are logged at info level." +
                    "<br/>This is useful during integration and for debugging but it is generally not suitable for productive sytems.",
            defaultValue = "false",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean logRadiusAttributes;

    // Only consulted for UserPasswordTokenCredential; with password "pass" and token "1234",
    // CONCATENATE yields "pass1234", TOKEN_ONLY "1234" and PASSWORD_ONLY "pass".
    @EnumProperty(description = "Airlock IAM supports login pages with username, password, and token input values. In this case all " +
            "three values are available in this Radius authenticator. With this property, we can specify which information to use " +
            "as secret attribute in the Radius protocol" +
            "<br/><br/>" +
            "<b>Example:</b>" +
            "<br/>password = pass" +
            "<br/>token = 1234" +
            "<br/><br/>" +
            "<b>Result:</b>" +
            "<br/>PASSWORD_ONLY = pass" +
            "<br/>TOKEN_ONLY = 1234" +
            "<br/>CONCATENATE = pass1234" +
            "<br/>",
            defaultValue = "TOKEN_ONLY", optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private PasswordAndTokenUsage passwordAndTokenUsage;

    // Handed to a fresh UsernameTransformationManager on each authenticate call to map the login
    // name to the name sent to the server.
    @PluginListProperty(displayName = "Username Transformation",
            description = "Transforms the login user name to the user name that is sent to the RADIUS server.",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<UsernameTransformer> usernameTransformers;

    // Charset name used by encode for request attributes and by the testlet; validateConfiguration
    // checks it through CharsetValidator.
    @StringProperty(description = "The encoding for the RADIUS attributes in an authentication request. The encoding should be the same as used on the RADIUS server.",
            optional = true, defaultValue = "UTF-8",
            suggestedValues = {"UTF-8", "ISO-8859-1", "ISO-8859-15"})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String encoding;

    // Matches the name of the encoding field, because the validator and the testlet look the
    // property up by this string rather than through the field.
    private static final String ENCODING_FIELD = "encoding";

    // Runs once the configuration is active; it creates and immediately closes one client per
    // configured server so that client construction problems appear at activation instead of at
    // the first login.
    @AfterConfigActivation
    void preprocessConfiguration() {
        // The RADIUS context is initialized before the loop because the clients created below are
        // built through IamRadiusContext.
        IamRadiusContext.initializeRadiusContext();

        // simply try whether we can create a client ... if there is a problem, it should surface already now:
        for (RadiusConnectionSettings serverInfo : radiusServers) {
            try {
                // The client exists only to be closed again; the null check guards the close call
                // in case the factory returns nothing.
                IamRadiusClient ignored = makeMedusaRadiusClient(serverInfo);
                if (ignored != null) {
                    ignored.close();
                }
            } catch (IOException e) {
                // An IOException is only logged, so one faulty server entry neither stops
                // activation nor skips the probing of the remaining servers.
                LOG.warn(LogTypes.CONFIGURATION_ERROR, "Could not create radius client: " + e.getMessage(), e);
            }
        }
    }

    // Static validation hook for the configuration; it only checks that the encoding property
    // names a usable charset, using the ENCODING_FIELD property name.
    @ConfigurationValidator
    public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
                                             ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        CharsetValidator.validateCharsetProperty(ENCODING_FIELD, config, env, context);
    }

    // One authentication round trip: first call or follow-up is detected from the session, the
    // username and secret are resolved, missing-credential handling may return early, and
    // otherwise one request goes to the server list. Every return passes through
    // addAuthResultMetaData.
    @Override
    public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials) throws AuthenticatorException {
        RadiusAuthenticatorSession sess = castSession(session);
        // Must be computed before determineOriginalUsername, which stores the username in the
        // session; afterwards isUserPresent would report true even on the first call.
        boolean isFirstCall = !sess.isUserPresent();

        if (credentials == null) {
            throw new AuthenticatorException("Credentials null");
        }

        // On the first call this stores the name from the credential in the session; on later
        // calls the stored name wins, so a follow-up credential such as a bare token need not
        // repeat the username.
        String originalUsername = determineOriginalUsername(credentials, sess);

        // Runs before the token check, so an unsupported credential type throws here even when the
        // configuration would only ask for a token.
        String secretCredential = determineSecretCredential(credentials);

        // Only on the first call, with ASK_FOR_TOKEN_IN_FIRST_STEP and a credential that is not a
        // TokenCredential, is the server skipped and a token requested; a later call with a token
        // then proceeds normally.
        boolean tokenRequired = (isFirstCall && ifCredentialIsMissing == CredentialMissing.ASK_FOR_TOKEN_IN_FIRST_STEP
                && !isTokenCredential(credentials));
        // we're missing the token in the first call, i.e. just use the plugin as first step:
        if (tokenRequired) {
            return addAuthResultMetaData(AuthenticationFailedToken.TOKEN_REQUIRED.createResult());
        }

        // StringUtils.isEmpty treats both null and "" as missing; a plain UserCredential always
        // lands here because determineSecretCredential returns "" for it.
        if (StringUtils.isEmpty(secretCredential)) {
            if (ifCredentialIsMissing == CredentialMissing.ACCESS_REJECT) {
                // The failure is given factor info explicitly with success false, before the
                // metadata step, so the reported factor matches reportedAuthMethod.
                AuthenticationFailedPassword result = AuthenticationFailedPassword.PASSWORD_REQUIRED
                        .createResult().withAuthenticationFactorInfo(findFactorDetailForRadius(reportedAuthMethod, false));
                return addAuthResultMetaData(result);
            } else if (ifCredentialIsMissing == CredentialMissing.SEND_FIXED_PASSWORD){
                secretCredential = "no_secret_in_request_to_Airlock_IAM"; // fixed placeholder sent instead of the missing secret
            } else if (ifCredentialIsMissing == CredentialMissing.ASK_FOR_TOKEN_IN_FIRST_STEP) {
                // should not happen
                throw new AuthenticatorException("second authentication step with missing credential but 'ask for token in first step' is active.");
            }
        }

        // Transformation happens after the missing-credential checks, so requests that are
        // rejected or asked for a token never reach the transformers.
        String transformedUsername = transformUsername(originalUsername);

        // The session's State from a previous Access-Challenge is sent back, and it is empty on
        // the first call; attribute strings are turned into bytes by encode using the configured
        // charset.
        IamRadiusAccessRequest request = IamRadiusContext.prepareRequest(transformedUsername, secretCredential, sess.getState(), Optional.ofNullable(nasIdentifier), this::encode);
        // The whole server list, the session and this object as client factory are handed over;
        // which server answers is decided inside RadiusUtilities.
        IamRadiusResponse response = RadiusUtilities.radiusAuthenticate(radiusServers, request, sess, this, LOG);

        // Logging happens after the exchange so that both request and response attributes are
        // available.
        if(logRadiusAttributes) {
            LOG.info(LogTypes.SERVER_INFO_SYS, RadiusUtilities.createLogInfoForRequestAndResponseAttributes(originalUsername, transformedUsername, request, response));
        }

        // convertResponse also writes the reply's State into the session before the result is
        // decorated with metadata.
        return addAuthResultMetaData(convertResponse(sess, response));
    }

    // Context value that addAuthResultMetaData stores under authPluginClassName in every result.
    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        return LegacyAuthPluginContextValue.RADIUS_AUTHENTICATOR;
    }

    // Resolves the charset on every call; an unknown or unsupported name makes Charset.forName
    // throw an unchecked exception at request time.
    private byte[] encode(String toEncode) {
        Charset charset = Charset.forName(encoding);
        return toEncode.getBytes(charset);
    }

    // Turns a null session or one of another type into an AuthenticatorException, so callers can
    // rely on getting a RadiusAuthenticatorSession as created by getAuthenticationSession.
    private RadiusAuthenticatorSession castSession(AuthenticationSession session) throws AuthenticatorException {
        if (session == null) {
            throw new AuthenticatorException("Authentication session null");
        }
        // The error message names both the expected and the actual class to make a mismatched
        // session easy to diagnose.
        if (!(session instanceof RadiusAuthenticatorSession)) {
            throw new AuthenticatorException("Authentication session has wrong type. Expected type: "
                    + RadiusAuthenticatorSession.class.getName() + "; got session of type "
                    + session.getClass().getName());
        }

        return (RadiusAuthenticatorSession) session;
    }

    // Only the TokenCredential type counts; a UserPasswordTokenCredential counts only if it is
    // also a TokenCredential, which is decided outside this class.
    private boolean isTokenCredential(Credential credentials) {
        return credentials instanceof TokenCredential;
    }

    // Maps the reply type string to a result: accept and reject results get factor info whose
    // success flag follows the result, challenge results keep what the rule set, and any other
    // type becomes an unspecified failure.
    private AuthenticationResult convertResponse(RadiusAuthenticatorSession sess, IamRadiusResponse response) {
        // The State is stored even for a final reply, replacing the earlier value; an
        // Access-Challenge State is thereby sent back on the next request.
        sess.setState(response.stateAttribute());

        AuthenticationResult result;
        // The switch compares the exact type strings; a reply whose type string differs from these
        // three falls to the default branch.
        switch (response.responseTypeAsString()) {
            case "Access-Accept":
                // Accept rules can turn an Access-Accept into a failure, so the success flag for
                // the factor info is read from the rule outcome rather than assumed to be true.
                AuthenticationResult result1 = makeAuthResponseFromAccessAccept(sess, response.toAccessAccept());
                result = result1.withAuthenticationFactorInfo(findFactorDetailForRadius(reportedAuthMethod, result1.authenticationSucceeded()));
                break;
            case "Access-Reject":
                AuthenticationResult result2 = makeAuthResponseFromAccessReject(sess, response.toAccessReject());
                result = result2.withAuthenticationFactorInfo(findFactorDetailForRadius(reportedAuthMethod, result2.authenticationSucceeded()));
                break;
            case "Access-Challenge":
                AuthenticationResult result3 = makeAuthResponseFromAccessChallenge(sess, response.toAccessChallenge());
                // the result already contains the correct auth factor info:
                result = result3;
                break;
            // Unknown reply types never authenticate; the factor info is attached with success
            // false.
            default:
                result = AuthenticationFailed.UNSPECIFIED.createResult()
                        .withAuthenticationFactorInfo(findFactorDetailForRadius(reportedAuthMethod, false));
        }
        return result;
    }

    // Starts from a success that carries the session's original username and the static roles,
    // then lets each accept rule refine it. With rules A, B and C where B fails, A's output feeds
    // B, B's failure is returned and C is never run.
    private AuthenticationResult makeAuthResponseFromAccessAccept(RadiusAuthenticatorSession sess, IamAccessAccept accessAccept) {
        AuthenticationSuccessful authResult = createSuccessfulAuthResult(sess);

        // An empty rule list leaves the initial success untouched.
        for (AccessAcceptRule rule : accessAcceptRules) {
            AuthenticationResult res = rule.process(accessAccept, authResult);

            // asSuccessfulAuthResult narrows the rule's output so the next rule again receives an
            // AuthenticationSuccessful.
            if (res.authenticationSucceeded()) {
                // proceed with result of the rule:
                authResult = res.asSuccessfulAuthResult();
            }
            else {
                // the rule has ruled against success. Return the associated (unsuccessful) result.
                return res;
            }
        }

        // all rules have executed without deciding to fail:
        return authResult;
    }

    // Uses the original, untransformed username from the session, so the authenticated identity is
    // the login name and not the name sent to the server.
    private AuthenticationSuccessful createSuccessfulAuthResult(RadiusAuthenticatorSession sess) {
        Authentee authentee = makeAuthenteeWithStaticRoles(sess.getOriginalUsername());
        return new AuthenticationSuccessful(authentee);
    }

    // A new Authentee is built for each rule call; the first non-null candidate is returned as is,
    // and an empty list or no match gives UNSPECIFIED.
    private AuthenticationResult makeAuthResponseFromAccessReject(RadiusAuthenticatorSession sess, IamAccessReject accessReject) {
        for (AccessRejectRule rule : accessRejectRules) {
            AuthenticationResult candidate = rule.process(accessReject, makeAuthenteeWithStaticRoles(sess.getOriginalUsername()));
            if (candidate != null) {
                return candidate;
            }
        }

        // none of our rules matched, return default result:
        return AuthenticationFailed.UNSPECIFIED.createResult();
    }

    // Same first-match scheme as for rejects, but the fallback asks for the next token, which lets
    // a challenge without a matching rule continue the dialogue.
    private AuthenticationResult makeAuthResponseFromAccessChallenge(RadiusAuthenticatorSession sess, IamAccessChallenge accessChallenge) {
        for (AccessChallengeRule rule : accessChallengeRules) {
            AuthenticationResult candidate = rule.process(accessChallenge, makeAuthenteeWithStaticRoles(sess.getOriginalUsername()));
            if (candidate != null) {
                return candidate;
            }
        }

        // none of our rules matched, return default result:
        return AuthenticationFailedToken.NEXT_TOKEN_REQUIRED.createResult();
    }

    // Produces a fresh Authentee per call with every configured static role added in list order.
    private Authentee makeAuthenteeWithStaticRoles(String username) {
        Authentee res = new AuthenteeImpl(username);
        for (String role : staticRoles) {
            res.addGrantedRoleName(role);
        }
        return res;
    }

    /**
     * Extract the secret credential - password and/or token, depending on the {@link #passwordAndTokenUsage} configuration.
     * Package protection is for testing purposes only.
     *
     * @param creds The credentials that are offered to this authenticator
     * @return The credentials that are contained in the credential object.
     *
     * @throws AuthenticatorException if the credential type is not supported.
     */
    @VisibleForTesting
    String determineSecretCredential(Credential creds) throws AuthenticatorException {
        // UserPasswordTokenCredential is tested first, so such a credential is always resolved
        // through passwordAndTokenUsage even if it also matches a later type.
        if (creds instanceof UserPasswordTokenCredential uptc) {
            return passwordAndTokenUsage.getSecretCredential(uptc);
        } else if (creds instanceof ChallengeResponseCredential) {
            return ((ChallengeResponseCredential) creds).getResponse();
        } else if (creds instanceof TokenCredential) {
            return ((TokenCredential) creds).getToken();
        } else if (creds instanceof PasswordCredential) {
            return ((PasswordCredential) creds).getPassword();
        } else if (creds instanceof UserCredential) { // in this case the credential only contains the user name
            // An empty string is returned on purpose so that authenticate applies the configured
            // missing-credential handling.
            return "";
        } else {
            // Any credential type outside this chain is rejected with its class name in the
            // message.
            throw new AuthenticatorException("Could not extract secret credential (e.g. password, token or alike) from credential object of type \""
                    + creds.getClass().getName() + "\".");
        }
    }

    // Resolves the login name once per authentication session: the stored name is reused, and
    // otherwise the credential must be a UserCredential whose name is then stored.
    private String determineOriginalUsername(Credential credentials, RadiusAuthenticatorSession sess) throws AuthenticatorException {
        // isNotEmpty means an empty stored name counts as absent, so it is read again from the
        // credential.
        if (StringUtils.isNotEmpty(sess.getOriginalUsername())) {
            return sess.getOriginalUsername();
        }

        // not yet in session:
        if (!(credentials instanceof UserCredential)) {
            // The first call must carry a username because all later calls and the Authentee rely
            // on the stored name.
            throw new AuthenticatorException("The first credentials passed to this authenticator is expected to bear a username but got credential of type "
                    + credentials.getClass().getName());
        }

        String originalUsername = ((UserCredential) credentials).getUserName();
        // Storing the name here is what makes isUserPresent true for subsequent calls on this
        // session.
        sess.setOriginalUsername(originalUsername);
        return originalUsername;
    }

    // Applies the configured transformers through a new manager on each call and converts their
    // NotUniqueException and NotFoundException into AuthenticatorException with the original name
    // in the message.
    private String transformUsername(String originalUsername) throws AuthenticatorException {
        try {
            // A new manager per call keeps no state between authentications.
            String transformedUsername = new UsernameTransformationManager(usernameTransformers)
                    .transformProvidedUsername(originalUsername);
            LOG.debug("Transforming username " + originalUsername + " to " + transformedUsername + " for RADIUS authentication.");
            return transformedUsername;
        } catch (NotUniqueException e) {
            throw new AuthenticatorException("The user name " + originalUsername + " cannot be transformed (not unique)");
        } catch (NotFoundException e) {
            throw new AuthenticatorException("The user name " + originalUsername + " cannot be transformed (not found)");
        }
    }

    // Each authentication flow gets its own empty session; authenticate casts it back and fails on
    // any other session type.
    @Override
    public AuthenticationSession getAuthenticationSession() {
        return new RadiusAuthenticatorSession();
    }

    // Decorates a result in place and returns the same object, so it can wrap any return
    // expression; null passes through unchanged.
    private <T extends AuthenticationResult> T addAuthResultMetaData(T result) {
        if (result != null) {
            // Both entries come from configuration: the fixed plugin context value and the short
            // description of reportedAuthMethod.
            result.addValueToContextData("authPluginClassName", authPluginClassContextValue().contextValue());
            result.addValueToContextData("authMethodShortDesc", reportedAuthMethod.getShortDescription());
            // Results built in convertResponse or by rules may already carry factor info; this
            // call comes after that, before the method is set.
            result.initializeAuthenticationFactorInfoIfNotSet();
            result.setAuthenticationMethod(reportedAuthMethod);
        }
        return result;
    }

    // Maps the configured method to factor info: PASSWORD becomes the PASSWORD factor, SECURID,
    // HW_OTP and SW_OTP become their OTP details, and anything else, including the default RADIUS,
    // becomes OTP_RADIUS.
    @VisibleForTesting
    static AuthenticationFactorInfo findFactorDetailForRadius(KnownAuthenticationMethods method, boolean success) {
        // Enum constants are compared by identity, so a null method falls through to the
        // OTP_RADIUS default instead of throwing.
        if (KnownAuthenticationMethods.PASSWORD == method) {
            return AuthenticationFactorInfo.factorInfo(KnownAuthenticationFactor.PASSWORD, success);
        } else if (KnownAuthenticationMethods.SECURID == method) {
            return AuthenticationFactorInfo.factorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_SECURID, success);
        } else if (KnownAuthenticationMethods.HW_OTP == method) {
            return AuthenticationFactorInfo.factorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_HARDWARE, success);
        } else if (KnownAuthenticationMethods.SW_OTP == method) {
            return AuthenticationFactorInfo.factorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_SOFTWARE, success);
        }
        // Shared default for every method not listed above.
        return AuthenticationFactorInfo.factorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_RADIUS, success);
    }
    // Factory method used by RadiusUtilities and by preprocessConfiguration; every call creates a
    // new client through IamRadiusContext.
    @Override
    public IamRadiusClient makeMedusaRadiusClient(RadiusConnectionSettings connectionSettings) throws IOException {
        return IamRadiusContext.createRadiusClient(connectionSettings);
    }

    /* required for FirstAuthenticationStep: */

    @Override
    public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials,
                                              Optional<PersistentUser> userData) throws AuthenticatorException {
        // NOTE: Another AuthenticationFailedToken.TOKEN_REQUIRED may be returned depending on the configuration of this authenticator.

        return authenticate(session, credentials);
    }

    /* requirement for StealthSecondAuthenticationStep: */

    @Override
    public AuthenticationFailed getNextResultFromSimulation(AuthenticationSession session, Credential credentials,
                                                            Optional<PersistentUser> userData) throws AuthenticatorException {
        // Mirrors the early steps of authenticate so that the result shapes look the same, but it
        // never contacts a server and always returns a failure.
        RadiusAuthenticatorSession sess = castSession(session);
        boolean isFirstCall = !sess.isUserPresent();

        if (credentials == null) {
            throw new AuthenticatorException("Credentials null");
        }

        // Same first-call token check as in authenticate, so in this configuration both paths
        // first ask for a token.
        boolean tokenRequired = (isFirstCall && ifCredentialIsMissing == CredentialMissing.ASK_FOR_TOKEN_IN_FIRST_STEP
                && !isTokenCredential(credentials));
        // we're missing the token in the first call, i.e. just use the plugin as first step:
        if (tokenRequired) {
            return addAuthResultMetaData(AuthenticationFailedToken.TOKEN_REQUIRED.createResult());
        }

        // Unlike authenticate, the secret is extracted only after the token check, so a first call
        // with an unsupported credential type can still receive TOKEN_REQUIRED.
        String secretCredential = determineSecretCredential(credentials);
        if (StringUtils.isEmpty(secretCredential)) {
            if (ifCredentialIsMissing == CredentialMissing.ACCESS_REJECT) {
                // Matches the PASSWORD_REQUIRED answer that authenticate gives when the secret is
                // missing and ACCESS_REJECT is configured.
                return addAuthResultMetaData(AuthenticationFailedPassword.PASSWORD_REQUIRED.createResult());
            } else if (ifCredentialIsMissing == CredentialMissing.SEND_FIXED_PASSWORD){
                // With a fixed password the real server is expected to challenge, so the
                // simulation answers with NEXT_TOKEN_REQUIRED as an unmatched challenge would.
                return addAuthResultMetaData(AuthenticationFailedToken.NEXT_TOKEN_REQUIRED.createResult());
            }
        }

        // Every other case, including ASK_FOR_TOKEN_IN_FIRST_STEP with an empty secret on a later
        // call, ends as a wrong token.
        return addAuthResultMetaData(AuthenticationFailedToken.TOKEN_WRONG.createResult());
    }

    // Per-flow state between calls to authenticate: the original username, the RADIUS State bytes
    // and the client. mapify and demapify carry it across requests, with the client itself kept in
    // the HTTP session instead of the map.
    @NoArgsConstructor
    public static class RadiusAuthenticatorSession implements AuthenticationSession, MedusaRadiusClientSession, Mapifiable {
        /**
         * Map keys used by mapify and demapify; a value written under one key is read back only
         * under the same key.
         */
        private static final String STATE_KEY = "state";
        private static final String RADIUS_CLIENT_CONNECTION_INFO_KEY = "radiusClientConnectionInfo";
        private static final String ORIGINAL_USERNAME_KEY = "originalUsername";
        private static final String RADIUS_CLIENT_HTTP_SESSION_ATTRIBUTE_KEY = "radiusClientHttpSessionAttribute";
        /**
         * Static across all sessions, so each call to storeRadiusClientInHttpSession gets a new
         * attribute name: radiusClient1, then radiusClient2, and so on.
         */
        private static final AtomicInteger RADIUS_CLIENT_SESSION_ATTR_COUNT = new AtomicInteger();

        /**
         * Set by demapify and read through getRadiusClient; this class never creates the client on
         * its own.
         */
        @Setter
        private IamRadiusClient radiusClient;

        /**
         * Empty until the first reply; authenticate sends it back with the next request.
         */
        @Getter
        private Optional<byte[]> state = Optional.empty();

        @Getter
        @Setter
        private String originalUsername;

        /**
         * The bytes are cloned so that later changes to the caller's array do not alter the stored
         * State; an empty Optional stays empty.
         */
        public void setState(Optional<byte[]> state) {
            this.state = state.map(bytes -> bytes.clone());
        }

        /**
         * Returns true, if the session was initialized with a username.
         * It can be used to distinguish first and second calls to
         * {@link Authenticator#authenticate(AuthenticationSession, Credential)}
         *
         * @return true, if the originalUsername has already been set.
         */
        public boolean isUserPresent() {
            return originalUsername != null;
        }

        @Override
        public IamRadiusClient getRadiusClient() {
            return radiusClient;
        }

        /**
         * Only present values are written; the State is stored as Base64 text, the client's
         * connection info as a nested map, and the client itself goes to the HTTP session with
         * only its attribute name stored here.
         */
        @Override
        public MapifiedValues mapify() {
            // Each mapify call with a client stores it again under a fresh attribute name, because
            // storeRadiusClientInHttpSession is invoked every time.
            return MapifiedValuesBuilder.mapifiedValues()
                    .putIfPresent(STATE_KEY, state.map(RadiusAuthenticatorSession::encode))
                    .putIfPresent(ORIGINAL_USERNAME_KEY, Optional.ofNullable(originalUsername))
                    .putIfPresent(RADIUS_CLIENT_CONNECTION_INFO_KEY, Optional.ofNullable(radiusClient).map(IamRadiusClient::connectionInfo).map(Mapifiable::mapify))
                    .putIfPresent(RADIUS_CLIENT_HTTP_SESSION_ATTRIBUTE_KEY, storeRadiusClientInHttpSession())
                    .build();
        }

        /**
         * Rebuilds a session from mapified values, decoding the State and restoring the client
         * either from the HTTP session or from the stored connection info.
         */
        public static RadiusAuthenticatorSession demapify(MapifiedValues values) {
            RadiusAuthenticatorSession radiusAuthenticatorSession = new RadiusAuthenticatorSession();
            // A missing State key yields an empty State, as on the first call.
            radiusAuthenticatorSession.setState(values.getOptional(STATE_KEY).map(RadiusAuthenticatorSession::decode));
            // A missing username becomes null, which makes isUserPresent false again.
            radiusAuthenticatorSession.setOriginalUsername(values.<String>getOptional(ORIGINAL_USERNAME_KEY).orElse(null));
            // The client lookup removes the HTTP session attribute, so demapifying the same values
            // twice finds it only once and the second time builds a new client from the connection
            // info.
            radiusAuthenticatorSession.setRadiusClient(getOrCreateRadiusClient(values));
            return radiusAuthenticatorSession;
        }

        /**
         * Prefers the client parked in the HTTP session and falls back to a new client from the
         * stored connection info; with neither key present the result is null.
         */
        @Nullable
        private static IamRadiusClient getOrCreateRadiusClient(MapifiedValues values) {
            // If the attribute name is present but the HTTP session holds nothing under it, the
            // map step yields an empty Optional and the or branch creates a new client.
            return values.<String>getOptional(RADIUS_CLIENT_HTTP_SESSION_ATTRIBUTE_KEY)
                    .map(RadiusAuthenticatorSession::getRadiusClientFromHttpSession)
                    .or(() -> createRadiusClient(values.getOptional(RADIUS_CLIENT_CONNECTION_INFO_KEY)))
                    .orElse(null);
        }

        /**
         * Rebuilds RadiusConnectionSettings from the nested map and creates a client; an absent
         * map gives an empty Optional.
         */
        @Nonnull
        private static Optional<IamRadiusClient> createRadiusClient(Optional<Map<String, Object>> connectionSettings) {
            return connectionSettings.map(MapifiedValues::new)
                    .map(RadiusConnectionSettings::demapify)
                    .map(RadiusAuthenticatorSession::createIamRadiusClient);
        }

        /**
         * Wraps IOException in FailureException because the function passed to Optional.map cannot
         * throw the checked exception.
         */
        private static IamRadiusClient createIamRadiusClient(RadiusConnectionSettings settings) {
            try {
                return IamRadiusContext.createRadiusClient(settings);
            } catch (IOException e) {
                throw new FailureException(e);
            }
        }

        /**
         * Returns the attribute name under which the current client was stored, or empty when
         * there is no client, so mapify skips the key.
         */
        private Optional<String> storeRadiusClientInHttpSession() {
            return Optional.ofNullable(getRadiusClient()).map(RadiusAuthenticatorSession::storeRadiusClientInHttpSession);
        }

        /**
         * Puts the live client object into the HTTP session of the current request under a unique
         * name and returns that name for the map.
         */
        @SuppressFBWarnings(value = "J2EE_STORE_OF_NON_SERIALIZABLE_OBJECT_INTO_SESSION", justification = "We always have an in-memory session.")
        private static String storeRadiusClientInHttpSession(IamRadiusClient radiusClient) {
            // incrementAndGet makes names unique even when several threads store clients at once.
            String httpSessionAttributeName = "radiusClient" + RADIUS_CLIENT_SESSION_ATTR_COUNT.incrementAndGet();
            getHttpSession().setAttribute(httpSessionAttributeName, radiusClient);
            return httpSessionAttributeName;
        }

        /**
         * Read and remove happen together, so a client parked in the HTTP session is handed out
         * once only; the result is null if nothing was stored under the name.
         */
        @Nullable
        private static IamRadiusClient getRadiusClientFromHttpSession(String httpSessionAttributeName) {
            IamRadiusClient radiusClient = (IamRadiusClient) getHttpSession().getAttribute(httpSessionAttributeName);
            getHttpSession().removeAttribute(httpSessionAttributeName); // the client is taken out of the HttpSession once read
            return radiusClient;
        }

        /**
         * Gets the current servlet request from the injector; getSession(true) creates an HTTP
         * session when none exists yet, so storing a client always has a target.
         */
        private static HttpSession getHttpSession() {
            HttpServletRequest servletRequest = LegacyPluginInjectorFactory.getInjector().getInstance(HttpServletRequest.class);
            // Both storing and reading call this again, so each operation uses the session of the
            // request current at that moment.
            return servletRequest.getSession(true);
        }

        /**
         * State bytes become Base64 text so that they can be stored in the mapified values.
         */
        private static String encode(byte[] bytes) {
            return Base64Util.encodeToString(bytes);
        }

        /**
         * Reverses encode; the stored value is expected to be the String that encode produced.
         */
        private static byte[] decode(Object o) {
            return Base64Util.decode((String) o);
        }
    }

    // The three reactions to a missing secret; authenticate and getNextResultFromSimulation
    // compare against these constants.
    public enum CredentialMissing implements EnumPropertyTranslator {
        ACCESS_REJECT("Access-Reject"),
        ASK_FOR_TOKEN_IN_FIRST_STEP("Ask for token in first step"),
        SEND_FIXED_PASSWORD("Send fixed password to RADIUS server");

        private final String displayName;

        /**
         * The label returned by getDisplayValue, matching the wording in the property description.
         */
        CredentialMissing(String desc) {
            this.displayName = desc;
        }

        @Override
        public String getDisplayValue() {
            return displayName;
        }
    }

    /**
     * how to concatenate on-screen single input fields for the request for the radius server
     *
     */
    public enum PasswordAndTokenUsage {
        /**
         * Joins password and token directly, password first, with no separator.
         */
        CONCATENATE {
            @Override
            public String getSecretCredential(UserPasswordTokenCredential credential) {
                Objects.requireNonNull(credential, "The credential is null.");
                // Uses plain string concatenation of both getters.
                return credential.getPassword() + credential.getToken();
            }
        },

        /**
         * The default usage: only the token is sent as the secret.
         */
        TOKEN_ONLY {
            @Override
            public String getSecretCredential(UserPasswordTokenCredential credential) {
                Objects.requireNonNull(credential, "The credential is null.");
                return credential.getToken();
            }
        },
        /**
         * Only the password is sent; the token is ignored.
         */
        PASSWORD_ONLY {
            @Override
            public String getSecretCredential(UserPasswordTokenCredential credential) {
                Objects.requireNonNull(credential, "The credential is null.");
                return credential.getPassword();
            }
        };

        /**
         * Each constant rejects a null credential with a NullPointerException before reading it.
         */
        public abstract String getSecretCredential(UserPasswordTokenCredential credential);
    }

    // Interactive connection test: for every configured server it loads the settings, sends one
    // request with the entered username and password, and collects an HTML report.
    public static class RadiusAuthenticationTestlet implements Testlet {
        public static final String TESTLET_TITLE = "Radius Server Connection Testlet";
        public static final String TESTLET_BUTTON_TOOLTIP = "Test connection to Radius server";

        /**
         * Filled from the testlet input form; setUsername and setPassword set them directly.
         */
        @TestletInput(caption = "Username")
        private String username;
        @TestletInput(caption = "Password")
        private String password;

        @Override
        public TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConfigurationException {
            // Reads the effective radiusServers property from the unsaved configuration;
            // requireNonNull throws if no list can be obtained.
            List<PluginConfiguration> serverList = Objects.requireNonNull(PluginListPropertyValueReader.effectivePluginListPropertyValue(config, "radiusServers", env, context));
            StringBuilder stringBuilder = new StringBuilder();

            // A single failing server marks the whole test as failed, but the loop still tests the
            // remaining servers.
            boolean success = true;
            int index = 0;
            for (PluginConfiguration serverConfig : serverList) {
                index++;
                // The header is written before the attempt, so every server gets a section whether
                // its test succeeds or not.
                writeResultHeader(stringBuilder, index, serverConfig);

                try {
                    // Loading the plugin can throw InitializeException, which is caught by the
                    // outer try and reported as a configuration problem.
                    RadiusConnectionSettings settings = (RadiusConnectionSettings) PluginLoader.get().loadPlugin(serverConfig, env, context);
                    // try-with-resources closes the client after the exchange, also when the
                    // exchange throws.
                    try (IamRadiusClient client = getRadiusClient(settings)) {
                        // Uses the effective encoding property of the configuration being tested,
                        // not a field of this object.
                        Charset encoding = Charset.forName(StringPropertyValueReader.effectiveStringConfigValue(config, ENCODING_FIELD, env, context));
                        IamRadiusAccessRequest request = IamRadiusContext.buildTestletRadiusRequest(username, password, encoding);
                        // Uses the server's configured retry count for this single request.
                        IamRadiusResponse response = client.sendReceive(request, settings.getMaxRetries());
                        evaluateRadiusResponse(stringBuilder, response);

                    } catch (IOException e) {
                        success = false;
                        stringBuilder.append("<h4>Exception while creating Radius client!</h4>");
                        stringBuilder.append(TestletResult.getStacktraceAsHtml(e));
                    } catch (IamRadiusException e) {
                        success = false;
                        stringBuilder.append("<h4>Failed to communicate with Radius server!</h4>");
                        if (e.getCause() instanceof MessageAuthenticatorMissingException noMessageAuthenticatorException) {
                            stringBuilder.append(noMessageAuthenticatorException.getMessage());
                        } else {
                            stringBuilder.append(TestletResult.getStacktraceAsHtml(e.getCause()));
                        }
                    }
                } catch (InitializeException e) {
                    // Problems in the server settings themselves are reported separately from
                    // communication errors.
                    success = false;
                    stringBuilder.append("<h4>Exception while loading Radius connection settings! Check configuration.</h4>");
                    stringBuilder.append(TestletResult.getStacktraceAsHtml(e));
                }
            }

            // The collected HTML goes into the result in both cases; only the status differs.
            if (success) {
                return new TestletResult(TestletResult.TestResult.SUCCESSFUL, TESTLET_TITLE, stringBuilder.toString());
            } else {
                return new TestletResult(TestletResult.TestResult.FAILED, TESTLET_TITLE, stringBuilder.toString());
            }
        }

        /**
         * Kept separate from performTest so that client creation can be replaced in tests.
         */
        @VisibleForTesting
        IamRadiusClient getRadiusClient(RadiusConnectionSettings settings) throws IOException{
            return IamRadiusContext.createRadiusClient(settings);
        }

        /**
         * Names the section by the plugin's display name in quotes when it is not blank, otherwise
         * by the 1-based position; an unnamed second server gives "Test results for Radius
         * Connection Settings 2:".
         */
        private void writeResultHeader(StringBuilder stringBuilder, int index, PluginConfiguration serverConfig) {
            stringBuilder.append("<h3>Test results for Radius Connection Settings ");
            // isNotBlank also treats whitespace-only names as missing.
            if (StringUtils.isNotBlank(serverConfig.getPluginDisplayName())) {
                stringBuilder.append('\"').append(serverConfig.getPluginDisplayName()).append('\"');
            } else {
                stringBuilder.append(index);
            }
            stringBuilder.append(":</h3>");
        }

        /**
         * Shows the reply type and the attribute collection's toString output in one paragraph.
         */
        private static void evaluateRadiusResponse(StringBuilder stringBuilder, IamRadiusResponse response) {
            stringBuilder.append("<p>Radius response received:");
            stringBuilder.append("<br>").append(response.responseTypeAsString());
            stringBuilder.append("<br>Attributes: {").append(response.attributes().toString()).append("}</p>");
        }

        /**
         * The test button needs at least one server; an empty list or an exception while reading
         * the property both count as not configured.
         */
        @Override
        public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
            try {
                List<PluginConfiguration> serverList = PluginListPropertyValueReader.effectivePluginListPropertyValue(config, "radiusServers", env, context);
                return !serverList.isEmpty();
            } catch (PropertyConfigurationException e) {
                // A property read failure is mapped to false, not propagated.
                return false;
            }
        }

        /**
         * The message uses the property's display name as resolved by PropertyDisplayNameReader.
         */
        @Override
        public String getRequiredPropertiesMissingMessage() {
            return "Please configure the property: " + PropertyDisplayNameReader.propertyDisplayName("radiusServers");
        }

        /**
         * INPUT type, matching the username and password fields the test asks for.
         */
        @Override
        public TestletType getType() {
            return TestletType.INPUT;
        }

        /**
         * Test-only setters; in normal use the fields are filled from the testlet input form.
         */
        @VisibleForTesting
        void setUsername(String username) {
            this.username = username;
        }

        @VisibleForTesting
        void setPassword(String password) {
            this.password = password;
        }
    }

    // Stores every argument as given, with no copies and no null checks; the builder is the usual
    // way to call it.
    @SuppressFBWarnings(justification = "generated code")
    public RadiusAuthenticator(List<RadiusConnectionSettings> radiusServers, CredentialMissing ifCredentialIsMissing, String nasIdentifier, List<String> staticRoles, List<AccessRejectRule> accessRejectRules, List<AccessChallengeRule> accessChallengeRules, List<AccessAcceptRule> accessAcceptRules, KnownAuthenticationMethods reportedAuthMethod, boolean logRadiusAttributes, PasswordAndTokenUsage passwordAndTokenUsage, List<UsernameTransformer> usernameTransformers, String encoding) {
        this.radiusServers = radiusServers;
        this.ifCredentialIsMissing = ifCredentialIsMissing;
        this.nasIdentifier = nasIdentifier;
        this.staticRoles = staticRoles;
        this.accessRejectRules = accessRejectRules;
        this.accessChallengeRules = accessChallengeRules;
        this.accessAcceptRules = accessAcceptRules;
        this.reportedAuthMethod = reportedAuthMethod;
        this.logRadiusAttributes = logRadiusAttributes;
        this.passwordAndTokenUsage = passwordAndTokenUsage;
        this.usernameTransformers = usernameTransformers;
        this.encoding = encoding;
    }

    // No-argument constructor that leaves every property at its Java default value.
    @SuppressFBWarnings(justification = "generated code")
    public RadiusAuthenticator() {
    }

    // Entry point for building instances in code; the builder collects properties and calls the
    // all-arguments constructor.
    @SuppressFBWarnings(justification = "generated code")
    public static RadiusAuthenticatorBuilder builder() {
        return new RadiusAuthenticatorBuilder();
    }

    // Collects constructor arguments; only radiusServers is accumulated element by element, and
    // all other properties hold the last value set.
    @SuppressFBWarnings(justification = "generated code")
    public static class RadiusAuthenticatorBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<RadiusConnectionSettings> radiusServers;
        @SuppressFBWarnings(justification = "generated code")
        private CredentialMissing ifCredentialIsMissing;
        @SuppressFBWarnings(justification = "generated code")
        private String nasIdentifier;
        @SuppressFBWarnings(justification = "generated code")
        private List<String> staticRoles;
        @SuppressFBWarnings(justification = "generated code")
        private List<AccessRejectRule> accessRejectRules;
        @SuppressFBWarnings(justification = "generated code")
        private List<AccessChallengeRule> accessChallengeRules;
        @SuppressFBWarnings(justification = "generated code")
        private List<AccessAcceptRule> accessAcceptRules;
        @SuppressFBWarnings(justification = "generated code")
        private KnownAuthenticationMethods reportedAuthMethod;
        @SuppressFBWarnings(justification = "generated code")
        private boolean logRadiusAttributes;
        @SuppressFBWarnings(justification = "generated code")
        private PasswordAndTokenUsage passwordAndTokenUsage;
        @SuppressFBWarnings(justification = "generated code")
        private List<UsernameTransformer> usernameTransformers;
        @SuppressFBWarnings(justification = "generated code")
        private String encoding;

        @SuppressFBWarnings(justification = "generated code")
        RadiusAuthenticatorBuilder() {
        }

        /**
         * Adds one server, creating the backing list on first use; a null argument is added as a
         * null element.
         */
        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder radiusServer(RadiusConnectionSettings radiusServer) {
            if (radiusServers == null) {
                radiusServers = new ArrayList<>();
            }
            radiusServers.add(radiusServer);
            return this;
        }

        /**
         * Appends all given servers; a null collection is rejected with a NullPointerException,
         * unlike a null single element.
         */
        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder radiusServers(Collection<? extends RadiusConnectionSettings> radiusServers) {
            if (radiusServers == null) {
                throw new NullPointerException("radiusServers cannot be null");
            }
            if (this.radiusServers == null) {
                this.radiusServers = new ArrayList<>();
            }
            this.radiusServers.addAll(radiusServers);
            return this;
        }

        /**
         * Empties the collected servers without dropping the list; calling it before any server
         * was added does nothing.
         */
        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder clearRadiusServers() {
            if (radiusServers != null) {
                radiusServers.clear();
            }
            return this;
        }

        /**
         * The remaining setters store references as given, so lists passed to them are shared with
         * the built instance.
         */
        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder ifCredentialIsMissing(CredentialMissing ifCredentialIsMissing) {
            this.ifCredentialIsMissing = ifCredentialIsMissing;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder nasIdentifier(String nasIdentifier) {
            this.nasIdentifier = nasIdentifier;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder staticRoles(List<String> staticRoles) {
            this.staticRoles = staticRoles;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder accessRejectRules(List<AccessRejectRule> accessRejectRules) {
            this.accessRejectRules = accessRejectRules;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder accessChallengeRules(List<AccessChallengeRule> accessChallengeRules) {
            this.accessChallengeRules = accessChallengeRules;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder accessAcceptRules(List<AccessAcceptRule> accessAcceptRules) {
            this.accessAcceptRules = accessAcceptRules;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder reportedAuthMethod(KnownAuthenticationMethods reportedAuthMethod) {
            this.reportedAuthMethod = reportedAuthMethod;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder logRadiusAttributes(boolean logRadiusAttributes) {
            this.logRadiusAttributes = logRadiusAttributes;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder passwordAndTokenUsage(PasswordAndTokenUsage passwordAndTokenUsage) {
            this.passwordAndTokenUsage = passwordAndTokenUsage;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder usernameTransformers(List<UsernameTransformer> usernameTransformers) {
            this.usernameTransformers = usernameTransformers;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticatorBuilder encoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        /**
         * Snapshots the collected servers: none gives an empty list, one a singleton list, and
         * more an unmodifiable copy. Adding servers after build therefore does not change
         * instances already built.
         */
        @SuppressFBWarnings(justification = "generated code")
        public RadiusAuthenticator build() {
            List<RadiusConnectionSettings> radiusServers;
            // A builder on which no server was ever added counts as size 0.
            switch (this.radiusServers == null ? 0 : this.radiusServers.size()) {
                case 0:
                    radiusServers = Collections.emptyList();
                    break;
                case 1:
                    radiusServers = Collections.singletonList(this.radiusServers.get(0));
                    break;
                default:
                    // The copy decouples the built list from the builder's ArrayList, so later
                    // builder calls leave it unchanged.
                    radiusServers = Collections.unmodifiableList(new ArrayList<>(this.radiusServers));
            }

            // All other properties are passed through as held, including nulls for values never
            // set.
            return new RadiusAuthenticator(radiusServers, ifCredentialIsMissing, nasIdentifier, staticRoles, accessRejectRules, accessChallengeRules, accessAcceptRules, reportedAuthMethod, logRadiusAttributes, passwordAndTokenUsage, usernameTransformers, encoding);
        }

        /**
         * Lists every collected property for debugging; the values appear as their own toString
         * output.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "RadiusAuthenticator.RadiusAuthenticatorBuilder(radiusServers=" + this.radiusServers + ", ifCredentialIsMissing=" + this.ifCredentialIsMissing + ", nasIdentifier=" + this.nasIdentifier + ", staticRoles=" + this.staticRoles + ", accessRejectRules=" + this.accessRejectRules + ", accessChallengeRules=" + this.accessChallengeRules + ", accessAcceptRules=" + this.accessAcceptRules + ", reportedAuthMethod=" + this.reportedAuthMethod + ", logRadiusAttributes=" + this.logRadiusAttributes + ", passwordAndTokenUsage=" + this.passwordAndTokenUsage + ", usernameTransformers=" + this.usernameTransformers + ", encoding=" + this.encoding + ")";
        }
    }
}
