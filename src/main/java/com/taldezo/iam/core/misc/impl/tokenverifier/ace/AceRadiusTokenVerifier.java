/*
 * Verifies one-time passcodes by sending RADIUS Access-Request packets to the configured servers
 * and mapping each reply to a TokenVerifierResponse. verifyToken starts an exchange with user name
 * and passcode and no state. verifyNextToken reuses the user name and state that the earlier call
 * stored in the session, so it must follow a verifyToken whose reply carried a state.
 * convertResponse writes the reply's state into the session and classifies Access-Challenge
 * replies either by state prefix or by reply-message text, chosen by interpretChallengeMessages.
 * The class also serves as the client factory handed to RadiusUtilities.radiusAuthenticate, and a
 * static test map, when set, replaces real client creation.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier.ace;

import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.tokenverifier.Session;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifier;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;
import com.taldezo.iam.core.misc.util.radius.MedusaRadiusClientFactory;
import com.taldezo.iam.core.misc.util.radius.RadiusConnectionSettings;
import com.taldezo.iam.core.misc.util.radius.RadiusUtilities;
import com.taldezo.iam.core.misc.util.radius.wrapper.context.IamRadiusContext;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAccessRequest;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusClient;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusResponse;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.BaseEncoding;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;

/*
 * Implementation of the TokenVerifier Interface which uses the RadiusClient to query an ACE Server.
 */
@Plugin(
    description =
        "Token verifier to test ACE/RSA tokens using the RADIUS protocol. "
            + "<br/>This plug-in supports multiple ACE/RSA servers and failover."
            + "<p>\tThe ACE server must be installed/configured to support RADIUS. Here are some configuration"
            + " hints (may be different for more recent ACE server versions): \t<ul>"
            + "\t\t<li>RADIUS support must be activated.</li>\t\t<li>Create an agent host of type"
            + " \"Unix Agent\" with the name and the IP of the host running this client. \t\t\tThis makes"
            + " sure that the ACE server accepts RADIUS requests from the client host.\t\t</li>"
            + "\t\t<li>Activate the users you like to use on the just created agent host.</li>\t</ul></p>"
            + "<p>Since the RADIUS protocol does not know anything about the different challenge "
            + "responses (next token required, new pin required, etc.), some RSA/ACE server versions "
            + "encode them in the state attribute (like a session id). This implementation can check "
            + "for these special state values and behave accordingly. This is the default setting. If "
            + "the next token mode (and new pin mode) does not work properly, enable the property "
            + "<code>Interpret Challenge Messages</code>."
            + " In this case, this plug-in intreprets the reply messages rather than the special state "
            + "attributes.</p>")
@PluginLicenseRestriction(moduleAffiliation = {"SecurID", "SecureID", "RadiusClient"})
public final class AceRadiusTokenVerifier implements TokenVerifier, MedusaRadiusClientFactory {

  // State-based identifiers (prefixes of the RADIUS state attribute)
  private static final String RSA_ACE_STATE_IDENT_NEXT_TOKEN_CHALLENGE = "SECURID_NEXT";
  // These prefixes are matched with startsWith against the state bytes decoded as US-ASCII, so
  // only the start of the state counts and any session data after it is ignored.
  private static final String RSA_ACE_STATE_IDENT_NEW_PIN_CHALLENGE = "SECURID_NPIN";
  private static final String RSA_ACE_STATE_IDENT_PIN_ACCEPTED_CHALLENGE = "SECURID_WAIT";

  // Message-based identifiers, used when challenge messages are interpreted
  private static final Pattern RSA_ACE_MESSAGE_NEXT_TOKEN_MODE =
      Pattern.compile(".*new tokencode.*", Pattern.DOTALL);
  // Each pattern is applied with matches(), so the surrounding .* turn it into a case-sensitive
  // substring test; DOTALL lets .* cross line breaks, so a multi-line reply message still matches.
  private static final Pattern RSA_ACE_MESSAGE_NEW_PIN_REQUIRED =
      Pattern.compile(".*new PIN.*", Pattern.DOTALL);
  // Checked last in getResponseFromPrompt, so a message that also contains "new tokencode" or "new
  // PIN" never reaches this pattern.
  private static final Pattern RSA_ACE_MESSAGE_NEW_PIN_ACCEPTED =
      Pattern.compile(".*PIN Accepted.*", Pattern.DOTALL);

  private static final ELogger LOG = ELoggerFactory.getLogger(AceRadiusTokenVerifier.class);

  // The whole list is passed to radiusAuthenticate on every request, and preprocessConfiguration
  // walks it once at activation to build a client per entry.
  @PluginListProperty(
      description =
          "The RADIUS Server(s). "
              + "If more than one is provided, the list is used for failover. "
              + "<p>Non-backward compatibility: Before hierarchical plugins were released, the "
              + "RadiusServer informations were all configured directly in this plugin with a "
              + "comma separated list. This must be converted by hand. </p>",
      optional = false,
      minElements = 1)
  private List<RadiusConnectionSettings> radiusServers;

  // Consulted only for Access-Challenge replies; Accept and Reject are mapped the same way
  // whatever its value.
  @BooleanProperty(
      description =
          "If set to <code>TRUE</code>, this plug-in will look at the reply messages in RADIUS "
              + "responses. The messages are used to distinguish <i>next-token-mode</i>, "
              + "<i>new-pin-mode</i>, and <i>new-pin-accepted-mode</i>."
              + "<br/>"
              + "If the property is set to <code>FALSE</code> (default), this plugin interprets "
              + "the RADIUS state attribute to make this distinction. This is may not work with "
              + "newer RSA/ACE servers.",
      optional = true,
      defaultValue = "false")
  private boolean interpretChallengeMessages;

  // Wrapped with Optional.ofNullable when requests are built, so leaving it unset sends requests
  // without a NAS-Identifier instead of failing.
  @StringProperty(
      description = "The NAS-Identifier to set in all requests.",
      optional = true,
      minLength = 3)
  private String nasIdentifier;

  /**
   * RADIUS clients injected by unit tests, keyed by hostname.
   */
  private static Map<String, IamRadiusClient> unitTestRadClientsByHostname;

  @Override
  public Session createNewSession() {
    // A new session holds no user name or state; verifyToken fills the user name and
    // convertResponse fills the state.
    return new AceRadiusSession();
  }

  @Override
  public TokenVerifierResponse verifyToken(Session session, String userName, String passCode) {
    // The session must be adaptable to AceRadiusSession; the null checks after it reject a session
    // that adapts to null and any null user name or passcode before anything is sent.
    AceRadiusSession mySession = Adapter.adapt(session).to(AceRadiusSession.class);
    Objects.requireNonNull(mySession);
    Objects.requireNonNull(userName);
    Objects.requireNonNull(passCode);

    // Stored so that verifyNextToken, which receives no user name, can send the same user in the
    // follow-up request.
    mySession.setUserName(userName);
    // An empty state marks the first request of an exchange; only verifyNextToken sends a state
    // back.
    IamRadiusAccessRequest request =
        IamRadiusContext.prepareRequest(
            userName, passCode, Optional.empty(), Optional.ofNullable(nasIdentifier));
    IamRadiusResponse response =
        RadiusUtilities.radiusAuthenticate(radiusServers, request, mySession, this, LOG);
    // convertResponse also replaces the session state with the reply's state, which is what a
    // later verifyNextToken call depends on.
    return convertResponse(mySession, response);
  }

  @Override
  public TokenVerifierResponse verifyNextToken(Session session, String nextToken)
      throws IllegalStateException {
    AceRadiusSession mySession = Adapter.adapt(session).to(AceRadiusSession.class);
    var userName = mySession.getUserName();
    var state = mySession.getState();
    Objects.requireNonNull(mySession);
    Objects.requireNonNull(userName);
    // Fails with IllegalArgumentException before any request is sent when no challenge state is
    // stored, for example when verifyNextToken is called on a fresh session.
    Validate.isTrue(state.isPresent());

    // The stored state is echoed back, as RADIUS requires in a reply to a challenge, so the server
    // can link the next tokencode or PIN to its earlier Access-Challenge.
    IamRadiusAccessRequest request =
        IamRadiusContext.prepareRequest(
            userName, nextToken, state, Optional.ofNullable(nasIdentifier));
    IamRadiusResponse response =
        RadiusUtilities.radiusAuthenticate(radiusServers, request, mySession, this, LOG);
    return convertResponse(mySession, response);
  }

  @AfterConfigActivation
  void preprocessConfiguration() throws InitializeException {
    // Runs before the test-mode check, so the RADIUS context is initialized even when test clients
    // are injected.
    IamRadiusContext.initializeRadiusContext();

    // In test mode no real clients are opened, so activation needs no reachable server.
    if (inUnitTestMode()) {
      return;
    }

    // Each server is checked by creating a client and closing it at once; the first IOException
    // aborts activation with an InitializeException and leaves later servers unchecked.
    for (RadiusConnectionSettings serverInfo : radiusServers) {
      try {
        makeMedusaRadiusClient(serverInfo).close();
      } catch (IOException e) {
        throw new InitializeException("Could not create radius client", e);
      }
    }
  }

  private boolean inUnitTestMode() {
    // Test mode hangs on a static field, so setting it affects every instance of this class in the
    // JVM.
    return unitTestRadClientsByHostname != null;
  }

  private TokenVerifierResponse convertResponse(
      AceRadiusSession session, IamRadiusResponse response) {
    // The guard keeps the attribute string from being built unless debug output is on.
    if (LOG.isDebugEnabled()) {
      LOG.debug("response.type = " + response.code());
      printRadiusPacketAttributes(response);
    }

    Optional<byte[]> state = response.stateAttribute();
    Optional<String> prompt = response.getReplyMessage();
    // Every reply overwrites the session state, including Accept and Reject replies, so a later
    // verifyNextToken sees only the state of the most recent reply.
    session.setState(state);

    TokenVerifierResponse tokenResponse;
    // The reply type is matched by its string name; any name other than the three listed, for
    // instance Accounting types, becomes UNKNOWN.
    switch (response.responseTypeAsString()) {
      case "Access-Accept":
        tokenResponse = TokenVerifierResponse.TOKEN_ACCEPTED;
        break;
      case "Access-Reject":
        tokenResponse = TokenVerifierResponse.TOKEN_DENIED;
        break;
      case "Access-Challenge":
        tokenResponse =
            interpretChallengeMessages
                ? getResponseFromPrompt(prompt)
                : getResponseFromRsaAceState(state);
        break;
      default:
        tokenResponse = TokenVerifierResponse.UNKNOWN;
        break;
    }

    return tokenResponse;
  }

  private static TokenVerifierResponse getResponseFromRsaAceState(Optional<byte[]> state) {
    // filter plus isEmpty treats a missing state attribute and a zero-length one the same way, so
    // both give UNKNOWN.
    if (state.filter(s -> s.length != 0).isEmpty()) {
      LOG.info(
          "Radius state is empty in Access-Challenge response. "
              + "Responding with \"UNKNOWN\" response.");
      return TokenVerifierResponse.UNKNOWN;
    }
    // Example: state bytes whose text starts with SECURID_NPIN give NEW_PIN_REQUIRED, while one
    // starting with SECURID_WAIT gives NEW_PIN_ACCEPTED.
    var stateString = new String(state.get(), StandardCharsets.US_ASCII);
    if (stateString.startsWith(RSA_ACE_STATE_IDENT_NEXT_TOKEN_CHALLENGE)) {
      return TokenVerifierResponse.NEXT_TOKEN_REQUIRED;
    } else if (stateString.startsWith(RSA_ACE_STATE_IDENT_NEW_PIN_CHALLENGE)) {
      return TokenVerifierResponse.NEW_PIN_REQUIRED;
    } else if (stateString.startsWith(RSA_ACE_STATE_IDENT_PIN_ACCEPTED_CHALLENGE)) {
      return TokenVerifierResponse.NEW_PIN_ACCEPTED;
    } else {
      // The state is logged as base16 because the raw bytes need not be printable text.
      LOG.info(
          "Do not know how to interpret RADIUS state attribute in Access-Challenge response. "
              + "The state attribute value was: \""
              + BaseEncoding.base16().encode(state.get())
              + "\". Responding with response \"UNKNOWN\"");
      return TokenVerifierResponse.UNKNOWN;
    }
  }

  // The checks run in a fixed order and stop at the first match: a message such as "Enter new PIN,
  // then new tokencode" yields NEXT_TOKEN_REQUIRED, not NEW_PIN_REQUIRED; text matching none of
  // the three patterns yields UNKNOWN.
  private static TokenVerifierResponse getResponseFromPrompt(Optional<String> maybePrompt) {
    if (maybePrompt.isEmpty()) {
      LOG.warn(
          LogTypes.SERVER_INFO_SYS,
          "AceRadiusTokenVerifier received RADIUS challenge response with NO reply message. "
              + "Returning response "
              + TokenVerifierResponse.UNKNOWN);
      return TokenVerifierResponse.UNKNOWN;
    } else {
      Matcher matcher = RSA_ACE_MESSAGE_NEXT_TOKEN_MODE.matcher(maybePrompt.get());
      if (matcher.matches()) {
        return TokenVerifierResponse.NEXT_TOKEN_REQUIRED;
      } else {
        matcher = RSA_ACE_MESSAGE_NEW_PIN_REQUIRED.matcher(maybePrompt.get());
        if (matcher.matches()) {
          return TokenVerifierResponse.NEW_PIN_REQUIRED;
        } else {
          matcher = RSA_ACE_MESSAGE_NEW_PIN_ACCEPTED.matcher(maybePrompt.get());
          if (matcher.matches()) {
            return TokenVerifierResponse.NEW_PIN_ACCEPTED;
          } else {
            return TokenVerifierResponse.UNKNOWN;
          }
        }
      }
    }
  }

  // Builds one "type => value, " entry per attribute in the order the response supplies them,
  // leaving a trailing separator after the last entry.
  private static void printRadiusPacketAttributes(IamRadiusResponse respone) {
    if (LOG.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder("Response Packet Attributes: ");

      respone.forEachAttributeAsStringAndType(
          (type, asString) ->
              sb.append(type).append(" => ").append(asString).append(", "));

      LOG.debug(sb.toString());
    }
  }

  @Override
  public String getLatestUsedToken(Session session, String userName) {
    // Always returns null, whatever the session or user.
    return null;
  }

  public List<RadiusConnectionSettings> getServers() {
    return radiusServers;
  }

  // Token verifier is also a factor
  @Override
  public AuthenticationMethod getAuthenticationMethod() {
    // Every verification through this plugin is reported under the SECURID method.
    return KnownAuthenticationMethods.SECURID;
  }

  // Token verifier is also a factor
  @Override
  public Optional<AuthenticationFactorInfo> getFactorInfo(boolean authenticationWasSuccessful) {
    // Always present; only the success flag passed in changes, the detail stays OTP_RADIUS.
    return Optional.of(
        AuthenticationFactorInfo.factorInfoFromDetail(
            KnownAuthenticationFactorDetail.OTP_RADIUS, authenticationWasSuccessful));
  }

  @VisibleForTesting
  boolean isInterpretChallengeMessages() {
    return interpretChallengeMessages;
  }

  /**
   * Must be used in Junit tests only.
   *
   * @param radiusClientsByHostname map with hostname-radiusClient mapping
   */
  @VisibleForTesting
  static void setRadiusClientsForUnitTests(Map<String, IamRadiusClient> radiusClientsByHostname) {
    // Passing a non-null map puts every instance into test mode until null is passed again,
    // because the field is static.
    unitTestRadClientsByHostname = radiusClientsByHostname;
  }

  @Override
  public IamRadiusClient makeMedusaRadiusClient(RadiusConnectionSettings connectionSettings)
      throws IOException {
    Objects.requireNonNull(connectionSettings, "connectionSettings null");

    // Same condition as inUnitTestMode, so test and production paths never mix within one call.
    if (unitTestRadClientsByHostname != null) {
      LOG.warn(
          LogTypes.CONFIGURATION_ERROR,
          "Using unit-test injected RADIUS client instances!");
      // Lookup is by host only, so two settings with the same host and different ports share one
      // injected client; a host with no entry fails with IllegalStateException instead of falling
      // back to a real client.
      IamRadiusClient res = unitTestRadClientsByHostname.get(connectionSettings.getHost());
      if (res == null) {
        throw new IllegalStateException(
            "Wrong unit test setup: no mock radius client registered for hostname \""
                + connectionSettings.getHost()
                + "\"");
      }
      return res;
    }

    // Outside test mode a new client is created on every call; callers such as
    // preprocessConfiguration close it themselves.
    return IamRadiusContext.createRadiusClient(connectionSettings);
  }

  /**
   * ACE/RADIUS does not handle users differently. Every user is assumed to have a token.
   */
  @Override
  public boolean hasToken(String username) {
    return true;
  }

  // Returns a new builder with all fields unset, so build() without setters gives a verifier with
  // a null server list.
  @SuppressFBWarnings(justification = "generated code")
  public static com.taldezo.iam.core.misc.impl.tokenverifier.ace.AceRadiusTokenVerifier.AceRadiusTokenVerifierBuilder builder() {
    return new com.taldezo.iam.core.misc.impl.tokenverifier.ace.AceRadiusTokenVerifier.AceRadiusTokenVerifierBuilder();
  }

  // Assigns the values as given, without the minElements or minLength checks declared on the
  // plugin properties, and does not run preprocessConfiguration.
  @SuppressFBWarnings(justification = "generated code")
  public AceRadiusTokenVerifier(
      List<RadiusConnectionSettings> radiusServers,
      boolean interpretChallengeMessages,
      String nasIdentifier) {
    this.radiusServers = radiusServers;
    this.interpretChallengeMessages = interpretChallengeMessages;
    this.nasIdentifier = nasIdentifier;
  }

  @SuppressFBWarnings(justification = "generated code")
  public AceRadiusTokenVerifier() {
  }

  // Holds values until build(); each build() call creates a new verifier that shares the same
  // server list reference, so later changes to that list show in every verifier built from it.
  @SuppressFBWarnings(justification = "generated code")
  public static class AceRadiusTokenVerifierBuilder {
    @SuppressFBWarnings(justification = "generated code")
    private List<RadiusConnectionSettings> radiusServers;
    @SuppressFBWarnings(justification = "generated code")
    private boolean interpretChallengeMessages;
    @SuppressFBWarnings(justification = "generated code")
    private String nasIdentifier;

    @SuppressFBWarnings(justification = "generated code")
    AceRadiusTokenVerifierBuilder() {
    }

    @SuppressFBWarnings(justification = "generated code")
    public com.taldezo.iam.core.misc.impl.tokenverifier.ace.AceRadiusTokenVerifier.AceRadiusTokenVerifierBuilder radiusServers(List<RadiusConnectionSettings> radiusServers) {
      this.radiusServers = radiusServers;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public com.taldezo.iam.core.misc.impl.tokenverifier.ace.AceRadiusTokenVerifier.AceRadiusTokenVerifierBuilder interpretChallengeMessages(boolean interpretChallengeMessages) {
      this.interpretChallengeMessages = interpretChallengeMessages;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public com.taldezo.iam.core.misc.impl.tokenverifier.ace.AceRadiusTokenVerifier.AceRadiusTokenVerifierBuilder nasIdentifier(String nasIdentifier) {
      this.nasIdentifier = nasIdentifier;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public com.taldezo.iam.core.misc.impl.tokenverifier.ace.AceRadiusTokenVerifier build() {
      return new com.taldezo.iam.core.misc.impl.tokenverifier.ace.AceRadiusTokenVerifier(radiusServers, interpretChallengeMessages, nasIdentifier);
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public String toString() {
      // Prints the list through its own toString and the NAS-Identifier as-is, null included.
      return "AceRadiusTokenVerifier.AceRadiusTokenVerifierBuilder("
          + "radiusServers="
          + this.radiusServers
          + ", interpretChallengeMessages="
          + this.interpretChallengeMessages
          + ", nasIdentifier="
          + this.nasIdentifier
          + ")";
    }
  }
}
