/*
 * Runs a UDP RADIUS listener whose settings arrive through annotated plugin properties, and holds
 * the shared state that worker tasks use while they answer requests. Before activation, the static
 * validator checks the configuration. Then afterConfigActivation resolves the listen address,
 * creates the session and retransmission tables and parses the SSO attribute; it must run before
 * packets are handled or sessions are registered. The run loop binds the socket and receives
 * datagrams. It parses each one, drops repeats found in the retransmission table and hands the
 * rest, with a fresh RadiusServerConfigInfo snapshot, to a RadiusPacketHandler on a server worker
 * thread. Those handlers call back into this object to send replies through the shared socket
 * under sendLock, to register, look up and remove sessions, and to bump the packet counters.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.radius;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.authen.locking.TemporaryLockingSettings;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.servicecontainer.app.application.service.AbstractService;
import com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusResponseModifier;
import com.taldezo.iam.servicecontainer.app.application.service.radius.service.AuthenticationState;
import com.taldezo.iam.servicecontainer.app.application.service.radius.service.RadiusCallerService;
import com.taldezo.iam.servicecontainer.app.application.service.radius.service.RadiusPacketHandler;
import com.taldezo.iam.servicecontainer.app.application.service.radius.service.RadiusRolesConfiguration;
import com.taldezo.iam.servicecontainer.app.application.service.radius.service.RadiusServerConfigInfo;
import com.taldezo.iam.servicecontainer.app.application.service.radius.service.RadiusSessionId;
import com.taldezo.iam.servicecontainer.app.application.service.radius.service.SsoCredentialRadiusAttribute;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.context.IamRadiusServerContext;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerException;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerPacket;
import com.taldezo.iam.servicecontainer.app.infrastructure.server.ManagableViaGUI;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.RadiusServicePresenter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public abstract class RadiusServiceConfigBase extends AbstractService
                                              implements ManagableViaGUI, RadiusCallerService {

    protected static final String REPLY_MESSAGE_SETTINGS = "Reply Message Settings";
    protected static final String AUTHENTICATION_SETTINGS = "Optional Authentication Settings";
    /**
     * Default value and largest example value of retransmissionIntervalMillis. With 30000 ms, a
     * repeat from the same sender address, port and identifier within 30 seconds counts as a
     * retransmission.
     */
    private static final long DEFAULT_RETRANSMISSION_INTERVAL_MILLILS = 30000L;
    /**
     * Receive timeout in milliseconds, set on every socket the loop binds. When no packet arrives,
     * receive returns after about 100 ms with SocketTimeoutException. The loop then rechecks
     * isStopping() and the configured port and address at least that often.
     */
    private static final int SERVER_SOCKET_SO_TIMEOUT = 100;

    /**
     * Shared logger. Messages about the listener lifecycle and dropped packets in run() are tagged
     * with LogTypes.SERVER_INFO_SYS.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(RadiusServiceConfigBase.class);

    /**
     * Offered only as example values for the port property; the annotation itself accepts any port
     * from MIN_PORT to MAX_PORT.
     */
    private static final int DEFAULT_RADIUS_PORT = 1812;
    private static final int DEFAULT_RADIUS_PORT_OLD = 1645;
    /**
     * Bounds of the port property. Port 0 is allowed: DatagramSocket then binds a free ephemeral
     * port, and the run loop logs getLocalPort(), which shows the port actually chosen.
     */
    private static final int MIN_PORT = 0;
    private static final int MAX_PORT = 65535;
    /**
     * Read on every pass of the run loop and compared with the port of the bound socket, so a
     * changed value makes the loop close and rebind without a restart. It is also copied into each
     * RadiusServerConfigInfo as serverPort.
     */
    @IntegerProperty(minValue = MIN_PORT,
                                 maxValue = MAX_PORT,
                                 optional = false,
                                 exampleValues = {DEFAULT_RADIUS_PORT, DEFAULT_RADIUS_PORT_OLD},
                                 description = "The port to listen on for the RADIUS service. "
                                               + "Typically 1812 or 1645 (older systems) is used.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private int port;

    /**
     * When set, afterConfigActivation resolves it into interfaceAddress and the run loop binds
     * only to that address. When null, interfaceAddress is null and the socket binds to the
     * wildcard address. The validator resolves non-blank values only when it validates for the
     * current VM.
     */
    @StringProperty(optional = true,
                                 exampleValues = {"192.168.1.13",
                                                  "127.0.0.1",
                                                  "localhost"},
                                 description = "The IP of the interface the Radius server should listen on. "
                                               + "This property is optional. If not present, "
                                               + "the Radius service listens on all local interfaces.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String interfaceIp;
    /**
     * Property name of interfaceIp. checkInterfaceIp uses it to read the configured value and to
     * name the property in the constraint violation.
     */
    private static final String INTERFACE_IP_FIELD = "interfaceIp";

    /**
     * Passed to IamRadiusServerContext.parseUdpPacket for every received datagram, so a changed
     * value applies from the next parsed packet.
     */
    @BooleanProperty(optional = true,
                                 defaultValue = "true",
                                 description = ("If enabled, all clients must include a valid Message-Authenticator attribute in their requests, "
                                                 + "otherwise the messages will be discarded." + "\n" + "<p>"
                                                 + "Note: even when disabled, received requests containing a Message-Authenticator will always be validated.\n"
                                                 + "Also, responses from this server will always include the Message-Authenticator attribute."
                                                 + "</p>" + "\n" + "<p><b>Warning:</b> when disabled, this server is vulnerable to the BlastRADIUS attack.</p>"),
                                 displayName = "Enforce Message-Authenticator")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean enforceMessageAuthenticator;

    /**
     * Used twice for each packet: as input to parsing the datagram in run(), and, through
     * toConfigInfo, handed to the handler that builds the response.
     */
    @StringProperty(optional = false,
                                 isSensitive = true,
                                 exampleValues = {"sewpsr7el7ws4dh9w",
                                                  "s843bdfl03h4",
                                                  "wonttellu"},
                                 description = "The shared secret for the Radius service. "
                                               + "The shared secret is used to protect sensitive information being "
                                               + "sent from the Radius client to the Radius server. "
                                               + "Since charsets on the server and the client may differ, use only ASCII characters (and choose a longer secret).")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String sharedSecret;


    /**
     * Mandatory. It is copied by reference into every RadiusServerConfigInfo, so all worker tasks
     * call the one configured authenticator instance.
     */
    @PluginProperty(optional = false,
                            description = "The authenticator to be used by the Radius service. "
                                          + "Make sure that the authentication scheme provided by the authenticator can be used via RADIUS. "
                                          + "Client certificate authentication, for example, is usually not done via RADIUS. "
                                          + "Common examples are password-, token-, and challenge-response-authentication.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Authenticator authenticator;

    /**
     * Optional. The validator rejects a configuration whose locking settings require a user
     * persister when no userPersister is configured. toConfigInfo passes the value on wrapped in
     * Optional.
     */
    @PluginProperty(optional = true,
                            description = "Configures the behavior of <b>temporary</b> user locking. "
                                          + "Notice that responses are <b>not</b> delayed like in the login app not to trigger UDP retransmissions but any "
                                          + "further request falling into the temporary lock timeout will be refused immediately with a special message."
                                          + "<br/>If enabling the Temporary Locking settings, either a linear or an exponential factor <b>must</b> be "
                                          + "provided or it will have no effect at all. "
                                          + "Additionally, a user persister <b>must</b> be specified which must provide "
                                          + "the <i>number of failed logins</i> and the <i>last login attempt</i>."
                    )
    @GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
    private TemporaryLockingSettings temporaryLockingSettings;
    /**
     * Property name read by checkTemporaryLockingWithPersister to get the configured locking
     * plugin, not the injected object.
     */
    private static final String TEMPORARY_LOCKING_SETTINGS = "temporaryLockingSettings";

    @PluginProperty(optional = true,
                            description = "The user persister used to calculate the temporary locking and to read out roles after a mandatory password change.")
    @GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
    private UserPersister userPersister;
    /**
     * Property name used both to read the configured persister in the validator and to label the
     * MandatoryPropertyMissingException when it is absent.
     */
    private static final String USER_PERSISTER_FIELD = "userPersister";

    /**
     * Optional. toConfigInfo wraps it with Optional.ofNullable, so an unset value reaches the
     * handler as Optional.empty().
     */
    @PluginProperty(optional = true,
                            description = "Check user authorizations, i.e. check if the user may access the requested service or not. "
                                          + "If not configured, no authorization checks are performed.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private RadiusAuthorizationConfig authorizationSettings;

    /**
     * Resolved by charsetForPassword() each time a packet is parsed; a null or blank value means
     * Charset.defaultCharset(). The validator checks the name through CharsetValidator.
     */
    @StringProperty(optional = true,
                                 suggestedValues = {"UTF-8",
                                                    "ISO-8859-1"},
                                 description = "The charset to be used to decode the password. Leave empty to use the JVM default charset.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String charsetForPassword;
    /**
     * Property name passed to CharsetValidator by checkCharsetForPassword.
     */
    private static final String CHARSET_FOR_PASSWORD_FIELD = "charsetForPassword";

    /**
     * Copied into the config info as isBlockingIfAsynchronous. The polling interval, the polling
     * timeout and the passcode fallback flag below are passed along with it.
     */
    @BooleanProperty(optional = true,
                                 defaultValue = "true",
                                 description = "<p>Certain authenticators support asynchronous authentication requests. "
                                               + "That is, instead of a final result like accept or reject, an 'authentication pending' result is returned and "
                                               + "the caller (in this case the radius service) must call the authenticator repeatedly to get a final result.</p> "
                                               + "<p>If this flag is enabled, the radius service performs the polling and blocks the response "
                                               + "until a final result is available. If the flag is disabled, a response is immediately returned to the radius "
                                               + "client, asking for a fake challenge (see property 'asynchronousReplyMessage'). "
                                               + "When the challenge is returned (content is ignored), the authenticator is queried again and so on.</p>"
                                               + "<p><b>Note:</b> If the radius service is blocking, the UDP timeout on the client side must be"
                                               + " configured to be at least as long as the authenticator timeout.</p>")
    @GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
    private boolean blockingIfAsynchronous;
    /**
     * Label quoted inside the description text of the passcode fallback property, so that text
     * matches the name shown to administrators.
     */
    private static final String BLOCKING_IF_ASYNCHRONOUS_DISPLAY_NAME = "Blocking If Asynchronous";

    /**
     * Polling interval in milliseconds, at least 10 according to the annotation, passed unchanged
     * to RadiusServerConfigInfo.
     */
    @IntegerProperty(optional = true,
                                 exampleValues = {1000,
                                                  5000},
                                 defaultValue = 5000,
                                 minValue = 10,
                                 description = "If \"Blocking If Asynchronous\" is TRUE, how long should the radius service pause between polling the authenticator for a new status.")
    @GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
    private int authenticatorPollingIntervalMillis;

    /**
     * Polling timeout in seconds, at least 1. Its displayName constant is declared further down;
     * the annotation can use it because it is a compile-time constant.
     */
    @IntegerProperty(optional = true,
            exampleValues = {20, 60},
                                 defaultValue = 60,
                                 minValue = 1,
                                 description = "If \"Blocking If Asynchronous\" is TRUE, how long should the radius services keep polling the authenticator before returning a failure.",
                                 displayName = AUTHENTICATOR_POLLING_TIMEOUT_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
    private int authenticatorPollingTimeoutSecs;
    /**
     * Serves as the displayName of authenticatorPollingTimeoutSecs and is also quoted in the
     * description of the passcode fallback property.
     */
    private static final String AUTHENTICATOR_POLLING_TIMEOUT_DISPLAY_NAME = "Authenticator Polling Timeout [s]";

    @BooleanProperty(optional = true,
                                 defaultValue = "true",
                                 description = "If Airlock 2FA is used and \"" + BLOCKING_IF_ASYNCHRONOUS_DISPLAY_NAME + "\" is enabled, fall back to Passcode after \""
                                               + AUTHENTICATOR_POLLING_TIMEOUT_DISPLAY_NAME + "\".\n"
                                               + "Otherwise, the authentication is cancelled after the timeout.",
                                 displayName = "Airlock 2FA Passcode Fallback")
    @GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
    private boolean airlock2FAPasscodeFallback;

    /**
     * Stored as text. afterConfigActivation converts it once with
     * SsoCredentialRadiusAttribute.getFromName into ssoAttributeObj, which toConfigInfo passes on;
     * a null value gives Optional.empty().
     */
    @StringProperty(optional = true,
                                 allowedValues = {"Class", "Filter-Id"},
                                 description = "If this attribute is set, the RADIUS server includes the plain password credential in an attribute in the RADIUS Access-Accept response when "
                                               + "authentication succeeded." + "<br/>"
                                               + " The corresponding RADIUS attribute is used to transport the password to the RADIUS client. (The \"Class\" attribute has id 25, the \"Filter-Id\" attribute has id 11)."
                                               + " Leave this property empty (or do not define the property) to turn this feature off. <p>"
                                               + "<b>CAUTION</b>: If the feature is used, the password is sent <em>in plaintext</em> to the RADIUS client. This may be a security risk depending on the setup. "
                                               + "</p>")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String ssoAttribute;

    /**
     * Optional. It reaches the handler as Optional.ofNullable, so leaving it unset yields an empty
     * Optional in the config info.
     */
    @PluginProperty(optional = true,
                            description = "Use this property to enable returning of user roles with ACCEPT messages. "
                                          + "This enables the Radius client to enforce authorization decisions made by Airlock IAM. "
                                          + "If the property is undefined, no roles are returned.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private RadiusRolesConfiguration radiusRolesConfiguration;

    /**
     * Passed to the config info as logRadiusRequestsOnInfo. The receive loop itself logs request
     * details only at debug level and does not read this flag.
     */
    @BooleanProperty(optional = true,
                                 defaultValue = "false",
                                 description = "If enabled, all RADIUS requests are logged together with the client IP, NAS-Identifier and username. "
                                               + "The log is written with INFO level.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean logRadiusRequests;

    /**
     * Limit on sessionTable, enforced in registerSession. With 13 added, it is also the initial
     * capacity when the table is first created; for example, 4096 gives 4109.
     */
    @IntegerProperty(optional = true,
                                 defaultValue = 4096,
                                 minValue = 10,
                                 exampleValues = {1024, 4096, 10240},
                                 description = "Determines the maximum number of open authentication sessions "
                                               + "that are kept in the Radius server. "
                                               + "<p> This value should be increased in high-traffic situations if authentication sessions are lost."
                                               + "</p>")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int sessionTableSize;

    /**
     * Limit on retransmissionTable, enforced in isRetransmittedRequest. With 13 added, it is also
     * the initial capacity of that table on first activation.
     */
    @IntegerProperty(optional = true,
                                 defaultValue = 1024,
                                 minValue = 10,
                                 exampleValues = {1024, 4096, 10240},
                                 description = "Determines the maximum number of handled packet that are kept in "
                                               + "the Radius server in order to detect retransmissions of packets. "
                                               + "<p> This value should be increased in high-traffic situations "
                                               + "when retransmitted packets are not detected and "
                                               + "requests are therefore answered twice. "
                                               + "</p>")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int retransmissionTableSize;

    /**
     * Window in milliseconds that isRetransmittedRequest compares against the age of a stored
     * signature. A younger entry makes the request count as a retransmission.
     */
    @LongProperty(optional = true,
                                 defaultValue = DEFAULT_RETRANSMISSION_INTERVAL_MILLILS,
                                 exampleValues = {1000L, 10000L, DEFAULT_RETRANSMISSION_INTERVAL_MILLILS},
                                 minValue = 1,
                                 description = "Determines the maximum number of milliseconds between two "
                                               + "identical looking requests such that they are still "
                                               + "considered to be the same request (retransmission). "
                                               + "<p> This value should be increased when a Radius client "
                                               + "sends retransmissions after more than the indicated time. "
                                               + "The value should be lowered if Radius requests are ignored "
                                               + "because identical requests are sent within the indicated amount of milliseconds."
                                               + "</p>")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private long retransmissionIntervalMillis;

    /**
     * Size of each receive buffer allocated in run(). It is read again whenever a fresh buffer is
     * allocated, so a new value applies from the next allocation. DatagramSocket discards any
     * bytes of a datagram beyond the buffer length.
     */
    @IntegerProperty(optional = true,
                                 defaultValue = 8192,
                                 minValue = 1,
                                 exampleValues = {4096, 8192, 16384},
                                 description = "Determines the maximum size of a received UDP packet in bytes. "
                                               + "<p>" + "\t"
                                               + "This value should be increased if you experience "
                                               + "problems because receiving only parts extraodinaryly long "
                                               + "Radius packets. "
                                               + "</p>")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int packetBufferSize;

    /**
     * Passed unchanged into every RadiusServerConfigInfo; the shown code does not act on it
     * itself.
     */
    @BooleanProperty(optional = true,
                                 defaultValue = "false",
                                 description = "Specifies if the RSA/ACE compatibility mode should be used or not. "
                                               + "If set to \"TRUE\", this server behaves like a RSA/ACE service would "
                                               + "(important for some clients to distinguish next-token-mode"
                                               + " from new-pin-mode)."
                                               + "<br/> When this mode is enabled, only authenticators that"
                                               + " return ACE-like responses can be used. "
                                               + "It can - for example - be used in combination with challenge-response authenticators.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean useRsaAceCompatibilityMode;

    /**
     * Wrapped with Optional.ofNullable in toConfigInfo, so a null value reaches the handler as an
     * empty Optional.
     */
    @StringProperty(optional = true,
                                 exampleValues = {"_RejectedUser"},
                                 minLength = 4,
                                 description = "<p>Allows definition of a static test user for external monitoring of the Radius service. All login attempts with the static test user "
                                               + "are rejected immediately without generating logfile entries. Even if the log level is set to DEBUG and option \"logRadiusRequests\" is enabled, "
                                               + "requests with the static test user will not be logged.</p>"
                                               + "<p><b>Note:</b> The static test user name must not coincide with an existing user name. Otherwise, the corresponding user will not be able to log "
                                               + "in.</p> ")
    @GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
    private String staticRejectedUser;

    /**
     * Passed as is, and used by toConfigInfo as the replacement when
     * accessAcceptPasswordChangedReplyMessage is blank.
     */
    @StringProperty(optional = true,
                                 defaultValue = "Login successful.",
                                 exampleValues = {"Authentication successful", "Access granted"},
                                 description = "Specifies the reply message sent with an Access-Accept response."
                                               + "<br/> "
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, no reply message will be included in Access-Accept responses.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String accessAcceptReplyMessage;

    /**
     * toConfigInfo uses this value only when it is not blank. A null, empty or whitespace value is
     * replaced by accessAcceptReplyMessage.
     */
    @StringProperty(optional = true,
                                 defaultValue = "Login and password change successful.",
                                 exampleValues = {"Authentication after password change successful", "Access after password change granted"},
                                 description = "Specifies the reply message sent with an Access-Accept response"
                                               + " after the password has been changed successfully."
                                               + "<br/> "
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, property \"Access Accept Reply Message\" will be included in Access-Accept responses.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String accessAcceptPasswordChangedReplyMessage;

    /**
     * Passed on as its own option and also used by toConfigInfo in place of either lock message
     * when that message is blank.
     */
    @StringProperty(optional = true,
                                 defaultValue = "Login failed.",
                                 exampleValues = {"Authentication failed", "Access denied"},
                                 description = "Specifies the reply message sent with an Access-Denied response."
                                               + "<br/> "
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, no reply message will be included in Access-Denied responses.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String accessDeniedReplyMessage;

    /**
     * If this value is null, empty or whitespace, toConfigInfo sends accessDeniedReplyMessage
     * instead, whatever that holds. Both null gives Optional.empty().
     */
    @StringProperty(
                                 optional = true,
                                 defaultValue = "Your user account is locked.",
                                 exampleValues = {"Account locked.",
                                                  "Your account has been locked for security reasons. Please contact our hotline."},
                                 description = "Specifies the reply message sent with an Access-Denied response because the user"
                                               + " account is locked."
                                               + "<br/> "
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, the general access denied message (see separate property) is used."
                    )
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String userLockedReplyMessage;

    /**
     * Falls back to accessDeniedReplyMessage in the same way as userLockedReplyMessage, through
     * StringUtils.defaultIfBlank in toConfigInfo.
     */
    @StringProperty(optional = true,
                                 defaultValue = "Your user account has been locked temporarily. Please try again in a few minutes.",
                                 exampleValues = "Account temporarily locked; please try again in a few minutes.",
                                 description = "Specifies the reply message sent with an Access-Denied response because the user"
                                               + " account is temporarily locked. This only happens if Temporary Locking settings and the user persister are configured."
                                               + "<br/> "
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, the general access denied message (see separate property) is used."
                    )
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String userTemporarilyLockedReplyMessage;

    /**
     * This message and the challenge and password messages that follow go through
     * Optional.ofNullable only. Null becomes empty, while an empty string stays a present value,
     * and no fallback applies to them.
     */
    @StringProperty(
                                 optional = true,
                                 defaultValue = "Access denied. Not enough access rights.",
                                 exampleValues = {"Not authorized.",
                                                  "Not enough rights"},
                                 description = "Specifies the reply message sent with an Access-Denied response because the user is not authorized "
                                               + "(not enough rights)." + "<br/> "
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, no reply message will be included in the responses."
                    )
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String notAuthorizedReplyMessage;

    @StringProperty(optional = true,
                                 defaultValue = "Please wait for the NEXT token and enter it.",
                                 exampleValues = {"Enter next token", "Please wait for next token and enter it"},
                                 description = "Specifies the reply message sent with an Access-Challenge response when in next-token mode."
                                               + "<br/> "
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, no reply message will be included in Access-Challenge responses.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String nextTokenModeReplyMessage;

    @StringProperty(optional = true,
                                 defaultValue = "Please choose a new PIN.",
                                 exampleValues = {"Set new PIN", "Please set a new PIN"},
                                 description = "Specifies the reply message sent with an Access-Challenge response when in new-pin mode."
                                               + "<br/> "
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, no reply message will be included in Access-Challenge responses.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String newPinReplyMessage;

    @StringProperty(optional = true,
                                 defaultValue = "PIN accepted. Please wait for the NEXT token and enter it.",
                                 exampleValues = {"PIN Accepted. Enter next token",
                                                  "PIN changed. Please wait for next token and enter it"},
                                 description = "Specifies the reply message sent with an Access-Challenge response"
                                               + " when in pin-accepted state."
                                               + "<br/> "
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, no reply message will be included in Access-Challenge responses.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String pinAcceptedReplyMessage;

    @StringProperty(optional = true,
                                 defaultValue = "Please enter next token.",
                                 exampleValues = {"Please enter next token. Last used token: ${LAST_USED_TOKEN}", "Enter token"},
                                 description = "Specifies the reply message sent with an Access-Challenge response when a token is required. "
                                               + "Use the variable ${LAST_USED_TOKEN} to include the last used token (may be an empty string!)."
                                               + "<br/>"
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, no reply message will be included in Access-Challenge responses.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String tokenRequiredReplyMessage;

    @StringProperty(optional = true,
                                 defaultValue = "No authentication token has been assigned to your account.",
                                 exampleValues = "No token has been assigned to your account. Please contact the hotline.",
                                 description = "Specifies the reply message sent with an Access-Denied response"
                                               + " when a required credential is not assigned to the user."
                                               + " If not set, no reply message will be included in the Access-Denied response.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String credentialUnassignedReplyMessage;

    @StringProperty(optional = true,
                                 defaultValue = "Please enter token at position ${INDEX}.",
                                 exampleValues = {"Please enter token at position ${INDEX}", "Enter TAN at index ${INDEX}"},
                                 description = "Specifies the reply message sent with an Access-Challenge response when an index challenge is sent. "
                                               + "This is the case when the underlying authenticator asks for a specific token and references it by an index. "
                                               + "Use the variable ${INDEX} to include the index number in the message."
                                               + "<br/>" + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, no reply message will be included in Access-Challenge responses.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String indexChallengeReplyMessage;

    @StringProperty(optional = true,
                                 defaultValue = "Please enter token(s) ${CHALLENGE_COORDINATES}.",
                                 exampleValues = {"Please enter tokens ${CHALLENGE_COORDINATES}"},
                                 description = "Specifies the reply message sent with an Access-Challenge response when a matrix challenge is"
                                               + " sent. This is the case when the underlying authenticator asks for a specific token and references"
                                               + " it by one or more coordinate pairs. Use the variable ${CHALLENGE_COORDINATES} to include the coordinate"
                                               + " pair(s) in the message. "
                                               + "<br/>"
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, no reply message will be included in Access-Challenge responses.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String matrixChallengeReplyMessage;

    @StringProperty(optional = true,
                                 defaultValue = "Please choose a new password.",
                                 exampleValues = {"Set a new password:", "Your password has expired, please choose a new password: "},
                                 description = "Specifies the reply message sent with an Access-Challenge response when asking to set a new password."
                                               + "<br/> "
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, no reply message will be included in Access-Challenge responses.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String changePasswordReplyMessage;

    @StringProperty(optional = true,
                                 defaultValue = "Please enter the new password again for confirmation.",
                                 exampleValues = {"Re-type the new password:",
                                                  "Please re-type the new password to confirm it: "},
                                 description = "Specifies the reply message sent with an "
                                               + "Access-Challenge response when asking to retype (confirm)"
                                               + " the new password."
                                               + "<br/> "
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, no reply message will be included in Access-Challenge responses.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String confirmPasswordReplyMessage;

    @StringProperty(optional = true,
                                 defaultValue = "The passwords do not match. Please login again.",
                                 exampleValues = {"Passwords do not match. Login again.",
                                                  "The new password did not match its confirmation. Please login again."},
                                 description = "Specifies the reply message sent with an Access-Denied response when the new password and its "
                                               + "confirmation do not match."
                                               + "<br/> "
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, no reply message will be included in Access-Denied responses.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String passwordsDoNotMatchReplyMessage;

    @StringProperty(optional = true,
                                 defaultValue = "The new password has not been accepted because it violates the password policy.",
                                 exampleValues = {"Password not accepted.",
                                                  "The new password could not be accepted because it does not meet the requirements for new passwords."},
                                 description = "Specifies the reply message sent with an Access-Denied response when the new password could not be accepted "
                                               + "because of password policy violations."
                                               + "<br/> "
                                               + "Some RADIUS clients (such as keyboard-interactive authentication) may display this to the user. "
                                               + "Other clients may make their behavior dependent on this message. "
                                               + "<p/>"
                                               + "If not set, no reply message will be included in Access-Denied responses.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String passwordNotAcceptedReplyMessage;

    @StringProperty(
                                 optional = true,
                                 defaultValue = "Please proceed authentication on your authentication device and press the login button when finished.",
                                 exampleValues = "Please proceed authentication on the mobile phone and press the login button when finished.",
                                 description = "If property \"Blocking If Asynchronous\" is FALSE, the service forwards 'authentication pending' results "
                                               + "directly to the radius client in form of a challenge response. This is the message that is displayed to the "
                                               + "user in that case. The actual reply to the challenge is ignored and the state of the authentication is checked"
                                               + " again."
                    )
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String asynchronousReplyMessage;

    /**
     * Passed to toConfigInfo directly, without an Optional wrapper, unlike most of the optional
     * settings.
     */
    @PluginListProperty(
                                 optional = true,
                                 description = "Username transformers may transform the name received in a Radius request into the single unique user ID required"
                                               + " for the authentication process. "
                                               + "<br />The transformation of a username takes place before the authenticator reads the user from persistency layer. "
                                               + "Transfomers can be chained, i.e. a first transformer could normalize the original name, after which the next "
                                               + "transformer looks up the normalized name in a database for eventual transformation matches. "
                                               + "<br />In addition to the above description of chaining, a transformer can also signal that it already found the final "
                                               + "user ID and that the transformation must stop here.<br/>"
                                               + "For further details please refer to the documentation of the username transformer plugins. ",
                                 displayName = "Username Transformation"

                    )
    @GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
    private List<UsernameTransformer> usernameTransformers;


    /**
     * Wrapped with Optional.ofNullable in toConfigInfo.
     */
    @StringProperty(optional = true,
                                 defaultValue = "Please choose:",
                                 exampleValues = "Please choose:",
                                 description = "Message displayed when the user is required to select a token from the given list.")
    @GroupProperty(groupIdentifier = REPLY_MESSAGE_SETTINGS)
    private String tokenSelectionChoiceMessage;

    /**
     * Copied unchanged into each RadiusServerConfigInfo.
     */
    @BooleanProperty(optional = true,
                             defaultValue = "false",
                             description = "Pass on the password to the authenticator as if it is a token code.")
    @GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
    private boolean usePasswordAsToken;

    /**
     * Passed to toConfigInfo directly, like usernameTransformers, without an Optional wrapper.
     */
    @PluginListProperty(
                                 optional = true,
                                 description = "The accept modifiers may modify the final RADIUS accept packet before it is sent to the client.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<RadiusResponseModifier> acceptModifiers;


    //
    // --- FIELDS -----------------------------------------------------------
    //

    /**
     * Cache for socket's IP address if set.
     */
    private InetAddress interfaceAddress;

    /**
     * The parsed value of {@code ssoAttribute}.
     */
    private Optional<SsoCredentialRadiusAttribute> ssoAttributeObj;

    /**
     * The UDP socket the service binds to. This member is non-null during the
     * lifetime of the server thread.
     */
    private DatagramSocket socket;

    /**
     * Synchronization object for sending packets via the socket.
     */
    private final Object sendLock = new Object();

    /**
     * This is the table that maps Radius session ids to AuthenticationState.
     */
    private Map<RadiusSessionId, AuthenticationState> sessionTable;

    /**
     * This is the table that stores the signatures of handled packets.
     * It is used to detect retransmissions of Radius requests.
     */
    private Map<String, Long> retransmissionTable;

    /**
     * Counts the number of received packets. (includes invalid packets)
     */
    private long receivedPackets;

    /**
     * Synchronization object for receivedPackets.
     */
    private final Object receivedPacketsLock = new Object();

    /**
     * Counts the number of handled packets. (Does not include invalid packets)
     */
    private long handledPackets;

    /**
     * Synchronization object for handledPackets.
     */
    private final Object handledPacketsLock = new Object();

    /**
     * Counts the number of invalid packets.
     */
    private long invalidPackets;

    /**
     * Synchronization object for invalidPackets.
     */
    private final Object invalidPacketsLock = new Object();

    /**
     * Counts the number of retransmitted Requests.
     */
    private long retransmittedRequests;

    /**
     * Synchronization object for retransmittedRequests.
     */
    private final Object retransmittedRequestsLock = new Object();

    /**
     * No-argument constructor. All properties keep their Java defaults (0, false, null) here, and
     * the runtime tables stay null until afterConfigActivation creates them.
     */
    @SuppressFBWarnings(justification = "generated code")
    public RadiusServiceConfigBase() {
    }

    /**
     * Stores each argument in the field of the same name without checks. It does not resolve the
     * interface, build the tables or parse ssoAttribute, so afterConfigActivation must still run
     * before packets or sessions are handled.
     */
    protected RadiusServiceConfigBase(
            int port,
            String interfaceIp,
            boolean enforceMessageAuthenticator,
            String sharedSecret,
            Authenticator authenticator,
            TemporaryLockingSettings temporaryLockingSettings,
            UserPersister userPersister,
            RadiusAuthorizationConfig authorizationSettings,
            String charsetForPassword,
            boolean blockingIfAsynchronous,
            int authenticatorPollingIntervalMillis,
            int authenticatorPollingTimeoutSecs,
            boolean airlock2FAPasscodeFallback,
            String ssoAttribute,
            RadiusRolesConfiguration radiusRolesConfiguration,
            boolean logRadiusRequests,
            int sessionTableSize,
            int retransmissionTableSize,
            long retransmissionIntervalMillis,
            int packetBufferSize,
            boolean useRsaAceCompatibilityMode,
            String staticRejectedUser,
            String accessAcceptReplyMessage,
            String accessAcceptPasswordChangedReplyMessage,
            String accessDeniedReplyMessage,
            String userLockedReplyMessage,
            String userTemporarilyLockedReplyMessage,
            String notAuthorizedReplyMessage,
            String nextTokenModeReplyMessage,
            String newPinReplyMessage,
            String pinAcceptedReplyMessage,
            String tokenRequiredReplyMessage,
            String credentialUnassignedReplyMessage,
            String indexChallengeReplyMessage,
            String matrixChallengeReplyMessage,
            String changePasswordReplyMessage,
            String confirmPasswordReplyMessage,
            String passwordsDoNotMatchReplyMessage,
            String passwordNotAcceptedReplyMessage,
            String asynchronousReplyMessage,
            List<UsernameTransformer> usernameTransformers,
            String tokenSelectionChoiceMessage,
            boolean usePasswordAsToken,
            List<RadiusResponseModifier> acceptModifiers) {
        this.port = port;
        this.interfaceIp = interfaceIp;
        this.enforceMessageAuthenticator = enforceMessageAuthenticator;
        this.sharedSecret = sharedSecret;
        this.authenticator = authenticator;
        this.temporaryLockingSettings = temporaryLockingSettings;
        this.userPersister = userPersister;
        this.authorizationSettings = authorizationSettings;
        this.charsetForPassword = charsetForPassword;
        this.blockingIfAsynchronous = blockingIfAsynchronous;
        this.authenticatorPollingIntervalMillis = authenticatorPollingIntervalMillis;
        this.authenticatorPollingTimeoutSecs = authenticatorPollingTimeoutSecs;
        this.airlock2FAPasscodeFallback = airlock2FAPasscodeFallback;
        this.ssoAttribute = ssoAttribute;
        this.radiusRolesConfiguration = radiusRolesConfiguration;
        this.logRadiusRequests = logRadiusRequests;
        this.sessionTableSize = sessionTableSize;
        this.retransmissionTableSize = retransmissionTableSize;
        this.retransmissionIntervalMillis = retransmissionIntervalMillis;
        this.packetBufferSize = packetBufferSize;
        this.useRsaAceCompatibilityMode = useRsaAceCompatibilityMode;
        this.staticRejectedUser = staticRejectedUser;
        this.accessAcceptReplyMessage = accessAcceptReplyMessage;
        this.accessAcceptPasswordChangedReplyMessage = accessAcceptPasswordChangedReplyMessage;
        this.accessDeniedReplyMessage = accessDeniedReplyMessage;
        this.userLockedReplyMessage = userLockedReplyMessage;
        this.userTemporarilyLockedReplyMessage = userTemporarilyLockedReplyMessage;
        this.notAuthorizedReplyMessage = notAuthorizedReplyMessage;
        this.nextTokenModeReplyMessage = nextTokenModeReplyMessage;
        this.newPinReplyMessage = newPinReplyMessage;
        this.pinAcceptedReplyMessage = pinAcceptedReplyMessage;
        this.tokenRequiredReplyMessage = tokenRequiredReplyMessage;
        this.credentialUnassignedReplyMessage = credentialUnassignedReplyMessage;
        this.indexChallengeReplyMessage = indexChallengeReplyMessage;
        this.matrixChallengeReplyMessage = matrixChallengeReplyMessage;
        this.changePasswordReplyMessage = changePasswordReplyMessage;
        this.confirmPasswordReplyMessage = confirmPasswordReplyMessage;
        this.passwordsDoNotMatchReplyMessage = passwordsDoNotMatchReplyMessage;
        this.passwordNotAcceptedReplyMessage = passwordNotAcceptedReplyMessage;
        this.asynchronousReplyMessage = asynchronousReplyMessage;
        this.usernameTransformers = usernameTransformers;
        this.tokenSelectionChoiceMessage = tokenSelectionChoiceMessage;
        this.usePasswordAsToken = usePasswordAsToken;
        this.acceptModifiers = acceptModifiers;
    }

    @Override
    public final String getName() {
        // Fixed name, used in the start and stop log lines of run().
        return "Legacy RADIUS Service";
    }

    @Override
    public final String getThreadName() {
        return "Radius";
    }

    /**
     * Returns the number of handled packets. (does not include invalid packets).
     * @return the number of handled packets.
     */
    public final long numberOfHandledPackets() {
        // Each counter has its own lock, so bumping one never waits for another. Locking also
        // ensures that reads of these 64-bit fields see a whole and current value from other
        // threads, which plain long fields do not guarantee.
        synchronized (handledPacketsLock) {
            return handledPackets;
        }
    }

    /**
     * Increases the number of handled packets.
     */
    @Override
    public final void increaseNumberOfHandledPackets() {
        // Declared by RadiusCallerService. The receive loop never calls it, so this count depends
        // on the handlers that do.
        synchronized (handledPacketsLock) {
            handledPackets++;
        }
    }

    /**
     * Returns the number of received packets.
     * @return the number of received packet.
     */
    public final long numberOfReceivedPackets() {
        // Read under the same lock that increaseNumberOfReceivedPackets uses.
        synchronized (receivedPacketsLock) {
            return receivedPackets;
        }
    }

    /**
     * Increases the number of received packets.
     */
    public final void increaseNumberOfReceivedPackets() {
        // Called once after each successful receive in run(), before parsing, so this count
        // includes invalid and retransmitted packets.
        synchronized (receivedPacketsLock) {
            receivedPackets++;
        }
    }

    /**
     * Returns the number of received invalid packets.
     * @return the number of received invalid packets.
     */
    public final long numberOfInvalidPackets() {
        // Read under the same lock that increaseNumberOfInvalidPackets uses.
        synchronized (invalidPacketsLock) {
            return invalidPackets;
        }
    }

    /**
     * Increases the number of received invalid packets.
     */
    @Override
    public final void increaseNumberOfInvalidPackets() {
        // Called by run() for datagrams that fail to parse and for IOExceptions during receive.
        // Handlers can also call it through RadiusCallerService.
        synchronized (invalidPacketsLock) {
            invalidPackets++;
        }
    }

    /**
     * Returns the number of received Requests that are likely to be retransmitted requests.
     * @return the number of received retransmitted requests.
     */
    public final long numberOfRetransmittedRequests() {
        // Read under the same lock that increaseNumberOfRetransmittedRequests uses.
        synchronized (retransmittedRequestsLock) {
            return retransmittedRequests;
        }
    }

    /**
     * Increases the number of received retransmitted requests.
     */
    public final void increaseNumberOfRetransmittedRequests() {
        // Called by run() each time isRetransmittedRequest reports a repeat. Such packets count as
        // received but are never handed to a worker.
        synchronized (retransmittedRequestsLock) {
            retransmittedRequests++;
        }
    }

    /**
     * Workers send their replies through here. The null check covers calls made before run() has
     * bound the first socket. After run() ends, the field still refers to the closed socket, and
     * DatagramSocket.send then throws SocketException.
     */
    @Override
    public final void sendUdpPacket(DatagramPacket packet) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("Service not yet started.");
        }

        // Taking sendLock keeps a send from overlapping the run loop while it closes and replaces
        // the socket under the same lock. It also serializes concurrent sends from several
        // workers.
        synchronized (sendLock) {
            socket.send(packet);
        }
    }


    /**
     * Static validator run on a plugin configuration before it is activated; it reads configured
     * values, not the instance fields.
     */
    @ConfigurationValidator
    static void validateConfiguration(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment)
            throws ConfigurationException {
        // The checks run in this order and the first failure throws, so a later problem is
        // reported only after the earlier one is resolved.
        checkTemporaryLockingWithPersister(config, env, context);
        checkInterfaceIp(config, env, context, validationEnvironment);
        checkCharsetForPassword(config, env, context);
    }

    /**
     * Reads the configured plugin values through PluginPropertyValueReader rather than the
     * injected fields, because this static method has no instance to read from.
     */
    private static void checkTemporaryLockingWithPersister(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context)
            throws ConfigurationException {
        PluginConfiguration lockingSettings = PluginPropertyValueReader.effectivePluginPropertyValue(
            config,
            TEMPORARY_LOCKING_SETTINGS,
            env,
            context);
        PluginConfiguration persister = PluginPropertyValueReader.effectivePluginPropertyValue(config, USER_PERSISTER_FIELD, env, context);

        // Fails only when the locking configuration requires a persister and none is configured. A
        // persister without locking, or locking that needs no persister, passes.
        if (TemporaryLockingSettings.requiresUserPersister(lockingSettings, env, context) && (persister == null)) {
            throw new MandatoryPropertyMissingException(USER_PERSISTER_FIELD, config, env, context);
        }
    }

    private static void checkInterfaceIp(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment valEnv)
            throws ConfigurationException {
        String interfaceIpString = StringPropertyValueReader.effectiveStringConfigValue(config, INTERFACE_IP_FIELD, env, context);
        // A blank value means listening on all interfaces, so no lookup is needed. For any
        // environment other than Environment.CURRENT_VM, the lookup is skipped, so a name this
        // host cannot resolve never fails that validation.
        if (StringUtils.isNotBlank(interfaceIpString) && (valEnv == Environment.CURRENT_VM)) {
            // logical checks only make sense against the current environment,
            // not against potentially different environments
            try {
                // Only the success of the lookup matters, and the result is discarded. A hostname
                // passes when it resolves on this host, which may involve a DNS query.
                InetAddress.getByName(interfaceIpString);
            } catch (UnknownHostException e) {
                // Reports the lookup failure against the interfaceIp property and keeps the
                // UnknownHostException as the cause.
                throw new PropertyConstraintViolationException(
                    INTERFACE_IP_FIELD,
                    config,
                    env,
                    context,
                    "Host or IP \"" + interfaceIpString + "\" not valid.",
                    e);
            }
        }
    }

    private static void checkCharsetForPassword(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context)
            throws ConfigurationException {
        // charsetForPassword() later passes any non-blank name straight to Charset.forName, which
        // throws for unknown names; this validation checks the name first.
        CharsetValidator.validateOptionalCharsetProperty(CHARSET_FOR_PASSWORD_FIELD, config, env, context);
    }

    /**
     * Runs after the properties are set and prepares the runtime state that run(),
     * isRetransmittedRequest and the session methods read. Any failure is reported as
     * InitializeException.
     */
    @AfterConfigActivation
    void afterConfigActivation() throws InitializeException {
        // Initialises the shared server context before any packet can reach
        // IamRadiusServerContext.parseUdpPacket in run().
        IamRadiusServerContext.initializeRadiusServerContext();

        // cache socket address
        if (interfaceIp != null) {
            try {
                // The address is resolved once here instead of per bind. A name that no longer
                // resolves fails activation rather than the running loop. The variable is
                // cleared when interfaceIp is not set.
                interfaceAddress = InetAddress.getByName(interfaceIp);
            } catch (UnknownHostException e) {
                // An unresolvable name aborts activation, with the name in the message.
                // interfaceAddress keeps its previous value, because the assignment never happens.
                throw new InitializeException("Invalid interface hostname or IP \"" + interfaceIp + "\".", e);
            }
        } else {
            // A null address no longer matches the address recorded by the run loop, so its next
            // pass rebinds on the wildcard address.
            interfaceAddress = null;
        }

        // The tables are created only on the first activation, so later activations keep open
        // sessions and known signatures. The initial capacity stays as set then, while the size
        // limits are read on each insert and follow the new setting.
        if (sessionTable == null) {
            // Example: a sessionTableSize of 4096 gives an initial capacity of 4109. HashMap
            // rounds this up to 8192 buckets with a resize threshold of 6144, so filling the table
            // to its 4096 limit never rehashes. LinkedHashMap keeps insertion order, which
            // registerSession relies on to find the oldest entry.
            sessionTable = new LinkedHashMap<RadiusSessionId, AuthenticationState>((sessionTableSize + 13));
        }

        if (retransmissionTable == null) {
            // Same layout for the signatures: the default of 1024 gives a capacity of 1037, which
            // rounds up to 2048 buckets with a threshold of 1536, above the limit.
            retransmissionTable = new LinkedHashMap<String, Long>((retransmissionTableSize + 13));
        }

        // cache parsed radius attribute
        ssoAttributeObj = Optional.ofNullable(ssoAttribute).map(SsoCredentialRadiusAttribute::getFromName);
        
    	// register the password policy with the password service
    	if (getPasswordService().isPresent() && getPasswordPolicy().isPresent()) {
    		// Runs only when the subclass supplies both a password service and a policy; otherwise
    		// nothing is registered and no error is raised.
    		try {
				getPasswordService().get().setPasswordPolicy(getPasswordPolicy().get());
			} catch (PasswordServiceException e) {
				// Turns the password service failure into an activation failure, keeping the
				// service's message and cause.
				throw new InitializeException("Error registering password policies with password service plugin: " + e.getMessage(), e);
			}
    	}
    }

    /**
     * Blocking service loop. It returns only after a stop request is seen, after creating or
     * configuring a socket fails, or when a RuntimeException escapes outside the per-packet try.
     */
    @Override
    public final void run() {

        LOG.info("Service " + getName() + " is starting to run");
        setRunning(true);

        // -1 never equals a valid port (0 to 65535), so the first pass always binds.
        int currentListenerPort = -1;
        // Cleared first, so sendUdpPacket rejects replies until the new socket is bound instead of
        // using a socket left from an earlier run.
        this.socket = null;
        // Address the current socket is bound to. It is compared with interfaceAddress by
        // reference, so null matches only an unset interface.
        InetAddress currentInetAddress = null;

        try {
            try {

                // The first buffer is sized from packetBufferSize at start; later buffers are
                // allocated according to the dirty flag below.
                byte[] receiveBuffer = new byte[packetBufferSize];
                DatagramPacket udpPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                // True once a datagram has been received into the current buffer. A timeout leaves
                // it false, so the same buffer and packet are reused without allocation.
                boolean receiveBufferDirty = false;
                // Checked once per pass. Because receive times out every 100 ms, a stop request is
                // noticed within about that time.
                while (!isStopping()) {

                    // Allow to switch port and IP on the fly
                    synchronized (this.sendLock) {
                        // Rebinds when the port or the resolved address has changed since the last
                        // bind, for example after a new activation. The lock keeps workers from
                        // sending while the socket is closed and replaced.
                        if ((currentListenerPort != port) || (currentInetAddress != interfaceAddress)) {
                            if (this.socket != null) {
                                LOG.info(LogTypes.SERVER_INFO_SYS,
                                    "Radius Service stops listening on port " + this.socket.getLocalPort() + " (UDP)");
                                // The old socket is closed before the new bind, so the same port
                                // can be bound again.
                                this.socket.close();
                            }
                            if (interfaceAddress == null) {
                                // With no address, DatagramSocket binds to the wildcard address
                                // and receives on all local interfaces.
                                this.socket = new DatagramSocket(port);
                                LOG.info(
                                    LogTypes.SERVER_INFO_SYS,
                                    "Radius Service starts listening on port " + this.socket.getLocalPort()
                                                            + " (UDP) on all local interfaces");
                            } else {
                                // Binds to the address cached at activation; interfaceIp is not
                                // resolved again here.
                                this.socket = new DatagramSocket(port, interfaceAddress);
                                LOG.info(LogTypes.SERVER_INFO_SYS, "Radius Service starts listening on port "
                                                            + this.socket.getLocalPort() + " (UDP) on interface \""
                                                            + this.socket.getLocalAddress() + "\"");
                            }

                            // Applied to every new socket. With the default timeout of 0, receive
                            // would block indefinitely, and the loop could not notice a stop
                            // request or a configuration change while idle.
                            this.socket.setSoTimeout(SERVER_SOCKET_SO_TIMEOUT);
                            // Recorded only after a successful bind. If binding throws, the
                            // IOException leaves the loop through the outer catch, and these
                            // values are never used.
                            currentListenerPort = port;
                            currentInetAddress = interfaceAddress;
                        }
                    } // synchronized (sendLock)

                    try {
                        // A fresh DatagramPacket also restores the full receive length, which
                        // receive shrinks to the size of the last datagram, and it picks up a
                        // changed packetBufferSize.
                        if (receiveBufferDirty) {
                            // The receiveBuffer might be in use by a now running task.
                            receiveBuffer = new byte[packetBufferSize];
                            udpPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                            receiveBufferDirty = false;
                        }

                        // wait for next packet and parse into a valid radius packet
                        this.socket.receive(udpPacket);
                        // Set before parsing, so even invalid or retransmitted packets cause a
                        // fresh buffer on the next pass.
                        receiveBufferDirty = true;
                        increaseNumberOfReceivedPackets();
                        // The debug check keeps the message string from being built when debug
                        // logging is off.
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Received UDP packet of size " + udpPacket.getLength() + " from \""
                                                        + udpPacket.getAddress() + ":" + udpPacket.getPort() + "\"");
                        }
                        //
                        // parse packet
                        //
                        IamRadiusServerPacket radiusPacket;
                        try {
                            // Parsing uses the current shared secret, password charset and
                            // enforcement flag. Because charsetForPassword() is evaluated inside
                            // this try, an unusable charset name is caught here too, and the
                            // packet is counted as invalid.
                            radiusPacket = IamRadiusServerContext.parseUdpPacket(
                                udpPacket,
                                sharedSecret,
                                this.charsetForPassword(),
                                enforceMessageAuthenticator);
                        } catch (IamRadiusServerException | RuntimeException e) {
                            // We received a packet that is not a radius packet
                            LOG.info(LogTypes.SERVER_INFO_SYS, "Received UDP packet from \""
                                                        + udpPacket.getAddress()
                                                        + "\" that is not a valid RADIUS packet (" + e.getMessage()
                                                        + "). Ignored packet.");
                            // Invalid packets count as received and as invalid, but never as
                            // handled.
                            increaseNumberOfInvalidPackets();
                            // continue skips the retransmission check, so a malformed packet never
                            // takes a slot in retransmissionTable.
                            continue;
                        }

                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Packet from \"" + udpPacket.getAddress() + ":" + udpPacket.getPort()
                                                        + "\" is a RADIUS packet: " + radiusPacket.asLogString());
                        }

                        //
                        // Is the packet actually a retransmission of a pending request?
                        // Retransmission detection is based on the sending IP, the sending port and
                        // the request identifier.
                        //
                        if (this.isRetransmittedRequest(radiusPacket, udpPacket.getAddress(), udpPacket.getPort())) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Ignoring radius request from \""
                                                            + udpPacket.getAddress()
                                                            + ":"
                                                            + udpPacket.getPort()
                                                            + "\" because the request is considered to be a"
                                                            + " retransmitted request and is already being processed.");
                            }
                            // A repeat is counted and dropped; this loop sends no reply for it.
                            increaseNumberOfRetransmittedRequests();
                            continue;
                        }

                        //
                        // hand the request over to a worker thread
                        //
                        RadiusPacketHandler task = new RadiusPacketHandler(
                                this,
                                toConfigInfo(),
                                radiusPacket,
                                udpPacket.getAddress(),
                                udpPacket.getPort());

                        // A retransmission arriving while the task is still running (and has not
                        // completed/registered its response) may be handled twice.
                        // A duplicate response is accepted.
                        if (!getServer().executeTask(task, "Radius Authentication Service")) {
                            // false means no worker was available, so the request is only logged
                            // and dropped. Its signature is already in retransmissionTable, so
                            // copies retransmitted within the interval are dropped as well.
                            LOG.error(LogTypes.SERVER_INFO_SYS,
                                "Could not obtain worker thread for RADIUS request "
                                                        + LogUtil.quote(radiusPacket.asLogStringWithoutAttributes())
                                                        + ". Request has been dropped."
                                                        + " Increase Thread-Pool Size in Server to allow for more threads.");
                        }

                        //
                        // Catch RuntimeExceptions, remember that receiving a UDP packet is unreliable anyway.
                        //
                    } catch (RuntimeException e) {
                        // Catches RuntimeExceptions from the retransmission check, toConfigInfo,
                        // handler creation or task submission. The packet is lost but the loop
                        // keeps running, and the stack trace is logged at debug level only.
                        LOG.info(LogTypes.SERVER_INFO_SYS, "Error handling UDP packet from \""
                                                    + udpPacket.getAddress()
                                                    + "\": " + e.getMessage());
                        LOG.debug("Exception in radius service", e);

                        //
                        // Simply ignore socket timeouts
                        //
                    } catch (SocketTimeoutException e) {

                        //
                        // Receiving a UDP packet is unreliable anyway... ignore IO exceptions
                        //
                    } catch (IOException e) {
                        // SocketTimeoutException is a subclass of IOException, so its catch must
                        // come first; otherwise every 100 ms timeout would land here and be logged
                        // and counted as an invalid packet.
                        LOG.info(LogTypes.SERVER_INFO_SYS, "IO Exception while receiving UDP packet from \""
                                                    + udpPacket.getAddress()
                                                    + "\" (" + e.getMessage() + "). Ignored packet.");
                        // Counted as invalid even though no datagram may have been read. The
                        // address in the message is whatever the packet object holds, null if
                        // nothing has been received into it.
                        increaseNumberOfInvalidPackets();
                    }
                }
            } finally {
                // Closes whichever socket is current when the loop ends, whether it ended on a
                // stop request or on an exception.
                if (this.socket != null) {
                    LOG.info(LogTypes.SERVER_INFO_SYS,
                        "Radius Service stops listening on port " + this.socket.getLocalPort() + " (UDP)");
                    // Locks the socket object itself here, not sendLock.
                    synchronized (this.socket) {
                        this.socket.close();
                    }
                }
            }

            //
            // catch errors that prevent the service from listening for requests
            //
        } catch (IOException e) {
            // Reached when creating a socket or setting its timeout fails, for example when the
            // port is already in use. The service then stops and does not retry.
            LOG.error(LogTypes.SERVER_INFO_SYS,
                "An error occurred while waiting for Radius requests: " + e.getMessage(),
                e);
        } finally {
            //
            // the authentication service has stopped
            //
            LOG.info("Service " + getName() + " has stopped.");
            // Placed in finally, so the running flag and the stop request are reset whether the
            // loop ended normally, on an IOException or on an escaping RuntimeException.
            setRunning(false);
            setPleaseStopToFalse();
        }
    }

    /**
     * Built anew for every accepted packet from the fields as they are at that moment. Each worker
     * gets its own snapshot, and property changes take effect from the next request.
     */
    private RadiusServerConfigInfo toConfigInfo() {
        // Fallbacks: a blank password-changed accept message becomes accessAcceptReplyMessage, and
        // blank lock messages become accessDeniedReplyMessage. Example: a userLockedReplyMessage
        // of a single space with an accessDeniedReplyMessage of "Login failed." sends "Login
        // failed."; when both are null, the result is Optional.empty().
        return RadiusServerConfigInfo.builder()
                .authenticator(authenticator)
                .userPersister(Optional.ofNullable(userPersister))
                .authorizationConfig(Optional.ofNullable(authorizationSettings))
                .temporaryLockingSettings(Optional.ofNullable(temporaryLockingSettings))
                .radiusRolesConfiguration(Optional.ofNullable(radiusRolesConfiguration))
                .ssoAttribute(ssoAttributeObj)
                .passwordService(getPasswordService())
                .usernameTransformers(usernameTransformers)
                .acceptModifiers(acceptModifiers)
                .usePasswordAsToken(usePasswordAsToken)
                .isBlockingIfAsynchronous(blockingIfAsynchronous)
                .isAirlock2FAPasscodeFallback(airlock2FAPasscodeFallback)
                .useRsaAceCompatibilityMode(useRsaAceCompatibilityMode)
                .logRadiusRequestsOnInfo(logRadiusRequests)
                .authenticatorPollingTimeoutSecs(authenticatorPollingTimeoutSecs)
                .authenticatorPollingIntervalMillis(authenticatorPollingIntervalMillis)
                .staticRejectedUser(Optional.ofNullable(staticRejectedUser))
                .tokenSelectionChoiceMessage(Optional.ofNullable(tokenSelectionChoiceMessage))
                .sharedSecret(sharedSecret)
                .notAuthorizedReplyMessage(Optional.ofNullable(notAuthorizedReplyMessage))
                .accessAcceptReplyMessage(Optional.ofNullable(accessAcceptReplyMessage))
                .accessAcceptPasswordChangedReplyMessage(Optional.ofNullable(StringUtils
                        .isNotBlank(accessAcceptPasswordChangedReplyMessage) ? accessAcceptPasswordChangedReplyMessage
                                : accessAcceptReplyMessage))
                .pinAcceptedReplyMessage(Optional.ofNullable(pinAcceptedReplyMessage))
                .newPinReplyMessage(Optional.ofNullable(newPinReplyMessage))
                .nextTokenModeReplyMessage(Optional.ofNullable(nextTokenModeReplyMessage))
                .asynchronousReplyMessage(Optional.ofNullable(asynchronousReplyMessage))
                .changePasswordReplyMessage(Optional.ofNullable(changePasswordReplyMessage))
                .confirmPasswordReplyMessage(Optional.ofNullable(confirmPasswordReplyMessage))
                .passwordNotAcceptedReplyMessage(Optional.ofNullable(passwordNotAcceptedReplyMessage))
                .passwordsDoNotMatchReplyMessage(Optional.ofNullable(passwordsDoNotMatchReplyMessage))
                .userLockedReplyMessage(Optional.ofNullable(
                        StringUtils.defaultIfBlank(userLockedReplyMessage, accessDeniedReplyMessage)))
                .userTemporarilyLockedReplyMessage(
                        Optional.ofNullable(StringUtils.defaultIfBlank(userTemporarilyLockedReplyMessage,
                                accessDeniedReplyMessage)))
                .credentialUnassignedReplyMessage(Optional.ofNullable(credentialUnassignedReplyMessage))
                .accessDeniedReplyMessage(Optional.ofNullable(accessDeniedReplyMessage))
                .tokenRequiredReplyMessage(Optional.ofNullable(tokenRequiredReplyMessage))
                .indexChallengeReplyMessage(Optional.ofNullable(indexChallengeReplyMessage))
                .matrixChallengeReplyMessage(Optional.ofNullable(matrixChallengeReplyMessage))
                .serverPort(port)
                .build();
    }

    /**
     * Registers a session with its authentication state in the list of active sessions,
     * using the provided radius session id as key.
     *
     * @param radiusSessionId the RADIUS session id to be used as key
     * @param authState the AuthenticationState to be associated with that key
     */
    @Override
    public final void registerSession(RadiusSessionId radiusSessionId, AuthenticationState authState) {
        // Synchronized on the table because handlers on several worker threads may call these
        // methods. It requires afterConfigActivation to have created the table first.
        synchronized (this.sessionTable) {
            // remove the oldest session if the session table is getting to big
            if (this.sessionTable.size() >= sessionTableSize) {
                // Evicts before inserting, so the table holds at most sessionTableSize entries.
                // The first key of the LinkedHashMap is the one inserted earliest: with a limit of
                // 4096, registering the 4097th session removes the first one registered.
                // Re-putting an existing key keeps its old position.
                Iterator<RadiusSessionId> iter = this.sessionTable.keySet().iterator();
                if (iter.hasNext()) {
                    this.sessionTable.remove(iter.next());
                }
            }

            this.sessionTable.put(radiusSessionId, authState);
        }
    }

    /**
     * Returns the <code>AuthenticationState</code> associated with the given
     * <code>RadiusSessionId</code>.
     * @param  radiusSessionId the <code>RadiusSessionId</code> to look for
     * @return  the <code>AuthenticationState</code> associated with
     *          the given <code>radiusSessionId</code>
     */
    @Override
    public final AuthenticationState authenticationState(RadiusSessionId radiusSessionId) {
        // A null id is rejected rather than looked up; an id that is not in the table returns
        // null.
        if (radiusSessionId == null) {
            throw new IllegalArgumentException("radius state null");
        }
        synchronized (this.sessionTable) {
            return this.sessionTable.get(radiusSessionId);
        }
    }

    /**
     * Unregisters the <code>RadiusSessionId</code> and the associated
     * <code>AuthenticationState</code>.
     * @param radiusSessionId the <code>RadiusSessionId</code>
     */
    @Override
    public final void unregisterSession(RadiusSessionId radiusSessionId) {
        // Null is a no-op here, while authenticationState throws for it.
        if (radiusSessionId == null) {
            return;
        }
        synchronized (this.sessionTable) {
            this.sessionTable.remove(radiusSessionId);
        }
    }

    /**
     * Checks if the given radius packet and from sender and senderPort is a
     * retransmission of the previously handled request.
     *
     * @param radiusPacket the radius packet
     * @param sourceAddress the IP address of the sender
     * @param sourcePort the port address of the sender
     * @return boolean true if the request is a retransmission, false otherwise
     */
    private boolean isRetransmittedRequest(IamRadiusServerPacket radiusPacket,
                                           InetAddress sourceAddress,
                                           int sourcePort) {

        //
        // We use the weak criterion that the concatenation
        // of sender's IP and port and the radius identifier yields a retransmission
        // until a timeout occurs.
        //
        String signature = sourceAddress.toString()
                            + "|" + sourcePort
                            + "|" + radiusPacket.identifier();

        // The signature is the sender address text, its port and the request identifier, joined by
        // bars. For example, port 40000 with identifier 17 yields the address text, then 40000,
        // then 17. Two different requests that reuse identifier 17 from the same address and port
        // within the window look identical.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Checking for retransmitted Radius requests with request signature \"" + signature + "\"");
        }

        //
        // Check if we find a matching signature
        // The signatures are saved as keys in a Map and the associated
        // time of creation values.
        //
        long now = System.currentTimeMillis();
        // Thrown before activation. The RuntimeException handler in run() then logs the error and
        // drops the packet.
        if (retransmissionTable == null) {
            throw new IllegalStateException("Config not yet activated");
        }
        // No lock is taken: this private method is called only from the receive loop in run(), so
        // only that thread uses the table. Example with the default 30000 ms: first seen at
        // t=1000, the entry is stored and false is returned. At t=20000 the age of 19000 is below
        // 30000, so the result is true. At t=40000 the age of 39000 is not, so the entry is
        // refreshed to 40000 and false is returned. A detected repeat does not refresh the
        // timestamp.
        Long procTime = retransmissionTable.get(signature);
        if (procTime == null) {
            //
            // Signature is not yet contained in the map... we have a new request.
            //

            //
            // remove oldest signature if the map is getting too big
            //
            if (retransmissionTable.size() >= retransmissionTableSize) {
                // When full, one entry is evicted: the one inserted earliest. A refreshing put
                // keeps a key's original position, so a frequently refreshed signature can still
                // be the first to go.
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Retransmission table is getting to big (" + retransmissionTable.size()
                                                + "). Shortening by one.");
                }
                Iterator<String> iter = retransmissionTable.keySet().iterator();
                if (iter.hasNext()) {
                    retransmissionTable.remove(iter.next());
                }
            }

            //
            // put new signature in actual table
            //
            if (LOG.isDebugEnabled()) {
                LOG.debug("Appended Radius request with signature \"" + signature + "\" into retransmission table");
            }
            retransmissionTable.put(signature, now);
        } else {
            //
            // Signature is already in transmission table.
            //
            // Is it still up to date?
            //
            if ((now - procTime) < retransmissionIntervalMillis) {
                //
                // Yes, processed within the retransmission interval: could be a retransmitted request...
                //
                return true;
            }
            //
            // It's been more than retransmissionIntervalMillis milliseconds!
            // Some timeout occurred, so
            //    it it's a retransmitted request: it timed out anyway,
            //    So this request could be a new one from a different client
            //    behind the same Natting router.
            // In both cases: take it as a new request: replace old entry with new one
            //
            retransmissionTable.put(signature, now);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Radius request with \"" + signature
                                            + "\" found in transmission table, but too old. Replacing with current request");
            }
        }

        // Returned both for a new signature and for a stale one that has just been refreshed.
        return false;
    }

    /**
     * @return the password service or Optional.empty()
     */
    abstract Optional<PasswordService> getPasswordService();
    
    /**
     * @return the password policy or Optional.empty()
     */
    abstract Optional<PasswordPolicy> getPasswordPolicy();

    /**
     * Resolved on each call rather than cached, so a changed property applies to the next parsed
     * packet.
     */
    @Override
    public final Charset charsetForPassword() {
        if (StringUtils.isNotBlank(charsetForPassword)) {
            // Charset.forName throws for illegal or unsupported names; the validator checks the
            // configured name before activation.
            return Charset.forName(charsetForPassword);
        }
        // Null, empty or whitespace-only values fall back to the JVM default charset, which can
        // differ from host to host.
        return Charset.defaultCharset();
    }

    /**
     * {@inheritDoc}. Note: the presenter class may depend on the
     * implementation of this method.
     */
    @Override
    public final Class<RadiusServicePresenter> getPresenterClass() {
        return RadiusServicePresenter.class;
    }
}
