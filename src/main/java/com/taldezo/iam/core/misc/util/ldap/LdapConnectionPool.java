/*
 * Builds a pooled LDAP client from plugin properties and forwards every directory operation to it.
 * Each operation calls getPool, which asks the static POOL for the LoggingLDAPConnectionPool that
 * belongs to this configuration. Through the TrackableResourceSupplier methods, createResource
 * runs initialize, which parses the servers, picks plain, SSL or START_TLS transport, builds key
 * and trust managers and applies the pool and health-check settings. Static validators check
 * property combinations and open the keystore and truststore before use, and three testlet classes
 * probe TCP reach, the TLS handshake and a bind on each server. The activation hooks register and
 * deregister the instance with POOL, and pagingSupported caches the server's paged-results
 * support.
 */
package com.taldezo.iam.core.misc.util.ldap;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.infrastructure.resourcepool.ResourcePool;
import com.taldezo.iam.core.misc.util.httpclient.ConnectionTestlet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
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
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.processor.PasswordPropertyProcessor;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.CompareRequest;
import com.unboundid.ldap.sdk.CompareResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ExtendedRequest;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.GetEntryLDAPConnectionPoolHealthCheck;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModifyDNRequest;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.ReadOnlyAddRequest;
import com.unboundid.ldap.sdk.ReadOnlyCompareRequest;
import com.unboundid.ldap.sdk.ReadOnlyDeleteRequest;
import com.unboundid.ldap.sdk.ReadOnlyModifyDNRequest;
import com.unboundid.ldap.sdk.ReadOnlyModifyRequest;
import com.unboundid.ldap.sdk.ReadOnlySearchRequest;
import com.unboundid.ldap.sdk.ReferralConnector;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.ldap.sdk.RoundRobinServerSet;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchResultListener;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.StartTLSPostConnectProcessor;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFException;
import com.unboundid.util.ssl.AggregateTrustManager;
import com.unboundid.util.ssl.HostNameTrustManager;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.TrustStoreTrustManager;
import com.unboundid.util.ssl.ValidityDateTrustManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;

import static com.taldezo.iam.elog.api.LogTypes.CONFIGURATION_ERROR;
import static com.taldezo.iam.elog.api.LogTypes.SERVER_INFO_SYS;
import static com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader.propertyDisplayName;
import static org.apache.commons.lang3.StringUtils.split;

/**
 * Implements PoolingLDAPInterface purely by delegating to the shared pool, and supplies
 * ResourcePool with a way to create and close that pool. The annotations declare the configuration
 * form: the four group constants below set the order of its sections, and only the basic group
 * starts open.
 */
@Plugin(
        displayName = "LDAP Connection Pool",
        description =
                "LDAP server connection pool supporting failover with multiple servers and secure connections using "
                        + "LDAP over SSL or the START_TLS extended operation."
                        + "<p>The plugin makes use of the UnboundID LDAP SDK.</p>"
                        + "<p>Note: If several plugins share the same main connection settings (server addresses with "
                        + "ports, bind DN, SSL settings)  they also share one single connection pool.</p>"
                        + "<p>Connection Pooling</p>"
                        + "<p>This plugin manages a pool of open connections to the LDAP server. To perform an "
                        + "operation a connection is checked out of the pool, then used for the operation and "
                        + "afterward checked into the pool of available connections again.</p><p>There are several "
                        + "configuration properties that influence how these connections are managed and how "
                        + "connection errors are handled.</p>"
                        + "<p>To debug the LDAP connections set the following Java system properties:</p>"
                        + "<ul>"
                        + "<li>com.unboundid.ldap.sdk.debug.enabled=true - If set to true, LDAP debugging is enabled."
                        + "</li>"
                        + "<li>com.unboundid.ldap.sdk.debug.type=asn1,connect,exception,ldap,ldif,monitor,coding-error,"
                        + "other - If set, only the given categories will be logged.</li>"
                        + "<li>com.unboundid.ldap.sdk.debug.includeStackTrace=true - If set to true, a stack trace "
                        + "will be included with every log message.</li>"
                        + "<li>com.unboundid.ldap.sdk.debug.level=ALL - If set, only messages with a level higher"
                        + " than specified (like ALL, FINE, INFO, WARNING, ...) will be written.</li>"
                        + "<li>javax.net.debug=all - Set this property to diagnose SSL related issues.</li>"
                        + "</ul>")
@Groups(
        groupSequence = {
                LdapConnectionPool.BASIC_SETTINGS,
                LdapConnectionPool.SSL_SETTINGS,
                LdapConnectionPool.CLIENT_CERTIFICATE_SETTINGS,
                LdapConnectionPool.ADVANCED_SETTINGS
        },
        openGroups = LdapConnectionPool.BASIC_SETTINGS
)
public class LdapConnectionPool implements PoolingLDAPInterface, ResourcePool.TrackableResourceSupplier<LoggingLDAPConnectionPool> {

    // Group identifiers. Each @GroupProperty names one of them, and @Groups lists all four in
    // display order, so a group named anywhere must be one of these strings.
    static final String BASIC_SETTINGS = "Basic Settings";
    static final String CLIENT_CERTIFICATE_SETTINGS = "Client Certificate Settings";
    static final String SSL_SETTINGS = "SSL Settings";
    static final String ADVANCED_SETTINGS = "Advanced Settings";

    // Default ports for a server entry that has no ':port' part: 636 when connectionSecurity is
    // SSL, otherwise 389, which START_TLS also uses because it upgrades a plain connection. The
    // testlets compare against the same two values to reject port and security mismatches.
    private static final int LDAPS_PORT = 636;
    private static final int LDAP_PORT = 389;

    // Upper bound on chained referrals the SDK follows; it is set only when followReferrals is on.
    private static final int DEFAULT_REFERRAL_HOP_LIMIT = 5;

    // Used for setup warnings in initialize, for failures caught inside the testlets and for
    // errors while releasing connections or probing paging support.
    private static final ELogger LOG = ELoggerFactory.getLogger(LdapConnectionPool.class);

    // Each entry is 'host' or 'host:port'. initialize splits on ':' and uses only the first two
    // parts, so 'ldap.example:1389' gives host ldap.example and port 1389, while 'ldap.example'
    // gets 389 or 636 depending on connectionSecurity. With FAILOVER the list order is the order
    // in which servers are tried. The host parts also feed the host-name trust check.
    @StringListProperty(
            description = "List of server names with ports in the form of: <code>server-name:port</code> . If no "
                    + "port number is specified, the default port 389 (or 636 if using SSL) is assumed.",
            optional = false,
            minElements = 1,
            exampleElements = {"test.example", "test1.example:389", "test2.example:636"}
    )
    @GroupProperty(groupIdentifier = BASIC_SETTINGS)
    @TestletProperty(testletClass = LdapConnectionPoolTcpTestlet.class, buttonToolTip = "Test TCP connection")
    private List<String> serversWithPorts;

    // Spells the name of the field above; the validators and testlets pass it to the property
    // value readers and display-name lookups to find this property.
    public static final String SERVERS_WITH_PORTS_FIELD = "serversWithPorts";

    // Read only by initializeServerSet; a null value falls into its last branch and gives failover
    // behaviour.
    @EnumProperty(
            description = "Which policy to use if more than one server is configured, one of FAILOVER or ROUND_ROBIN. "
                    + "<ul>"
                    + "<li>FAILOVER: Always try to get a connection from the first server, if that fails from the "
                    + "second, etc...</li>"
                    + "<li>ROUND_ROBIN: Cycle through the configured servers to get connections.</li>"
                    + "</ul>",
            optional = true,
            defaultValue = "FAILOVER"
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private ServerSelectionPolicy serverSelectionPolicy;

    // Used for the simple bind of every pooled connection and for the bind on each referral
    // connection. validateAnonymousBindConfig requires it to be blank when anonymousBind is on and
    // non-blank otherwise.
    @StringProperty(
            displayName = BIND_DN_DISPLAY_NAME,
            description = "The bind DN (distinguished name) to bind to the LDAP server.",
            optional = true,
            exampleValues = {"CN=MedusaUser,CN=users,dc=exchangeserver,dc=company,dc=com"}
    )
    @GroupProperty(groupIdentifier = BASIC_SETTINGS)
    @TestletProperty(
            testletClass = LdapConnectionPoolBindTestlet.class,
            buttonToolTip = LdapConnectionPoolBindTestlet.BIND_TESTLET_TOOLTIP
    )
    private String bindDn;

    // Property key for the bind DN, shared by the anonymous-bind validator and the bind testlet.
    public static final String BIND_DN_FIELD = "bindDn";
    // Also used inside validation messages, so the message names the field exactly as the form
    // labels it.
    private static final String BIND_DN_DISPLAY_NAME = "Service Account Username";

    // Sent with bindDn in the pool's SimpleBindRequest and in every referral bind. The
    // anonymous-bind validator checks only whether it is defined, through
    // PasswordPropertyProcessor.isDefined, not what it contains.
    @StringProperty(
            displayName = PASSWORD_DISPLAY_NAME,
            description = "The password to bind to the LDAP server for searching and modifying users.",
            optional = true,
            isSensitive = true
    )
    @GroupProperty(groupIdentifier = BASIC_SETTINGS)
    private String password;

    public static final String PASSWORD_FIELD = "password";
    private static final String PASSWORD_DISPLAY_NAME = "Service Account Password";

    // Read from the configuration by the anonymous-bind validator and the bind testlet. When
    // building connections the pool does not consult this flag; it binds with whatever bindDn and
    // password hold, which the validator keeps empty in anonymous mode.
    @BooleanProperty(
            description = "Enable this property to allow anonymous binds. " +
                    "An anonymous bind allows users to connect to the Directory Server without supplying " +
                    "any username or password. " +
                    "This simplifies common search and read operations, like checking the directory for " +
                    "a phone number or email address, by not requiring users to authenticate to the " +
                    "directory first. " +
                    "However, there are risks with anonymous binds. If no authentication is enforced, " +
                    "sensitive data like user data might be accessible for unauthenticated or " +
                    "unauthorized users because the access to the Directory Server is not protected. " +
                    "Only set this property to true if it is absolutely necessary and you are aware " +
                    "of the resulting security implications.",
            optional = true,
            defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = BASIC_SETTINGS)
    private boolean anonymousBind;

    static final String ANONYMOUS_BIND_FIELD = "anonymousBind";

    // Drives three choices in initialize: the default port, whether the server set gets an SSL
    // socket factory (SSL) or the pool gets a StartTLS post-connect processor (START_TLS), and
    // whether a truststore is needed. A null value takes the plain branch in initialize and the
    // unsecured branch in the referral connector.
    @EnumProperty(
            description =
                    "<p>The type of connection security, one of NONE, START_TLS or SSL.</p>"
                            + "<p><b>Notice:</b> Most directories will refuse to perform a password change operation "
                            + "if the connection is not secured using SSL/TLS.</p>"
                            + "<p><b>Notice:</b> Microsoft disabled support for Server certificates using MD5 with "
                            + "KB2862973 (mandatory update in early 2014). Using any server certificate with an MD5 "
                            + "signature in its entire chain will result in a connection error. The same error "
                            + "will be raised when using a certificate using SHA-512 without having KB2973337 "
                            + "installed.</p>",
            optional = true,
            defaultValue = "NONE"
    )
    @GroupProperty(groupIdentifier = SSL_SETTINGS)
    @TestletProperty(testletClass = LdapConnectionPoolSSLTestlet.class, buttonToolTip = "Test SSL handshake")
    private ConnectionSecurity connectionSecurity;

    public static final String CONNECTION_SECURITY_FIELD = "connectionSecurity";

    // Source of the client certificate. initialize and the referral SSL setup build a
    // KeyStoreKeyManager only when both this file and keystorePassword are non-null; otherwise TLS
    // runs without a client key. They pass a null store type, leaving the format to the SDK
    // default, whereas checkCertificateAndPrivateKey loads the file as JKS.
    @FileProperty(
            description = "The file name of the Java keystore used for SSL operations. It must contain the private "
                    + "key for client authentication. This is only used if SSL is enabled."
                    + "<br/><i>Note:</i> If the keystore file name is relative, "
                    + "it is loaded relative to the current directory of the JVM process.",
            optional = true,
            exampleValues = {"mykeystore.jks", "~/.keystore"},
            assureExistence = true,
            isFile = true,
            assureReadable = true
    )
    @GroupProperty(groupIdentifier = CLIENT_CERTIFICATE_SETTINGS)
    private File keystoreFile;

    static final String KEYSTORE_FILE_FIELD = "keystoreFile";

    // One password serves both the store and the private key: checkCertificateAndPrivateKey passes
    // the same characters to KeyStore.load and to getKey, and KeyStoreKeyManager receives only
    // this one value.
    @StringProperty(
            description = "The password used to read the keystore and the private key also. "
                    + "This is only used if SSL is enabled.",
            optional = true,
            isSensitive = true
    )
    @GroupProperty(groupIdentifier = CLIENT_CERTIFICATE_SETTINGS)
    private String keystorePassword;

    static final String KEYSTORE_PASSWORD_FIELD = "keystorePassword";

    // Selects the key entry that presents the client certificate. When set,
    // checkCertificateAndPrivateKey requires the alias to exist, to hold a certificate chain made
    // only of X.509 certificates, and to yield its key with keystorePassword. The testlets turn an
    // empty alias into null before building the key manager.
    @StringProperty(
            description = "The alias of the private key for SSL client authentication. This is only used if SSL is "
                    + "enabled and if the server enforces SSL client authentication. If only the server certificate "
                    + "should be checked, please leave this property empty.",
            optional = true,
            exampleValues = "airlock"
    )
    @GroupProperty(groupIdentifier = CLIENT_CERTIFICATE_SETTINGS)
    private String keyAlias;

    static final String KEY_ALIAS_FIELD = "keyAlias";

    // When true, buildTrustManager adds a HostNameTrustManager fed with the host parts of
    // serversWithPorts, created with wildcards disallowed; for example 'dc1.example:636'
    // contributes 'dc1.example'. Because the aggregate requires every member to accept, a name
    // mismatch rejects the server even when the truststore accepts its chain.
    @BooleanProperty(
            description = "Tells if the server name should be checked against the name in the certificate.",
            defaultValue = "true",
            optional = true
    )
    @GroupProperty(groupIdentifier = SSL_SETTINGS)
    private boolean checkCertificateServerName;

    static final String CHECK_CERTIFICATE_SERVER_NAME_FIELD = "checkCertificateServerName";

    // When true, buildTrustManager adds a ValidityDateTrustManager, and the same flag becomes the
    // date-check argument of the trust-all manager. The truststore-based manager is created with
    // its own date check switched on regardless of this flag.
    @BooleanProperty(
            description = "Tells if the server certificate validity dates should be respected.",
            defaultValue = "true",
            optional = true
    )
    @GroupProperty(groupIdentifier = SSL_SETTINGS)
    private boolean checkCertificateValidity;

    // Private because only readPropertyValues in the testlet base class looks this property up by
    // key.
    private static final String CHECK_CERTIFICATE_VALIDITY_FIELD = "checkCertificateValidity";

    // When true, buildTrustManager puts a TrustAllTrustManager where the truststore manager would
    // go, and neither validator requires truststoreFile any more. Host-name and date checks still
    // apply if enabled, because they are separate members of the aggregate trust manager.
    @BooleanProperty(
            description =
                    "Tells if all server certificates should be trusted. "
                            + "<i>Note:</i> Only enable this flag for testing.",
            defaultValue = "false",
            optional = true
    )
    @GroupProperty(groupIdentifier = SSL_SETTINGS)
    private boolean trustAllServerCertificates;

    static final String TRUST_ALL_SERVER_CERTIFICATES_FIELD = "trustAllServerCertificates";

    // Required whenever connection security is SSL or START_TLS and trust-all is off:
    // validateConfig and checkCertificateAndPrivateKey reject a blank value, and at run time
    // addTrustManagerToListOfTrustManagers throws InitializeException if the file is null.
    @FileProperty(
            description = "The file name of the Java truststore used for SSL operations. It must contain the "
                    + "trusted server CA certs. This is only used if SSL is enabled and \"Trust All Server "
                    + "Certificates\" is not active.<br/><i>Note:</i> If the file name is relative, "
                    + "it is loaded relative to the current directory of the JVM process.",
            optional = true,
            exampleValues = {"mytruststore.jks", "~/.truststore"},
            assureExistence = true,
            isFile = true,
            assureReadable = true
    )
    @GroupProperty(groupIdentifier = SSL_SETTINGS)
    private File truststoreFile;

    static final String TRUSTSTORE_FILE_FIELD = "truststoreFile";

    // May be null; the trust manager then gets a null PIN, and the validator calls KeyStore.load
    // with a null password, which skips the store's integrity check.
    @StringProperty(
            description = "The password used to read the truststore. Can be left empty if the truststore does not "
                    + "require any password. This is only used if SSL is enabled.",
            optional = true,
            isSensitive = true
    )
    @GroupProperty(groupIdentifier = SSL_SETTINGS)
    private String truststorePassword;

    static final String TRUSTSTORE_PASSWORD_FIELD = "truststorePassword";

    // Copied into the shared LDAPConnectionOptions, so it applies to every connection the pool
    // opens.
    @BooleanProperty(
            description = "Specifies whether to operate in synchronous mode, in which at most one operation may be"
                    + " in progress at any time on a given connection.",
            defaultValue = "true",
            optional = true
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private boolean useSynchronousMode;

    // Turns on SDK referral chasing with a hop limit of DEFAULT_REFERRAL_HOP_LIMIT and installs a
    // custom ReferralConnector, so referral targets get the same TLS material and bind credentials
    // as the main servers.
    @BooleanProperty(
            description = "Tells if automatic referral following should be enabled.",
            defaultValue = "false",
            optional = true
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private boolean followReferrals;

    // Used by initialize for every pooled connection and by all testlets, both as the TCP connect
    // timeout and, in the START_TLS testlet paths, as the timeout for the StartTLS response.
    @IntegerProperty(
            displayName = "Connection Timeout [ms]",
            description = "How long to wait for a connection to be established.",
            exampleValues = {1000, 5000},
            optional = true,
            defaultValue = 2000,
            minValue = 0
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private int connectTimeoutInMs;
    // Key under which readPropertyValues fetches the connect timeout for the testlets.
    static final String CONNECT_TIMEOUT_IN_MS_FIELD = "connectTimeoutInMs";

    // Applied to every operation on pooled connections through LDAPConnectionOptions; the property
    // allows 0, which the SDK treats as no response timeout.
    @IntegerProperty(
            displayName = "Response Timeout [ms]",
            description = "How long to wait for the server response on a protocol level.<br>"
                    + "This timeout may be reached if the connection has been dropped by a firewall "
                    + "without actively terminating the connection or when a query requires a lot of time on the"
                    + " server.",
            exampleValues = {1000, 30000},
            optional = true,
            defaultValue = 20000,
            minValue = 0
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private int responseTimeoutInMs;

    // Handed to the LoggingLDAPConnectionPool constructor together with maximumConnections; both
    // also have public getters.
    @IntegerProperty(
            description = "How many connections should be opened initially.",
            exampleValues = {1, 20, 100},
            optional = true,
            defaultValue = 10,
            minValue = 0
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private int initialConnections;

    // Public key constant for the initial connection count.
    public static final String INITIAL_CONNECTIONS_FIELD = "initialConnections";

    // Second size argument of the pool constructor; together with createNewConnectionsIfNecessary
    // and maxWaitTimeInMs it decides what happens when all connections are busy.
    @IntegerProperty(
            description = "Maximum number of open connections.",
            exampleValues = {100, 500},
            optional = true,
            defaultValue = 100,
            minValue = 0
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private int maximumConnections;

    // Public key constant for the connection limit.
    public static final String MAXIMUM_CONNECTIONS_FIELD = "maximumConnections";

    // Passed to setCreateIfNecessary once the pool is built; it decides whether an exhausted pool
    // opens an extra connection after the wait or throws.
    @BooleanProperty(
            description = "When a connection is requested but the pool has used up all free connections, it first "
                    + "waits for up to \"Max Wait Time In Ms\" for a connection to become available. If still no "
                    + "connection is available and this setting is enabled, a new connection is created; otherwise "
                    + "an exception is thrown.",
            defaultValue = "false",
            optional = true
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private boolean createNewConnectionsIfNecessary;

    // Passed to setMaxWaitTimeMillis; 0 means a checkout gives up at once when no connection is
    // free.
    @LongProperty(
            displayName = "Max Wait Time For Connection [ms]",
            description = "Maximum time to wait until an existing, valid connection can be obtained from the pool. "
                    + "After that, either a new one is created (if \"Create New Connections If Necessary\" is enabled)"
                    + " or else an exception is thrown. Specify 0 to indicate not to wait at all in case of no "
                    + "available connection.",
            exampleValues = {0, 5000, 10000},
            defaultValue = 5000,
            optional = true,
            minValue = 0
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private long maxWaitTimeInMs;

    // The default 1 * 60 * 60 * 1000 works out to 3,600,000 ms, one hour. The value goes unchanged
    // to setMaxConnectionAgeMillis, where 0 removes the age limit.
    @LongProperty(
            displayName = "Max Connection Age [ms]",
            description = "Maximum age of held open LDAP connections in millis. Any connection older will not be reused"
                    + ". Set to 0 for no limit if the LDAP server (and possible firewalls inbetween) support this. "
                    + "If set to unlimited, it is recommended to enable the background health check.",
            optional = true,
            defaultValue = 1 * 60 * 60 * 1000L,
            minValue = 0L,
            exampleValues = {0, 10000}
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private long maxConnectionAgeInMs;

    // Key constant for the connection age property.
    static final String MAX_CONNECTION_AGE_IN_MS_FIELD = "maxConnectionAgeInMs";

    // Passed to setTrySynchronousReadDuringHealthCheck as the last pool setting in initialize.
    @BooleanProperty(
            description = "Specifies whether health check processing for connections operating in synchronous mode "
                    + "should include attempting to perform a read from each connection with a very short timeout.",
            optional = true,
            defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private boolean trySynchronousReadDuringHealthCheck;

    // Second argument of GetEntryLDAPConnectionPoolHealthCheck: the longest a single health-check
    // read may take before the connection counts as unhealthy.
    @LongProperty(
            displayName = "Health Check Response Timeout [ms]",
            description = "How long to wait for the server response when doing a connection health check.",
            exampleValues = {1000, 5000},
            optional = true,
            defaultValue = 30000,
            minValue = 0L
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private long healthCheckResponseTimeoutInMs;

    // initialize maps this to the set of operation types the pool retries on a fresh connection:
    // every OperationType when true, an empty set when false.
    @BooleanProperty(
            description = "If an operation fails because the current connection is invalid, checkout a new connection"
                    + " from the pool and try again.",
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private boolean retryUponInvalidConnectionError;

    // Fourth argument of the health check, the checkout flag.
    @BooleanProperty(
            description = "Perform a health check query every time before actually using an open connection.",
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private boolean enableHealthCheckOnCheckout;

    // Sixth argument of the health check, the background flag; the background run interval comes
    // from backgroundHealthCheckIntervalInMs.
    @BooleanProperty(
            description = "Perform a health check query in the background for all held connections at the configured "
                    + "interval. Note: by setting this property to false, socket level connection health checking"
                    + " is still being performed.",
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private boolean enableHealthCheckInBackground;

    // Seventh and last argument of the health check, the exception flag.
    @BooleanProperty(
            description = "Perform a health check query after an LDAP exception occurred on a LDAP connection.",
            optional = true,
            defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private boolean enableHealthCheckOnException;

    // Third argument of the health check, the on-create flag.
    @BooleanProperty(
            description = "Perform a health check query when creating a new LDAP connection.",
            optional = true,
            defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private boolean enableHealthCheckOnCreate;

    // Fifth argument of the health check, the release flag.
    @BooleanProperty(
            description = "Perform a health check query when putting an open LDAP connection back to the pool.",
            optional = true,
            defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private boolean enableHealthCheckOnRelease;

    // Passed to setHealthCheckIntervalMillis; the property's minimum of 1 keeps the interval
    // positive.
    @LongProperty(
            displayName = "Background Health Check Interval [ms]",
            description = "Interval in milliseconds between performing the configured LDAP connection health checks "
                    + "on open LDAP connections held by the pool. Note: socket level health checking can not be "
                    + "disabled.",
            optional = true,
            defaultValue = 60000,
            minValue = 1L,
            exampleValues = {10000, 60000}
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private long backgroundHealthCheckIntervalInMs;

    // trimToNull turns an empty or whitespace-only value into null before it reaches the health
    // check, so '  ' queries the root DSE just as an empty value does.
    @StringProperty(
            description = "DN that should be queried for in a LDAP health check query. If empty it's the root DSE.",
            optional = true
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private String healthCheckQueryDn;

    // Sets both useSchema and usePooledSchema on the connection options, so when on, schema
    // information is used and shared across the pool's connections rather than read per
    // connection.
    @BooleanProperty(
            description = "Specifies whether to try to use schema information when reading data from the server (e.g., "
                    + "to select the appropriate matching rules for the attributes included in a search result entry).",
            optional = true,
            defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
    private boolean useSchema;

    // the ResourcePool is static and thus shared among all LdapConnectionPool instances
    private static final ResourcePool<LdapConnectionPool, LoggingLDAPConnectionPool> POOL = new ResourcePool<>();

    // NONE is plain LDAP, START_TLS opens a plain connection and upgrades it with the StartTLS
    // extended operation, SSL speaks TLS from the first byte. The validators compare these names
    // as strings against the configured value.
    public enum ConnectionSecurity {
        NONE,
        START_TLS,
        SSL
    }

    // Maps to FailoverServerSet or RoundRobinServerSet in initializeServerSet.
    public enum ServerSelectionPolicy {
        FAILOVER,
        ROUND_ROBIN
    }

    // Three-valued cache for the paged results control. UNCHECKED means no probe has succeeded
    // since the last reset, so isSimplePagingSupported probes again; ENABLED and DISABLED hold the
    // last root DSE answer.
    private enum SimplePagingSupport {
        UNCHECKED,
        ENABLED,
        DISABLED
    }

    // Reset to UNCHECKED by createResource and by any failed probe, so a rebuilt or unreachable
    // pool is probed again on the next isSimplePagingSupported call.
    private SimplePagingSupport pagingSupported = SimplePagingSupport.UNCHECKED;

    // Registration has to come before the paging probe, because the probe reaches the server
    // through getPool, which asks POOL for this instance's resource. A failed probe is only logged
    // and leaves pagingSupported at UNCHECKED; activation itself does not fail.
    @AfterConfigActivation
    void afterConfigActivation() {
        // register the newly activated LdapConnectionPool with the ResourcePool
        POOL.onActivation(this);
        updatePagingSupportFromServer();
    }

    // After deregistration, the next operation on this instance goes to POOL for its resource once
    // more.
    @BeforePluginDeactivation
    public void cleanup() {
        // deregister the LdapConnectionPool from the ResourcePool
        POOL.onDeactivation(this);
    }

    // Resets the paging flag first so its answer always describes the newly built pool, then
    // probes that pool directly instead of through getPool. InitializeException from SSL setup and
    // LDAPException from connecting or binding are logged and wrapped in FailureException; getPool
    // later unwraps that cause for callers.
    @Override
    public LoggingLDAPConnectionPool createResource() throws FailureException {
        pagingSupported = SimplePagingSupport.UNCHECKED;
        try {
            final LoggingLDAPConnectionPool pool = initialize();
            updatePagingSupportFromServer(pool);
            return pool;
        } catch (InitializeException | LDAPException e) {
            LOG.warn(CONFIGURATION_ERROR, "LDAP error initializing pool: " + e.getMessage(), e);
            throw new FailureException(e);
        }
    }

    // Closes the pool and with it its open connections.
    @Override
    public void closeResource(final LoggingLDAPConnectionPool resource) {
        resource.close();
    }

    // Closes whatever pool getPool yields for this configuration; if getting it fails there is
    // nothing to close, so the exception is dropped.
    @Override
    public void shutdown() {
        try {
            getPool().close();
        } catch (LDAPSearchException e) {
            // the pool could not be obtained, so there is nothing to close
        }
    }

    // Converts FailureException into LDAPSearchException, the only type every delegate can throw:
    // the search methods declare just LDAPSearchException, and because it extends LDAPException
    // the other methods pass it on too. An LDAPSearchException cause is rethrown as it is, any
    // other LDAPException cause is wrapped keeping its result code, and other causes become
    // ResultCode.OTHER. Example: a rejected bind during pool creation reaches a search caller as
    // LDAPSearchException with INVALID_CREDENTIALS.
    private LoggingLDAPConnectionPool getPool() throws LDAPSearchException {
        try {
            return POOL.getResource(this);
        } catch (FailureException e) {
            final Throwable cause = e.getCause();

            Throwables.throwIfInstanceOf(cause, LDAPSearchException.class);
            if (cause instanceof LDAPException) {
                throw new LDAPSearchException((LDAPException) cause);
            }
            throw new LDAPSearchException(ResultCode.OTHER, "Could not initialize pool: " + e.getMessage(), e);
        }
    }

    // For SSL or START_TLS it requires a truststore unless trust-all is on, matching the mode name
    // case-sensitively. The file-opening checks run only when validationEnvironment is CURRENT_VM,
    // because they read the keystore and truststore paths from this process's file system.
    @ConfigurationValidator(localOnly = true)
    public static void validateConfig(final PluginConfiguration config,
                                      final ConfigurationEnvironment env,
                                      final ConfigurationContext context,
                                      final Environment validationEnvironment) throws ConfigurationException {
        final String connectionSec = EnumPropertyValueReader.effectiveEnumPropertyValue(config, CONNECTION_SECURITY_FIELD, env, context);
        if (ConnectionSecurity.SSL.name().equals(connectionSec) || ConnectionSecurity.START_TLS.name().equals(connectionSec)) {
            final String truststore = FilePropertyValueReader.effectiveFilePropertyValue(config, TRUSTSTORE_FILE_FIELD, env, context);
            Boolean trustServerFlag = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, TRUST_ALL_SERVER_CERTIFICATES_FIELD, env, context);
            if (!trustServerFlag && StringUtils.isBlank(truststore)) {
                throw new PropertyConstraintViolationException(TRUSTSTORE_FILE_FIELD,
                        config, env, context,
                        String.format("If \"%s\" is false \"%s\" must be set.",
                                PropertyDisplayNameReader.propertyDisplayName(config, LdapConnectionPool.TRUST_ALL_SERVER_CERTIFICATES_FIELD),
                                PropertyDisplayNameReader.propertyDisplayName(config, LdapConnectionPool.TRUSTSTORE_FILE_FIELD)));

            }
        }
        if (validationEnvironment == Environment.CURRENT_VM) {
            checkCertificateAndPrivateKey(config, env, context);
        }
    }

    // Enforces that anonymous bind and credentials exclude each other: with anonymousBind on, the
    // bind DN and password must both be absent; with it off, both must be present. Example:
    // anonymousBind false, bind DN set, no password gives the password-only message, flagged on
    // PASSWORD_FIELD.
    @ConfigurationValidator(localOnly = true)
    public static void validateAnonymousBindConfig(final PluginConfiguration config,
                                               final ConfigurationEnvironment env,
                                               final ConfigurationContext context,
                                               final Environment validationEnvironment) throws ConfigurationException {
        final boolean anonymousBind = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, ANONYMOUS_BIND_FIELD, env, context);
        final String bindDN = StringPropertyValueReader.effectiveStringConfigValue(config, BIND_DN_FIELD, env, context);
        final boolean passwordDefined = PasswordPropertyProcessor.isDefined(config, PASSWORD_FIELD, env, context);

        if (anonymousBind) {
            validateConfigWhenAnonymousBindIsEnabled(config, env, context, bindDN, passwordDefined);
        } else {
            validateConfigWhenAnonymousBindIsDisabled(config, env, context, bindDN, passwordDefined);
        }
    }

    // Checks the both-set case first, so one exception names both fields; otherwise only the
    // offending field is reported.
    private static void validateConfigWhenAnonymousBindIsEnabled(final PluginConfiguration config,
                                                                 final ConfigurationEnvironment env,
                                                                 final ConfigurationContext context,
                                                                 final String bindDN,
                                                                 final boolean passwordDefined) throws PropertyConfigurationException {
        if (StringUtils.isNotBlank(bindDN) && passwordDefined) {
            throw new PropertyConfigurationException(
                    config, env, context, "If anonymous bind is enabled, the " + BIND_DN_DISPLAY_NAME
                    + " and the " + PASSWORD_DISPLAY_NAME + " must be empty.",
                    BIND_DN_FIELD, PASSWORD_FIELD
            );
        } else if (StringUtils.isNotBlank(bindDN)) {
            throw new PropertyConfigurationException(
                    config, env, context, "If anonymous bind is enabled, the " + BIND_DN_DISPLAY_NAME
                    + " must be empty.",
                    BIND_DN_FIELD
            );
        } else if (passwordDefined) {
            throw new PropertyConfigurationException(
                    config, env, context, "If anonymous bind is enabled, the " + PASSWORD_DISPLAY_NAME
                    + " must be empty.",
                    PASSWORD_FIELD
            );
        }
    }

    // Mirror image of the anonymous case; isBlank makes a whitespace-only bind DN count as
    // missing.
    private static void validateConfigWhenAnonymousBindIsDisabled(final PluginConfiguration config,
                                                                   final ConfigurationEnvironment env,
                                                                   final ConfigurationContext context,
                                                                   final String bindDN,
                                                                   final boolean passwordDefined) throws PropertyConfigurationException {
        if (StringUtils.isBlank(bindDN) && !passwordDefined) {
            throw new PropertyConfigurationException(
                    config, env, context, "If anonymous bind is disabled, the " + BIND_DN_DISPLAY_NAME
                    + " and the " + PASSWORD_DISPLAY_NAME + " must be configured.",
                    BIND_DN_FIELD, PASSWORD_FIELD
            );
        } else if (StringUtils.isBlank(bindDN)) {
            throw new PropertyConfigurationException(
                    config, env, context, "If anonymous bind is disabled, the " + BIND_DN_DISPLAY_NAME
                    + " must be configured.",
                    BIND_DN_FIELD
            );
        } else if (!passwordDefined) {
            throw new PropertyConfigurationException(
                    config, env, context, "If anonymous bind is disabled, the " + PASSWORD_DISPLAY_NAME
                    + " must be configured.",
                    PASSWORD_FIELD
            );
        }
    }

    // Proves that the configured stores actually open: the keystore is loaded as JKS with its
    // password and, when a key alias is set, the alias's chain and private key are read; the
    // truststore is loaded as JKS. Each failure type becomes a
    // PropertyConstraintViolationException on the field it concerns, so the form can point at the
    // keystore, truststore or alias. Unlike validateConfig, this method compares the mode ignoring
    // case.
    private static void checkCertificateAndPrivateKey(final PluginConfiguration config,
                                                      final ConfigurationEnvironment env,
                                                      final ConfigurationContext context) throws ConfigurationException {

        final String connectionSec = EnumPropertyValueReader.effectiveEnumPropertyValue(config, CONNECTION_SECURITY_FIELD, env, context);
        if (StringUtils.isNotBlank(connectionSec) && (ConnectionSecurity.SSL.name().equalsIgnoreCase(connectionSec) || ConnectionSecurity.START_TLS.name().equalsIgnoreCase(connectionSec))) {
            final String keystoreFile = FilePropertyValueReader.effectiveFilePropertyValue(config, KEYSTORE_FILE_FIELD, env, context);
            if (StringUtils.isNotBlank(keystoreFile)) {
                final String keyAlias = StringPropertyValueReader.effectiveStringConfigValue(config, KEY_ALIAS_FIELD, env, context);
                // try-with-resources closes the stream on every exit, including each of the mapped
                // failures below.
                try (InputStream fis = Files.newInputStream(Path.of(keystoreFile))) {
                    final String keystorePassword = PasswordPropertyValueReader.effectivePasswordConfigValue(config, KEYSTORE_PASSWORD_FIELD, env, context);

                    // A null password reaches KeyStore.load as null, which loads the store without
                    // checking its integrity.
                    final char[] charKeystorePassword = keystorePassword != null ? keystorePassword.toCharArray() : null;
                    KeyStore ks = KeyStore.getInstance("JKS");
                    ks.load(fis, charKeystorePassword);
                    // The alias checks run in a fixed order: existence, presence of a chain, X.509
                    // type of each certificate, then recovery of the key.
                    if (StringUtils.isNotBlank(keyAlias)) {
                        final Certificate[] certs = getCertificateWithMatchingKeyAlias(config, env, context, keyAlias, keystoreFile, ks);
                        validateAllCertificatesAreX509Certificates(config, env, context, keystoreFile, certs);
                        // The returned key is discarded; the call only proves the key can be
                        // recovered with the keystore password, and otherwise throws
                        // UnrecoverableKeyException, which is reported on KEY_ALIAS_FIELD.
                        ks.getKey(keyAlias, charKeystorePassword);
                    }
                } catch (final FileNotFoundException e) {
                    // FileNotFoundException must be caught ahead of IOException because it is a
                    // subclass; the truststore block below keeps the same order.
                    throw new PropertyConstraintViolationException(
                            KEYSTORE_FILE_FIELD, config, env, context,
                            "invalid file path: " + LogUtil.quote(keystoreFile), e
                    );
                } catch (final KeyStoreException e) {
                    throw new PropertyConstraintViolationException(
                            KEYSTORE_FILE_FIELD, config, env, context,
                            "invalid keystore " + LogUtil.quote(keystoreFile) + ": " + e.getMessage(), e
                    );
                } catch (final NoSuchAlgorithmException e) {
                    throw new PropertyConstraintViolationException(
                            KEYSTORE_FILE_FIELD,
                            config, env, context,
                            "algorithm missing for keystore: " + LogUtil.quote(keystoreFile) + ": " + e.getMessage(),
                            e
                    );
                } catch (final CertificateException e) {
                    throw new PropertyConstraintViolationException(
                            KEYSTORE_FILE_FIELD, config, env, context,
                            "cannot load certificates from keystore: " + LogUtil.quote(keystoreFile) + ": " + e.getMessage(), e
                    );
                } catch (final IOException e) {
                    throw new PropertyConstraintViolationException(
                            KEYSTORE_FILE_FIELD, config, env, context,
                            "IO error loading keystore: " + LogUtil.quote(keystoreFile) + ": " + e.getMessage(), e
                    );
                } catch (UnrecoverableKeyException e) {
                    throw new PropertyConstraintViolationException(
                            KEY_ALIAS_FIELD, config, env, context,
                            "cannot load signing key for alias: " + LogUtil.quote(keyAlias) + ":" + e.getMessage(), e
                    );
                }
            }
            // The truststore is only loaded, not inspected: a store that opens with the given
            // password passes even if it holds no certificates.
            final String truststoreFile = FilePropertyValueReader.effectiveFilePropertyValue(config, TRUSTSTORE_FILE_FIELD, env, context);
            if (StringUtils.isNotBlank(truststoreFile)) {
                try (InputStream fis = Files.newInputStream(Path.of(truststoreFile))) {
                    final String truststorePassword = PasswordPropertyValueReader.effectivePasswordConfigValue(config, TRUSTSTORE_PASSWORD_FIELD, env, context);
                    final char[] charKeystorePassword = truststorePassword != null ? truststorePassword.toCharArray() : null;
                    KeyStore ks = KeyStore.getInstance("JKS");
                    ks.load(fis, charKeystorePassword);
                } catch (final FileNotFoundException e) {
                    throw new PropertyConstraintViolationException(
                            TRUSTSTORE_FILE_FIELD, config, env, context,
                            "invalid file path: " + LogUtil.quote(truststoreFile), e
                    );
                } catch (final KeyStoreException e) {
                    throw new PropertyConstraintViolationException(
                            TRUSTSTORE_FILE_FIELD, config, env, context,
                            "invalid keystore " + LogUtil.quote(truststoreFile) + ": " + e.getMessage(), e
                    );
                } catch (final NoSuchAlgorithmException e) {
                    throw new PropertyConstraintViolationException(
                            TRUSTSTORE_FILE_FIELD,
                            config, env, context,
                            "algorithm missing for keystore: " + LogUtil.quote(truststoreFile) + ": " + e.getMessage(),
                            e
                    );
                } catch (final CertificateException e) {
                    throw new PropertyConstraintViolationException(
                            TRUSTSTORE_FILE_FIELD, config, env, context,
                            "cannot load certificates from keystore: " + LogUtil.quote(truststoreFile) + ": " + e.getMessage(), e
                    );
                } catch (final IOException e) {
                    throw new PropertyConstraintViolationException(
                            TRUSTSTORE_FILE_FIELD, config, env, context,
                            "IO error loading keystore: " + LogUtil.quote(truststoreFile) + ": " + e.getMessage(), e
                    );
                }
            }
            final boolean trustAllServerCertificates = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
                    TRUST_ALL_SERVER_CERTIFICATES_FIELD, env, context);
            // Repeats validateConfig's truststore rule, raised here as a missing mandatory
            // property.
            if (StringUtils.isBlank(truststoreFile) && !trustAllServerCertificates) {
                throw new MandatoryPropertyMissingException(TRUSTSTORE_FILE_FIELD, config, env, context);
            }
        }
    }

    // Each certificate of the alias's chain must be X.509; the first one of another type stops
    // validation with a message naming it.
    private static void validateAllCertificatesAreX509Certificates(final PluginConfiguration config, final ConfigurationEnvironment env, final ConfigurationContext context, final String keystoreFile, final Certificate[] certs) throws PropertyConstraintViolationException {
        for (Certificate certificate : certs) {
            if (!(certificate instanceof X509Certificate)) {
                throw new PropertyConstraintViolationException(KEYSTORE_FILE_FIELD, config, env, context, "Certificate \"" + certificate + "\" found in keystore \"" + keystoreFile + "\" is not a X509Certificate.");
            }
        }
    }

    // Two lookups give two distinct messages: getCertificate returns null when the alias is
    // unknown, and getCertificateChain returns null when the alias exists but holds no chain, as
    // with a certificate-only entry that has no private key.
    private static Certificate[] getCertificateWithMatchingKeyAlias(final PluginConfiguration config, final ConfigurationEnvironment env, final ConfigurationContext context, final String keyAlias, final String keystoreFile, final KeyStore ks) throws KeyStoreException, PropertyConstraintViolationException {
        if (ks.getCertificate(keyAlias) == null) {
            throw new PropertyConstraintViolationException(KEY_ALIAS_FIELD, config, env, context, "Alias name \"" + keyAlias + "\" not found in keystore \"" + keystoreFile + "\".");
        }
        final Certificate[] certificates = ks.getCertificateChain(keyAlias);
        if (certificates == null) {
            throw new PropertyConstraintViolationException(KEY_ALIAS_FIELD, config, env, context, "The provided alias name: \"" + keyAlias + "\" does not contain a private key.");
        }
        return certificates;
    }

    /**
     * Method used to create the LoggingLDAPConnectionPool in the ResourcePool.
     *
     * @throws InitializeException the SSL setup for the connections could not be created
     * @throws LDAPException connection to LDAP could not be created
     * @return new connection pool to LDAP
     */
    protected LoggingLDAPConnectionPool initialize() throws InitializeException, LDAPException {
        // Builds parallel hostnames and ports arrays, one slot per entry in list order. Example
        // with SSL and entries 'a.example' and 'b.example:3269': hostnames [a.example, b.example],
        // ports [636, 3269]. An unparseable port such as 'b.example:x' logs a warning and keeps
        // the default rather than failing.
        final String[] hostnames = new String[getServersWithPorts().size()];
        final int[] ports = new int[getServersWithPorts().size()];
        for (int i = 0; i < getServersWithPorts().size(); i++) {
            String serverWithPort = getServersWithPorts().get(i);
            final String[] parts = StringUtils.split(serverWithPort, ":");
            hostnames[i] = parts[0];
            // Only SSL switches the default to 636; START_TLS, NONE and a null mode all use 389.
            int port = (getConnectionSecurity() == ConnectionSecurity.SSL ? LDAPS_PORT : LDAP_PORT);
            if (parts.length >= 2) {
                try {
                    port = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    // invalid, but don't throw: the default port is kept
                    LOG.warn(CONFIGURATION_ERROR, "unparseable port number: " + parts[1]);
                }
            }
            ports[i] = port;
        }
        // One options object is shared by every server in the server set, so all pooled
        // connections get the same timeouts and modes.
        final LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
        connectionOptions.setConnectTimeoutMillis(getConnectTimeoutInMs());
        connectionOptions.setFollowReferrals(isFollowReferrals());
        connectionOptions.setResponseTimeoutMillis(getResponseTimeoutInMs());
        connectionOptions.setUseSchema(isUseSchema());
        connectionOptions.setUsePooledSchema(isUseSchema());
        connectionOptions.setUseSynchronousMode(isUseSynchronousMode());
        if (isFollowReferrals()) {
            connectionOptions.setReferralHopLimit(DEFAULT_REFERRAL_HOP_LIMIT);
            // Called by the SDK for each referral it follows. An ldaps URL gets a TLS socket from
            // the start; any other URL gets a plain connection upgraded with StartTLS whenever
            // this pool itself is secured, so with SSL or START_TLS configured no referral bind
            // goes out in cleartext; otherwise a plain connection is used. Every branch binds with
            // the pool's bind DN and password.
            connectionOptions.setReferralConnector(new ReferralConnector() {
                public LDAPConnection getReferralConnection(LDAPURL referralURL, LDAPConnection connection) throws LDAPException {
                    if (Strings.CS.equals(referralURL.getScheme(), "ldaps")) {
                        final SSLSocketFactory factory;
                        try {
                            factory = createReferralSslUtil().createSSLSocketFactory();
                        } catch (GeneralSecurityException e) {
                            throw new LDAPException(ResultCode.LOCAL_ERROR,
                                    "Could not create SSL socket factory for referral: " + e.getMessage(), e);
                        }
                        // This constructor connects and binds in one step over the TLS socket.
                        return new LDAPConnection(factory,
                                referralURL.getHost(),
                                referralURL.getPort(),
                                getBindDn(),
                                getPassword());
                    } else if (getConnectionSecurity() != null && getConnectionSecurity() != ConnectionSecurity.NONE) {
                        final SSLUtil sslUtil = createReferralSslUtil();
                        final LDAPConnection referralConnection = new LDAPConnection(referralURL.getHost(),
                                referralURL.getPort());
                        try {
                            // StartTLS must succeed before the bind so the credentials travel only
                            // over the upgraded connection; a non-success result is turned into an
                            // LDAPException.
                            final ExtendedResult startTlsResult = referralConnection.processExtendedOperation(
                                    new StartTLSExtendedRequest(sslUtil.createSSLContext()));
                            if (startTlsResult.getResultCode() != ResultCode.SUCCESS) {
                                throw new LDAPException(startTlsResult);
                            }
                            referralConnection.bind(getBindDn(), getPassword());
                            return referralConnection;
                        } catch (LDAPException e) {
                            // Both failure paths close the half-set-up connection before
                            // propagating, since it never reaches the SDK that would otherwise own
                            // it.
                            referralConnection.close();
                            throw e;
                        } catch (GeneralSecurityException e) {
                            referralConnection.close();
                            throw new LDAPException(ResultCode.LOCAL_ERROR,
                                    "Could not create SSL context for referral: " + e.getMessage(), e);
                        }
                    } else {
                        return new LDAPConnection(referralURL.getHost(),
                                referralURL.getPort(),
                                getBindDn(),
                                getPassword());
                    }
                }
            });
        }
        // One simple bind request serves every connection the pool creates; with anonymous bind
        // the validators keep its DN and password empty.
        final SimpleBindRequest bindRequest = new SimpleBindRequest(getBindDn(), getPassword());
        final LoggingLDAPConnectionPool poolInstance;
        try {
            // Giving the server set an SSL socket factory makes each pooled connection TLS from
            // its first byte.
            if (getConnectionSecurity() == ConnectionSecurity.SSL) {
                KeyStoreKeyManager keyManager = null;
                if (getKeystoreFile() != null && getKeystorePassword() != null) {
                    keyManager = new KeyStoreKeyManager(getKeystoreFile(),
                            getKeystorePassword().toCharArray(), // keystore password
                            null, // keystore type
                            getKeyAlias());  // alias
                }
                // The trust manager comes from the same builder the testlets use, so the pool and
                // the SSL testlet apply the same trust rules.
                final SSLUtil sslUtil = new SSLUtil(keyManager, buildTrustManager());
                poolInstance = new LoggingLDAPConnectionPool(
                        initializeServerSet(hostnames, ports, sslUtil.createSSLSocketFactory(), connectionOptions),
                        bindRequest,
                        getInitialConnections(),
                        getMaximumConnections()
                );
            } else if (getConnectionSecurity() == ConnectionSecurity.START_TLS) {
                KeyStoreKeyManager keyManager = null;
                if (getKeystoreFile() != null && getKeystorePassword() != null) {
                         keyManager = new KeyStoreKeyManager(getKeystoreFile(),
                             getKeystorePassword().toCharArray(), // keystore password
                             null, // keystore type
                             getKeyAlias());  // alias
                }
                final SSLUtil sslUtil = new SSLUtil(keyManager, buildTrustManager());
                // The server set uses plain sockets here; the post-connect processor runs StartTLS
                // on each new connection before the pool binds it, so the bind already goes over
                // TLS.
                StartTLSPostConnectProcessor postProcessor = new StartTLSPostConnectProcessor(sslUtil.createSSLContext());
                poolInstance = new LoggingLDAPConnectionPool(
                        initializeServerSet(hostnames, ports, null, connectionOptions),
                        bindRequest,
                        getInitialConnections(),
                        getMaximumConnections(),
                        postProcessor
                );
            } else {
                // Plain connections; this branch is also taken when connectionSecurity is null.
                poolInstance = new LoggingLDAPConnectionPool(
                        initializeServerSet(hostnames, ports, null, connectionOptions),
                        bindRequest,
                        getInitialConnections(),
                        getMaximumConnections()
                );
            }
        } catch (GeneralSecurityException e) {
            // Failures while creating the SSL context or socket factory become
            // InitializeException, which createResource wraps in FailureException.
            throw new InitializeException("Error initializing the LDAP pool: " + e.getMessage(), e);
        }
        poolInstance.setCreateIfNecessary(createNewConnectionsIfNecessary);
        poolInstance.setMaxWaitTimeMillis(maxWaitTimeInMs);
        // 0 means unbounded
        poolInstance.setMaxConnectionAgeMillis(maxConnectionAgeInMs);
        // Sets only how often the background check runs; whether it runs is the background flag of
        // the health check below.
        poolInstance.setHealthCheckIntervalMillis(backgroundHealthCheckIntervalInMs);
        // Arguments follow the health-check constructor: entry DN, response timeout, then the
        // create, checkout, release, background and exception flags. The five flags are all
        // boolean, so a swapped pair would compile and silently change when checks run.
        final GetEntryLDAPConnectionPoolHealthCheck healthChecker = new GetEntryLDAPConnectionPoolHealthCheck(
                StringUtils.trimToNull(healthCheckQueryDn),
                healthCheckResponseTimeoutInMs,
                enableHealthCheckOnCreate,
                enableHealthCheckOnCheckout,
                enableHealthCheckOnRelease,
                enableHealthCheckInBackground,
                enableHealthCheckOnException
        );
        poolInstance.setHealthCheck(healthChecker);
        if (retryUponInvalidConnectionError) {
            // allOf covers every operation type, so any operation that fails on an invalid
            // connection is retried once on another connection.
            poolInstance.setRetryFailedOperationsDueToInvalidConnections(EnumSet.allOf(OperationType.class));
        } else {
            poolInstance.setRetryFailedOperationsDueToInvalidConnections(EnumSet.noneOf(OperationType.class));
        }
        poolInstance.setTrySynchronousReadDuringHealthCheck(trySynchronousReadDuringHealthCheck);
        // log the naming contexts and the paging support of the server
        try {
            // Reading the root DSE doubles as a start-up check: if it fails, the pool is closed
            // before rethrowing so its connections are not left open, and createResource reports
            // the failure. On success the naming contexts are logged joined by ';'.
            final RootDSE rootDSE = getRootDSE(poolInstance);
            LOG.info("initialize() - root DNs: [" + Joiner.on(";").join(rootDSE.getNamingContextDNs()) +
                    "], paging support: " + rootDSE.supportsControl(SimplePagedResultsControl.PAGED_RESULTS_OID));
        } catch (LDAPException | RuntimeException e) {
            poolInstance.close();
            throw e;
        }
        return poolInstance;
    }

    private boolean isUseSynchronousMode() {
        return useSynchronousMode;
    }

    // Builds the same key and trust material as the SSL branch of initialize, but folds
    // KeyStoreException and InitializeException into LDAPException with LOCAL_ERROR, because
    // getReferralConnection may throw only LDAPException.
    private SSLUtil createReferralSslUtil() throws LDAPException {
        try {
            KeyStoreKeyManager keyManager = null;
            if (getKeystoreFile() != null && getKeystorePassword() != null) {
                keyManager = new KeyStoreKeyManager(getKeystoreFile(),
                        getKeystorePassword().toCharArray(), // keystore password
                        null, // keystore type
                        getKeyAlias());  // alias
            }
            return new SSLUtil(keyManager, buildTrustManager());
        } catch (KeyStoreException | InitializeException e) {
            throw new LDAPException(ResultCode.LOCAL_ERROR,
                    "Could not set up SSL for referral: " + e.getMessage(), e);
        }
    }

    // A null socket factory makes the server sets use plain sockets, which the START_TLS and NONE
    // branches rely on. A null policy reaches the final branch and gives failover.
    private ServerSet initializeServerSet(final String[] addresses, final int[] ports, final SocketFactory socketFactory, final LDAPConnectionOptions connectionOptions) {
        if (serverSelectionPolicy == ServerSelectionPolicy.FAILOVER) {
            return new FailoverServerSet(addresses, ports, socketFactory, connectionOptions);
        } else if (serverSelectionPolicy == ServerSelectionPolicy.ROUND_ROBIN) {
            return new RoundRobinServerSet(addresses, ports, socketFactory, connectionOptions);
        } else { // FAILOVER by default
            return new FailoverServerSet(addresses, ports, socketFactory, connectionOptions);
        }
    }

    // Lets initialize and the paging probe query one particular pool instance without going
    // through getPool.
    private RootDSE getRootDSE(final LoggingLDAPConnectionPool pool) throws LDAPException {
        return pool.getRootDSE();
    }

    // Unlike the private overload, this goes through getPool and so through POOL.
    @Override
    public RootDSE getRootDSE() throws LDAPException {
        return getPool().getRootDSE();
    }

    // Like every operation below, it asks getPool for the shared pool on each call and forwards
    // the arguments unchanged; a pool that cannot be created surfaces as LDAPSearchException.
    public Schema getSchema() throws LDAPException {
        return getPool().getSchema();
    }

    public Schema getSchema(final String entryDN) throws LDAPException {
        return getPool().getSchema(entryDN);
    }

    @Override
    public SearchResultEntry getEntry(final String dn) throws LDAPException {
        return getPool().getEntry(dn);
    }

    @Override
    public SearchResultEntry getEntry(final String dn, final String... attributes) throws LDAPException {
        return getPool().getEntry(dn, attributes);
    }

    // The add overloads map one-to-one to the pool's methods; the ReadOnly request variants accept
    // an immutable view of a request.
    public LDAPResult add(final String dn, final Attribute... attributes) throws LDAPException {
        return getPool().add(dn, attributes);
    }

    @Override
    public LDAPResult add(final String dn, final Collection<Attribute> attributes) throws LDAPException {
        return getPool().add(dn, attributes);
    }

    public LDAPResult add(final Entry entry) throws LDAPException {
        return getPool().add(entry);
    }

    // getPool runs before the LDIF lines are parsed, so a pool failure is reported even when the
    // LDIF is malformed; parse errors come out as LDIFException.
    public LDAPResult add(final String... ldifLines) throws LDIFException, LDAPException {
        return getPool().add(ldifLines);
    }

    public LDAPResult add(final AddRequest addRequest) throws LDAPException {
        return getPool().add(addRequest);
    }

    public LDAPResult add(final ReadOnlyAddRequest addRequest) throws LDAPException {
        return getPool().add(addRequest);
    }

    // The compare result tells whether the attribute holds the assertion value; only a failed
    // operation throws.
    public CompareResult compare(final String dn, final String attributeName, final String assertionValue) throws LDAPException {
        return getPool().compare(dn, attributeName, assertionValue);
    }

    public CompareResult compare(final CompareRequest compareRequest) throws LDAPException {
        return getPool().compare(compareRequest);
    }

    public CompareResult compare(final ReadOnlyCompareRequest compareRequest) throws LDAPException {
        return getPool().compare(compareRequest);
    }

    @Override
    public LDAPResult delete(final String dn) throws LDAPException {
        return getPool().delete(dn);
    }

    public LDAPResult delete(final DeleteRequest deleteRequest) throws LDAPException {
        return getPool().delete(deleteRequest);
    }

    public LDAPResult delete(final ReadOnlyDeleteRequest deleteRequest) throws LDAPException {
        return getPool().delete(deleteRequest);
    }

    // As with add, each modify overload simply selects the matching pool method.
    public LDAPResult modify(final String dn, final Modification mod) throws LDAPException {
        return getPool().modify(dn, mod);
    }

    public LDAPResult modify(final String dn, final Modification... mods) throws LDAPException {
        return getPool().modify(dn, mods);
    }

    public LDAPResult modify(final String dn, final List<Modification> mods) throws LDAPException {
        return getPool().modify(dn, mods);
    }

    public LDAPResult modify(final String... ldifModificationLines) throws LDIFException, LDAPException {
        return getPool().modify(ldifModificationLines);
    }

    @Override
    public LDAPResult modify(final ModifyRequest modifyRequest) throws LDAPException {
        return getPool().modify(modifyRequest);
    }

    public LDAPResult modify(final ReadOnlyModifyRequest modifyRequest) throws LDAPException {
        return getPool().modify(modifyRequest);
    }

    // deleteOldRDN decides whether the old RDN value stays in the entry as an attribute value
    // after the rename.
    public LDAPResult modifyDN(final String dn, final String newRDN, final boolean deleteOldRDN) throws LDAPException {
        return getPool().modifyDN(dn, newRDN, deleteOldRDN);
    }

    public LDAPResult modifyDN(final String dn, final String newRDN, final boolean deleteOldRDN,
                               final String newSuperiorDN) throws LDAPException {
        return getPool().modifyDN(dn, newRDN, deleteOldRDN, newSuperiorDN);
    }

    public LDAPResult modifyDN(final ModifyDNRequest modifyDNRequest) throws LDAPException {
        return getPool().modifyDN(modifyDNRequest);
    }

    public LDAPResult modifyDN(final ReadOnlyModifyDNRequest modifyDNRequest) throws LDAPException {
        return getPool().modifyDN(modifyDNRequest);
    }

    @Override
    public ExtendedResult processExtendedOperation(final ExtendedRequest extendedRequest) throws LDAPException {
        return getPool().processExtendedOperation(extendedRequest);
    }

    // The search overloads declare only LDAPSearchException, which is the reason getPool converts
    // every failure into that type.
    @Override
    public SearchResult search(final String baseDN, final SearchScope scope, final String filter,
                               final String... attributes) throws LDAPSearchException {
        return getPool().search(baseDN, scope, filter, attributes);
    }

    @Override
    public SearchResult search(final String baseDN, final SearchScope scope,
                               final Filter filter, final String... attributes) throws LDAPSearchException {
        return getPool().search(baseDN, scope, filter, attributes);
    }

    // With a SearchResultListener, entries are passed to the listener as they arrive instead of
    // being collected in the returned result.
    public SearchResult search(final SearchResultListener searchResultListener, final String baseDN,
                               final SearchScope scope, final String filter,
                               final String... attributes) throws LDAPSearchException {
        return getPool().search(searchResultListener, baseDN, scope, filter, attributes);
    }

    public SearchResult search(final SearchResultListener searchResultListener, final String baseDN,
                               final SearchScope scope, final Filter filter,
                               final String... attributes) throws LDAPSearchException {
        return getPool().search(searchResultListener, baseDN, scope, filter, attributes);
    }

    public SearchResult search(final String baseDN, final SearchScope scope,
                               final DereferencePolicy derefPolicy, final int sizeLimit, final int timeLimit,
                               final boolean typesOnly, final String filter,
                               final String... attributes) throws LDAPSearchException {
        return getPool().search(baseDN, scope, derefPolicy, sizeLimit, timeLimit, typesOnly, filter, attributes);
    }

    public SearchResult search(final String baseDN, final SearchScope scope,
                               final DereferencePolicy derefPolicy, final int sizeLimit,
                               final int timeLimit, final boolean typesOnly,
                               final Filter filter,
                               final String... attributes) throws LDAPSearchException {
        return getPool().search(baseDN, scope, derefPolicy, sizeLimit, timeLimit, typesOnly, filter, attributes);
    }

    public SearchResult search(final SearchResultListener searchResultListener,
                               final String baseDN, final SearchScope scope,
                               final DereferencePolicy derefPolicy, final int sizeLimit, final int timeLimit,
                               final boolean typesOnly, final String filter,
                               final String... attributes) throws LDAPSearchException {
        return getPool().search(searchResultListener, baseDN, scope, derefPolicy, sizeLimit, timeLimit, typesOnly,
                filter, attributes);
    }

    public SearchResult search(final SearchResultListener searchResultListener,
                               final String baseDN, final SearchScope scope,
                               final DereferencePolicy derefPolicy, final int sizeLimit, final int timeLimit,
                               final boolean typesOnly, final Filter filter,
                               final String... attributes) throws LDAPSearchException {
        return getPool().search(searchResultListener, baseDN, scope, derefPolicy, sizeLimit, timeLimit, typesOnly,
                filter, attributes);
    }

    @Override
    public SearchResult search(final SearchRequest searchRequest) throws LDAPSearchException {
        return getPool().search(searchRequest);
    }

    public SearchResult search(final ReadOnlySearchRequest searchRequest) throws LDAPSearchException {
        return getPool().search(searchRequest);
    }

    // Returns a single entry: the SDK returns null when nothing matches and throws when more than
    // one entry matches.
    @Override
    public SearchResultEntry searchForEntry(final String baseDN,
                                            final SearchScope scope, final String filter,
                                            final String... attributes) throws LDAPSearchException {
        return getPool().searchForEntry(baseDN, scope, filter, attributes);
    }

    public SearchResultEntry searchForEntry(final String baseDN, final SearchScope scope,
                                            final Filter filter,
                                            final String... attributes) throws LDAPSearchException {
        return getPool().searchForEntry(baseDN, scope, filter, attributes);
    }

    public SearchResultEntry searchForEntry(final String baseDN, final SearchScope scope,
                                            final DereferencePolicy derefPolicy, final int timeLimit,
                                            final boolean typesOnly, final String filter,
                                            final String... attributes) throws LDAPSearchException {
        return getPool().searchForEntry(baseDN, scope, derefPolicy, timeLimit, typesOnly, filter, attributes);
    }

    public SearchResultEntry searchForEntry(final String baseDN, final SearchScope scope,
                                            final DereferencePolicy derefPolicy, final int timeLimit,
                                            final boolean typesOnly, final Filter filter,
                                            final String... attributes) throws LDAPSearchException {
        return getPool().searchForEntry(baseDN, scope, derefPolicy, timeLimit, typesOnly, filter, attributes);
    }

    @Override
    public SearchResultEntry searchForEntry(final SearchRequest searchRequest) throws LDAPSearchException {
        return getPool().searchForEntry(searchRequest);
    }

    public SearchResultEntry searchForEntry(final ReadOnlySearchRequest searchRequest) throws LDAPSearchException {
        return getPool().searchForEntry(searchRequest);
    }

    // Hands out a checked-out connection; the caller must give it back through releaseConnection
    // or, if it failed, releaseDefunctConnection, or the pool has one fewer connection to lend.
    @Override
    public LDAPConnection getConnection() throws LDAPException {
        return getPool().getConnection();
    }

    // Cannot throw because the interface method returns void; when the pool cannot be obtained the
    // failure is only logged and the connection is not handed back.
    @Override
    public void releaseConnection(final LDAPConnection connection) {
        try {
            getPool().releaseConnection(connection);
        } catch (LDAPSearchException e) {
            LOG.warn(SERVER_INFO_SYS, "LDAP exception when releasing connection: " + e.getMessage(), e);
        }
    }

    // Same handling as releaseConnection, but tells the pool to discard the connection instead of
    // reusing it.
    @Override
    public void releaseDefunctConnection(final LDAPConnection connection) {
        try {
            getPool().releaseDefunctConnection(connection);
        } catch (LDAPSearchException e) {
            LOG.warn(SERVER_INFO_SYS, "LDAP exception when releasing defunctional connection: " + e.getMessage(), e);
        }
    }

    // Contacts the server only while the cache is UNCHECKED; a failed probe makes this call return
    // false and leaves the cache UNCHECKED, so the next call tries again.
    @Override
    public boolean isSimplePagingSupported() {
        if (pagingSupported == SimplePagingSupport.UNCHECKED) {
            updatePagingSupportFromServer();
        }
        return pagingSupported == SimplePagingSupport.ENABLED;
    }

    // Binds as the given user and then restores the pool's own bind on that connection, so the
    // connection returned to the pool keeps the service account's authorization.
    @Override
    public BindResult bindAndRevertAuthentication(final String bindDN, final String pw,
            final Control... controls) throws LDAPException {
        return getPool().bindAndRevertAuthentication(bindDN, pw, controls);
    }

    @Override
    public BindResult bindAndRevertAuthentication(final BindRequest bindRequest) throws LDAPException {
        return getPool().bindAndRevertAuthentication(bindRequest);
    }

    // Handles the case where the pool itself cannot be obtained; the overload below handles a pool
    // that cannot read the root DSE.
    private void updatePagingSupportFromServer() {
        try {
            updatePagingSupportFromServer(getPool());
        } catch (LDAPSearchException e) {
            LOG.warn(SERVER_INFO_SYS, "updatePagingSupportFromServer() - LDAP exception: " + e.getMessage(), e);
            pagingSupported = SimplePagingSupport.UNCHECKED;
        }
    }

    // ENABLED when the root DSE lists PAGED_RESULTS_OID among its supported controls, DISABLED
    // otherwise; an LDAPException resets to UNCHECKED.
    private void updatePagingSupportFromServer(final LoggingLDAPConnectionPool pool) {
        try {
            final RootDSE rootDSE = getRootDSE(pool);
            pagingSupported = (rootDSE.supportsControl(SimplePagedResultsControl.PAGED_RESULTS_OID) ? SimplePagingSupport.ENABLED : SimplePagingSupport.DISABLED);
        } catch (LDAPException e) {
            LOG.warn(SERVER_INFO_SYS, "updatePagingSupportFromServer() - LDAP exception: " + e.getMessage(), e);
            pagingSupported = SimplePagingSupport.UNCHECKED;
        }
    }

    private List<String> getServersWithPorts() {
        return serversWithPorts;
    }

    private String getBindDn() {
        return bindDn;
    }

    private String getPassword() {
        return password;
    }

    private ConnectionSecurity getConnectionSecurity() {
        return connectionSecurity;
    }

    private File getKeystoreFile() {
        return keystoreFile;
    }

    private String getKeystorePassword() {
        return keystorePassword;
    }

    private String getKeyAlias() {
        return keyAlias;
    }

    private File getTruststoreFile() {
        return truststoreFile;
    }

    private String getTruststorePassword() {
        return truststorePassword;
    }

    private boolean isFollowReferrals() {
        return followReferrals;
    }

    private int getConnectTimeoutInMs() {
        return connectTimeoutInMs;
    }

    // Public so code outside the class can read the configured pool size.
    public int getInitialConnections() {
        return initialConnections;
    }

    public int getMaximumConnections() {
        return maximumConnections;
    }

    private int getResponseTimeoutInMs() {
        return responseTimeoutInMs;
    }

    private boolean isUseSchema() {
        return useSchema;
    }

    private boolean isCheckCertificateServerName() {
        return checkCertificateServerName;
    }

    private boolean isCheckCertificateValidity() {
        return checkCertificateValidity;
    }

    /**
     * Build the trustManager used for the SSL connection. Will contain the name matching and server certificate validity checking.
     * @return The {@link TrustManager} to be used for the SSL connection
     * @throws InitializeException Thrown if a truststore is required but not configured.
     * @see TrustStoreTrustManager, ValidityDateTrustManager, HostNameTrustManager
     */
    public X509TrustManager buildTrustManager() throws InitializeException {
        // Feeds the instance fields into the static builder, which the testlets also call with
        // values read straight from a configuration.
        return buildTrustManager(
                this.trustAllServerCertificates,
                getTruststoreFile(),
                getTruststorePassword(),
                isCheckCertificateValidity(),
                isCheckCertificateServerName(),
                getConnectionSecurity(),
                getServersWithPorts());
    }

    // Assembles the members in order: the base manager (trust-all or truststore), then optional
    // date and host-name checks, all wrapped in an AggregateTrustManager whose first argument
    // requires every member to accept. Example: truststore set, validity on, name on gives three
    // members, and a certificate whose chain is trusted but whose name matches no configured host
    // is rejected by the host-name member.
    private static X509TrustManager buildTrustManager(
            final boolean trustAllCertificates,
            @Nullable final File truststore,
            @Nullable final String truststorePassword,
            final boolean checkServerCertificateValidity,
            final boolean checkServerCertificateName,
            final ConnectionSecurity connectionSecurity,
            final List<String> serversWithPorts
    ) throws InitializeException {
        final List<X509TrustManager> tm = new ArrayList<>();

        addTrustManagerToListOfTrustManagers(trustAllCertificates, truststore, truststorePassword, checkServerCertificateValidity, connectionSecurity, tm);
        if (checkServerCertificateValidity) {
            ValidityDateTrustManager t = new ValidityDateTrustManager();
            tm.add(t);
        }
        if (checkServerCertificateName) {
            final List<String> serverNames = new ArrayList<>();
            for (String serverWithPort : serversWithPorts) {
                // split with a limit of 2 keeps the text before the first ':'; 'ldap.example:636'
                // yields 'ldap.example', and an entry without a port is kept whole.
                serverNames.add(split(serverWithPort, ":", 2)[0]);
            }
            HostNameTrustManager t = new HostNameTrustManager(false, serverNames);
            tm.add(t);
        }
        return new AggregateTrustManager(true, tm);
    }

    private static void addTrustManagerToListOfTrustManagers(
            final boolean trustAllCertificates,
            @Nullable final File truststore,
            @Nullable final String truststorePassword,
            final boolean checkServerCertificateValidity,
            final ConnectionSecurity connectionSecurity,
            final List<X509TrustManager> tm) throws InitializeException {
        // Trust-all takes precedence over the truststore, which is then not read at all.
        if (trustAllCertificates) {
            tm.add(new TrustAllTrustManager(checkServerCertificateValidity));
        } else {
            // With NONE a trust-all member is added even when trust-all is off, so callers that
            // build an SSLUtil for every mode, such as the bind testlet, need no truststore for
            // plain LDAP.
            if (connectionSecurity == ConnectionSecurity.NONE) {
                tm.add(new TrustAllTrustManager(checkServerCertificateValidity));
            } else {
                // For SSL, START_TLS or a null mode without trust-all, a missing truststore stops
                // the build with InitializeException naming the three property keys.
                if (truststore == null) {
                    throw new InitializeException(("If \"%s\" is false and \"%s\" not \"NONE\", \"%s\" must be set.").formatted(TRUST_ALL_SERVER_CERTIFICATES_FIELD, CONNECTION_SECURITY_FIELD, TRUSTSTORE_FILE_FIELD));
                }
                // The truststore manager always has its date check on; a null password becomes a
                // null PIN, and the null format argument selects the default store type.
                tm.add(new TrustStoreTrustManager(truststore, truststorePassword != null ? truststorePassword.toCharArray() : null, null, true));
            }
        }
    }

    // Entry point to the fluent builder; see LdapConnectionPoolBuilder for how unset values
    // behave.
    @SuppressFBWarnings(justification = "generated code")
    public static LdapConnectionPoolBuilder builder() {
        return new LdapConnectionPoolBuilder();
    }

    // Leaves every field at its Java default; the constructor applies none of the annotations'
    // defaultValue settings.
    @SuppressFBWarnings(justification = "generated code")
    public LdapConnectionPool() {
    }

    /**
     * Testlet to check if the LDAP-server can be reached over TCP.
     */
    public static class LdapConnectionPoolTcpTestlet extends LdapConnnectionPoolTestlet {

        /**
         * Checks servers in list order and stops at the first whose TCP check FAILED, returning
         * that result; if none fails, the last server's result is returned. A bad port number ends
         * the test at once with INVALID_PORT. Example: for [a, b:389, c] where b refuses the
         * connection, c is never tried and b's failure is reported.
         */
        public TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConfigurationException {
            // Must run first: parseServerWithPorts takes its default port from the connection
            // security read here, and every getter returns fields this call fills.
            readPropertyValues(config, env, context);
            TestletResult result = null;
            for (final String url : getServersWithPortsValue()) {
                try {
                    final InetSocketAddress address = parseServerWithPorts(url);
                    result = checkTcp(address.getHostName(), address.getPort(), Duration.ofMillis(getConnectionTimeoutValue()));
                    // Any result other than FAILED moves on to the next server; only a failure
                    // ends the loop early.
                    if (result.getResultType() != TestletResult.TestResult.FAILED) {
                        continue;
                    }
                } catch (NumberFormatException e) {
                    return new TestletResult(TestletResult.TestResult.FAILED, "TCP Connection Testlet", INVALID_PORT + " " + url);
                }
                return result;
            }
            return result;
        }
    }

    /**
     * Testlet to check if an SSL connection to the server can be established.
     * This testlet always tries to build a socket from scratch with the provided server and port(s).
     */
    public static class LdapConnectionPoolSSLTestlet extends LdapConnnectionPoolTestlet {

        /**
         * Returned when the root cause is an EOFException, meaning the peer closed the connection
         * during the handshake.
         */
        private static final String SSL_HANDSHAKE_FAILED_WITH_RESET = "Error while executing SSL handshake, remote host aborted the connection.<br/>"
                + "Make sure that all firewalls are open and that the server doesn't use a certificate chain containing "
                + "a signature using MD5 (see KB2862973).";

        /**
         * These protected messages are shared with the bind testlet, which extends this class and
         * uses parseTestletException.
         */
        protected static final String SERVER_NAME_ERROR = "The server name does not match the one in the certificate.<br/> "
                + "This can be ignored by setting the property \"" + propertyDisplayName(CHECK_CERTIFICATE_SERVER_NAME_FIELD)
                + "\" to false. However, this is not secure and should not be used in a productive system.";
        protected static final String CERTIFICATE_NOT_TRUSTED_ERROR = "The server certificate is not trusted.<br/> "
                + "Include the certificate in your keystore or set the property \"" + propertyDisplayName(TRUST_ALL_SERVER_CERTIFICATES_FIELD)
                + "\" to true (for testing purposes only!).";
        protected static final String INVALID_CREDENTIALS_ERROR = "The bind dn or password is incorrect.";
        protected static final String SERVER_DOWN_ERROR = "An error occurred while connecting to the LDAP server. Connection was closed (server down?).";

        /**
         * Returned before any network use when the mode is NONE, since there is no handshake to
         * test.
         */
        private static final String WRONG_CONNECTION_SECURITY_FOR_SSL = propertyDisplayName(CONNECTION_SECURITY_FIELD) + " must be set to SSL or START_TLS to test SSL handshake.";
        /**
         * The two port messages guard against probing TLS on the plain port under SSL, or a plain
         * StartTLS request on the LDAPS port.
         */
        private static final String WRONG_PORT_FOR_SSL = "\"" + propertyDisplayName(SERVERS_WITH_PORTS_FIELD) + "\" uses a non-SSL port. "
                        + "An SSL port (" + LDAPS_PORT + ") is required for SSL handshake.";
        private static final String WRONG_PORT_FOR_TLS = "\"" + propertyDisplayName(SERVERS_WITH_PORTS_FIELD) + "\" uses an SSL port. "
                + "A non-SSL port (" + LDAP_PORT + ") is required for START_TLS handshake.";

        /**
         * NONE is rejected before any network use. The SSLUtil carries the same kind of key and
         * trust managers the pool builds, so a passing handshake exercises the configured
         * truststore, host-name and date checks. KeyStoreException must be caught ahead of
         * GeneralSecurityException because it is a subclass; InitializeException comes from the
         * trust builder when a truststore is required but absent.
         */
        public TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env,
                                         ConfigurationContext context) throws PropertyConfigurationException {
            readPropertyValues(config, env, context);

            if (getConnectionSecurityValue() == ConnectionSecurity.NONE) {
                return new TestletResult(TestletResult.TestResult.FAILED, "SSL Handshake Testlet", WRONG_CONNECTION_SECURITY_FOR_SSL);
            }

            try {
                final SSLUtil sslUtil = createSslUtil(getServersWithPortsValue(),
                        getKeystoreValue(),
                        getKeystorePasswordValue(),
                        getKeyAliasValue(),
                        getTruststoreValue(),
                        getTruststorePasswordValue(),
                        getTrustAllCertificatesValue(),
                        getCertificateValidityValue(),
                        getCertificateNameValue(),
                        getConnectionSecurityValue()
                );
                return testSSL(sslUtil);
            } catch (KeyStoreException e) {
                LOG.error(CONFIGURATION_ERROR, "Exception while executing SSL handshake testlet.", e);
                return new TestletResult(TestletResult.TestResult.FAILED, "SSL Handshake Testlet", "Keystore was tampered with or password is incorrect.");
            } catch (InitializeException e) {
                LOG.error(CONFIGURATION_ERROR, "Exception while executing SSL handshake testlet.", e);
                return new TestletResult(TestletResult.TestResult.FAILED, "SSL Handshake Testlet", INVALID_TRUST_CONFIGURATION);
            } catch (GeneralSecurityException e) {
                LOG.error(CONFIGURATION_ERROR, "Exception while executing SSL handshake testlet.", e);
                return new TestletResult("SSL Handshake Testlet", "Error while executing SSL handshake.", e);
            }
        }

        /**
         * The two modes need different probes: SSL handshakes on a raw TLS socket, while START_TLS
         * first speaks LDAP in cleartext and then upgrades.
         */
        private TestletResult testSSL(final SSLUtil sslUtil) {
            if (getConnectionSecurityValue() == ConnectionSecurity.START_TLS) {
                return doStartTLSForEachServer(sslUtil);
            } else {
                return doSslHandshakeForEachServer(sslUtil);
            }
        }

        /**
         * Every server must pass and the first failure is returned. Port 636 is refused up front
         * because that port expects TLS from the first byte, so a plain StartTLS request cannot
         * succeed there. After the upgrade, reading the root DSE confirms that an LDAP operation
         * works over the encrypted connection.
         */
        private TestletResult doStartTLSForEachServer(final SSLUtil sslUtil) {
            for (final String url : getServersWithPortsValue()) {
                final InetSocketAddress address;
                try {
                    address = parseServerWithPorts(url);
                } catch (NumberFormatException e) {
                    LOG.error(CONFIGURATION_ERROR, "Error parsing url: " + url, e);
                    return new TestletResult(TestletResult.TestResult.FAILED, "SSL Handshake Testlet", INVALID_PORT + " " + url);
                }
                if (getConnectionSecurityValue() == ConnectionSecurity.START_TLS && address.getPort() == LDAPS_PORT) {
                    return new TestletResult(TestletResult.TestResult.FAILED, "SSL Handshake Testlet", WRONG_PORT_FOR_TLS);
                }
                final LDAPConnectionOptions options = new LDAPConnectionOptions();
                options.setConnectTimeoutMillis(getConnectionTimeoutValue());
                // try-with-resources closes each test connection, including when StartTLS or the
                // root DSE read fails.
                try (LDAPConnection conn = new LDAPConnection(options, address.getHostName(), address.getPort())) {
                    final StartTLSExtendedRequest startTlsRequest = new StartTLSExtendedRequest(sslUtil.createSSLContext());
                    // StartTLS reuses the connect timeout as its response timeout, so a server
                    // that accepts TCP but never answers cannot stall the testlet.
                    startTlsRequest.setResponseTimeoutMillis(options.getConnectTimeoutMillis());
                    final ExtendedResult startTlsResult = conn.processExtendedOperation(startTlsRequest);
                    if (startTlsResult.getResultCode() != ResultCode.SUCCESS) {
                        throw new LDAPException(startTlsResult);
                    }
                    conn.getRootDSE();
                } catch (LDAPException e) {
                    return parseTestletException(e, "SSL Handshake Testlet", "Error while executing SSL handshake.");
                } catch (GeneralSecurityException e) {
                    LOG.error(CONFIGURATION_ERROR, "Exception while executing SSL handshake testlet.", e);
                    return new TestletResult("SSL Handshake Testlet", "Error while executing SSL handshake.", e);
                }
            }
            return new TestletResult(TestletResult.TestResult.SUCCESSFUL, "SSL Handshake Testlet", "SSL handshake successful.");
        }

        /**
         * Opens an unconnected TLS socket, connects with the configured timeout and forces the
         * handshake, so the trust managers run without any LDAP traffic. SocketTimeoutException,
         * UnknownHostException and SSLHandshakeException all extend IOException and must be caught
         * before it; only handshake failures go through parseTestletException for a specific hint.
         */
        private TestletResult doSslHandshakeForEachServer(final SSLUtil sslUtil) {
            for (final String url : getServersWithPortsValue()) {
                try {
                    final InetSocketAddress address;
                    try {
                        address = parseServerWithPorts(url);
                    } catch (NumberFormatException e) {
                        LOG.error(CONFIGURATION_ERROR, "Error parsing url: " + url, e);
                        return new TestletResult(TestletResult.TestResult.FAILED, "SSL Handshake Testlet", INVALID_PORT + " " + url);
                    }
                    // Under SSL, a handshake attempt on the plain LDAP port could not give a
                    // meaningful answer, so it is refused before connecting.
                    if (getConnectionSecurityValue() == ConnectionSecurity.SSL && address.getPort() == LDAP_PORT) {
                        // with SSL connection security, the plain LDAP port makes the handshake result meaningless
                        return new TestletResult(TestletResult.TestResult.FAILED, "SSL Handshake Testlet", WRONG_PORT_FOR_SSL);
                    }
                    // Connecting separately from socket creation is what lets the connect timeout
                    // apply; startHandshake then forces the trust decision immediately instead of
                    // on first data.
                    try (SSLSocket socky = (SSLSocket) sslUtil.createSSLSocketFactory().createSocket()) {
                        socky.connect(new InetSocketAddress(address.getHostName(), address.getPort()), getConnectionTimeoutValue());
                        socky.startHandshake();
                    }
                } catch (final SocketTimeoutException e) {
                    LOG.error(CONFIGURATION_ERROR, "Exception while executing SSL handshake testlet.", e);
                    return new TestletResult(TestletResult.TestResult.FAILED, "SSL Handshake Testlet", "Connection timed out. Could not reach host: " + url);
                } catch (NumberFormatException e) {
                    LOG.error(CONFIGURATION_ERROR, "Exception while executing SSL handshake testlet.", e);
                    return new TestletResult(TestletResult.TestResult.FAILED, "SSL Handshake Testlet", INVALID_PORT + " " + url);
                } catch (UnknownHostException e) {
                    LOG.error(CONFIGURATION_ERROR, "Exception while executing SSL handshake testlet.", e);
                    return new TestletResult(TestletResult.TestResult.FAILED, "SSL Handshake Testlet", "Host is unknown. " + url);
                } catch (SSLHandshakeException e) {
                    return parseTestletException(e, "SSL Handshake Testlet", "Error while executing SSL handshake.");
                } catch (IOException | GeneralSecurityException e) {
                    LOG.error(CONFIGURATION_ERROR, "Exception while executing SSL handshake testlet.", e);
                    return new TestletResult("SSL Handshake Testlet", "Error while executing SSL handshake.", e);
                }
            }
            return new TestletResult(TestletResult.TestResult.SUCCESSFUL, "SSL Handshake Testlet", "SSL handshake successful.");
        }

        /**
         * Maps known failures to user-facing hints. For an LDAPException only INVALID_CREDENTIALS
         * and SERVER_DOWN get their own messages and its message text is never examined. For other
         * exceptions, an EOFException root cause means the peer dropped the handshake, and two
         * substrings of the root-cause message identify an untrusted chain and a host-name
         * mismatch. Anything else gets the general message with the exception attached.
         */
        protected TestletResult parseTestletException(final Exception e,
                                                      final String testletTitle,
                                                      final String generalException) {
            final String causeMessage = ExceptionUtils.getRootCauseMessage(e);
            final Throwable cause = ExceptionUtils.getRootCause(e);
            LOG.debug("Exception type: " + e.getClass() + " - cause message: " + causeMessage);
            if (e instanceof LDAPException) {
                final ResultCode resultCode = ((LDAPException) e).getResultCode();
                if (resultCode == ResultCode.INVALID_CREDENTIALS) {
                    return new TestletResult(TestletResult.TestResult.FAILED, testletTitle, INVALID_CREDENTIALS_ERROR);
                } else if (resultCode == ResultCode.SERVER_DOWN) {
                    return new TestletResult(TestletResult.TestResult.FAILED, testletTitle, SERVER_DOWN_ERROR);
                }
            } else if (cause instanceof EOFException) {
                return new TestletResult("SSL Handshake Testlet", SSL_HANDSHAKE_FAILED_WITH_RESET, e);
            } else if (causeMessage.contains("unable to find valid certification path to requested target")) {
                return new TestletResult(TestletResult.TestResult.FAILED, testletTitle, CERTIFICATE_NOT_TRUSTED_ERROR);
            } else if (causeMessage.contains("did not contain any of the acceptable addresses in the CN subject attribute or in a subjectAltName extension")) { //NOSONAR just a message, not Java code
                return new TestletResult(TestletResult.TestResult.FAILED, testletTitle, SERVER_NAME_ERROR);
            }
            return new TestletResult(testletTitle, generalException, e);
        }
    }

    /**
     * Testlet to check if a bind with the configured bind dn and password succeeds.
     * Depending on the {@link ConnectionSecurity} this testlet checks the port and binds over a plain,
     * START_TLS or SSL connection.
     */
    public static class LdapConnectionPoolBindTestlet extends LdapConnectionPoolSSLTestlet {

        /**
         * Tooltip shown on the bind DN property's test button.
         */
        public static final String BIND_TESTLET_TOOLTIP = "Test Bind DN";
        private static final String BIND_TESTLET_TITLE = "Bind Testlet";

        private static final String BIND_SUCCESSFUL = "Bind successful.";
        /**
         * Lists the two properties whose absence stops the test before any connection is made.
         */
        private static final String INVALID_BIND_CONFIGURATION = "Please configure the properties: " + propertyDisplayName(BIND_DN_FIELD) + " and " + propertyDisplayName(PASSWORD_FIELD);
        private static final String EXCEPTION_BIND_TESTLET = "Exception while executing bind testlet.";

        /**
         * Port and mode mismatches are checked only for 636 and 389; any other port is accepted
         * with any mode.
         */
        private static final String WRONG_CONNECTION_SECURITY_FOR_SSL = propertyDisplayName(CONNECTION_SECURITY_FIELD) + " must be set to SSL if using an SSL port (" + LDAPS_PORT + ").";
        private static final String WRONG_CONNECTION_SECURITY_FOR_NON_SSL = propertyDisplayName(CONNECTION_SECURITY_FIELD) + " must be set to NONE or START_TLS if using a non-SSL port (" + LDAP_PORT + ").";

        /**
         * Skips the network unless anonymous bind is on or both DN and password are non-empty. An
         * SSLUtil is built for every mode including NONE, where the trust builder supplies a
         * trust-all member, so a plain bind test never needs a truststore.
         */
        @Override
        public TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env,
                                                      ConfigurationContext context) throws PropertyConfigurationException {
            readPropertyValues(config, env, context);

            // isEmpty, not isBlank, is the test here, so whitespace-only values pass on to the
            // bind attempt.
            if (!isAnonymousBind() && (StringUtils.isEmpty(getBindDnValue()) || StringUtils.isEmpty(getBindPasswordValue()))) {
                return new TestletResult(TestletResult.TestResult.FAILED, BIND_TESTLET_TITLE, INVALID_BIND_CONFIGURATION);
            }

            try {
                final SSLUtil sslUtil = createSslUtil(getServersWithPortsValue(),
                        getKeystoreValue(),
                        getKeystorePasswordValue(),
                        getKeyAliasValue(),
                        getTruststoreValue(),
                        getTruststorePasswordValue(),
                        getTrustAllCertificatesValue(),
                        getCertificateValidityValue(),
                        getCertificateNameValue(),
                        getConnectionSecurityValue()
                );
                return doBindForAllServers(sslUtil);
            } catch (KeyStoreException e) {
                LOG.error(CONFIGURATION_ERROR, EXCEPTION_BIND_TESTLET, e);
                return new TestletResult(TestletResult.TestResult.FAILED, BIND_TESTLET_TITLE, "Keystore was tampered with or password is incorrect.");
            } catch (InitializeException e) {
                LOG.error(CONFIGURATION_ERROR, EXCEPTION_BIND_TESTLET, e);
                return new TestletResult(TestletResult.TestResult.FAILED, BIND_TESTLET_TITLE, INVALID_TRUST_CONFIGURATION);
            } catch (GeneralSecurityException e) {
                LOG.error(CONFIGURATION_ERROR, EXCEPTION_BIND_TESTLET, e);
                return new TestletResult(BIND_TESTLET_TITLE, EXCEPTION_BIND_TESTLET, e);
            }
        }

        /**
         * Connects and binds to each server in turn, stopping at the first failure; every server
         * must succeed for BIND_SUCCESSFUL. Port and mode mismatches are rejected before
         * connecting. Example: START_TLS with 'ldap.example:636' fails without any connection
         * attempt.
         */
        private TestletResult doBindForAllServers(final SSLUtil sslUtil) {
            final LDAPConnectionOptions options = new LDAPConnectionOptions();
            options.setConnectTimeoutMillis(getConnectionTimeoutValue());
            for (final String url : getServersWithPortsValue()) {
                final InetSocketAddress address;
                try {
                    address = parseServerWithPorts(url);
                } catch (NumberFormatException e) {
                    LOG.error(CONFIGURATION_ERROR, "Error parsing url: " + url, e);
                    return new TestletResult(TestletResult.TestResult.FAILED, BIND_TESTLET_TITLE, INVALID_PORT + " " + url);
                }
                if (getConnectionSecurityValue() != ConnectionSecurity.SSL && address.getPort() == LDAPS_PORT) {
                    return new TestletResult(TestletResult.TestResult.FAILED, "SSL Handshake Testlet", WRONG_CONNECTION_SECURITY_FOR_SSL);
                }
                if (getConnectionSecurityValue() == ConnectionSecurity.SSL && address.getPort() == LDAP_PORT) {
                    return new TestletResult(TestletResult.TestResult.FAILED, "SSL Handshake Testlet", WRONG_CONNECTION_SECURITY_FOR_NON_SSL);
                }

                LDAPConnection connection = null;
                try {
                    // For NONE this constructor connects and binds in one step.
                    if (getConnectionSecurityValue() == ConnectionSecurity.NONE) {
                        connection = new LDAPConnection(options, address.getHostName(), address.getPort(), getBindDnValue(), getBindPasswordValue());

                    } else if (getConnectionSecurityValue() == ConnectionSecurity.START_TLS) {
                        // Connects in plain, upgrades, then binds, so the password is sent only
                        // after StartTLS succeeds; StartTLS reuses the connect timeout as its
                        // response timeout.
                        connection = new LDAPConnection(options, address.getHostName(), address.getPort());
                        final StartTLSExtendedRequest startTlsRequest = new StartTLSExtendedRequest(sslUtil.createSSLContext());
                        startTlsRequest.setResponseTimeoutMillis(options.getConnectTimeoutMillis());
                        final ExtendedResult startTlsResult = connection.processExtendedOperation(startTlsRequest);
                        if (startTlsResult.getResultCode() != ResultCode.SUCCESS) {
                            throw new LDAPException(startTlsResult);
                        }
                        connection.bind(getBindDnValue(), getBindPasswordValue());
                    } else {
                        // For SSL the socket factory gives TLS from the start, and the constructor
                        // binds right after connecting.
                        connection = new LDAPConnection(sslUtil.createSSLSocketFactory(), options, address.getHostName(), address.getPort(), getBindDnValue(), getBindPasswordValue());
                    }
                } catch (LDAPException e) {
                    LOG.error(CONFIGURATION_ERROR, EXCEPTION_BIND_TESTLET, e);
                    return parseTestletException(e, BIND_TESTLET_TITLE, EXCEPTION_BIND_TESTLET);
                } catch (GeneralSecurityException e) {
                    LOG.error(CONFIGURATION_ERROR, EXCEPTION_BIND_TESTLET, e);
                    return new TestletResult(BIND_TESTLET_TITLE, EXCEPTION_BIND_TESTLET, e);
                } finally {
                    // Closing in finally covers the START_TLS path, where the connection already
                    // exists when StartTLS or the bind fails.
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
            return new TestletResult(TestletResult.TestResult.SUCCESSFUL, BIND_TESTLET_TITLE, BIND_SUCCESSFUL);
        }
    }

    /**
     * Used to store logic for parsing the plugin's and supporting plugin's {@link PluginConfiguration},
     * parsing configuration values and setting up server- and port values and keystore/truststores for {@link Testlet}s.
     * <p>
     * As this class is only supposed to be used by plugin-internal {@link Testlet}s let them extend this class.
     */
    private abstract static class LdapConnnectionPoolTestlet extends ConnectionTestlet {

        /**
         * Appended to the offending server entry in every testlet's port-parse failure.
         */
        protected static final String INVALID_PORT = "Invalid port number.";
        /**
         * Reported when trust setup throws InitializeException, meaning a truststore is required
         * but not configured.
         */
        protected static final String INVALID_TRUST_CONFIGURATION = "If " + propertyDisplayName(TRUST_ALL_SERVER_CERTIFICATES_FIELD)
                + " is false, " + propertyDisplayName(TRUSTSTORE_FILE_FIELD)
                + " and possibly "
                + propertyDisplayName(TRUSTSTORE_PASSWORD_FIELD)
                + " must be set.";
        /**
         * These fields hold the values of the last readPropertyValues call on this testlet
         * instance; the getters below just return them.
         */
        private List<String> serversWithPortsValue;
        private String keystoreValue;
        private String keystorePasswordValue;
        private String keyAliasValue;
        private String truststoreValue;
        private String truststorePasswordValue;
        private Boolean trustAllCertificatesValue;
        private Boolean certificateValidityValue;
        private Boolean certificateNameValue;
        private ConnectionSecurity connectionSecurityValue;
        private String bindDnValue;
        private String bindPasswordValue;
        private Integer connectionTimeoutValue;
        private Boolean anonymousBind;

        /**
         * Read necessary property values from {@link PluginConfiguration}
         *
         * @param config {@link PluginConfiguration} of plugin
         * @param env configuration environment
         * @param context configuration context
         * @throws PropertyConstraintViolationException Thrown if a property value violates its constraints
         * @throws PropertyTypeMismatchException Thrown if a property value has an unexpected type
         */
        protected void readPropertyValues(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConstraintViolationException, PropertyTypeMismatchException {
            // Reads every value the subclasses need in one pass, as effective values for the given
            // environment and context; reader exceptions propagate to the caller of performTest.
            serversWithPortsValue = StringListPropertyValueReader.effectiveStringListConfigValue(config, SERVERS_WITH_PORTS_FIELD, env, context);
            keystoreValue = FilePropertyValueReader.effectiveFilePropertyValue(config, KEYSTORE_FILE_FIELD, env, context);
            keystorePasswordValue = PasswordPropertyValueReader.effectivePasswordConfigValue(config, KEYSTORE_PASSWORD_FIELD, env, context);
            keyAliasValue = StringPropertyValueReader.effectiveStringConfigValue(config, KEY_ALIAS_FIELD, env, context);
            truststoreValue = FilePropertyValueReader.effectiveFilePropertyValue(config, TRUSTSTORE_FILE_FIELD, env, context);
            truststorePasswordValue = PasswordPropertyValueReader.effectivePasswordConfigValue(config, TRUSTSTORE_PASSWORD_FIELD, env, context);
            trustAllCertificatesValue = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, TRUST_ALL_SERVER_CERTIFICATES_FIELD, env, context);
            certificateValidityValue = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, CHECK_CERTIFICATE_VALIDITY_FIELD, env, context);
            certificateNameValue = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, CHECK_CERTIFICATE_SERVER_NAME_FIELD, env, context);
            connectionSecurityValue = EnumPropertyValueReader.effectiveConfigEnum(config, CONNECTION_SECURITY_FIELD, env, context);
            bindDnValue = StringPropertyValueReader.effectiveStringConfigValue(config, BIND_DN_FIELD, env, context);
            bindPasswordValue = PasswordPropertyValueReader.effectivePasswordConfigValue(config, PASSWORD_FIELD, env, context);
            connectionTimeoutValue = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, CONNECT_TIMEOUT_IN_MS_FIELD, env, context);
            anonymousBind = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, ANONYMOUS_BIND_FIELD, env, context);
        }

        /**
         * Given a server url as String, construct the corresponding {@link InetSocketAddress}.
         * @param serverWithPorts Server url (hostname) and port as String
         * @return The corresponding {@link InetSocketAddress}
         * @throws NumberFormatException Thrown if given port is not a valid Integer
         */
        protected InetSocketAddress parseServerWithPorts(final String serverWithPorts) throws NumberFormatException {
            // Example: 'ldap.example' under SSL gives port 636, 'ldap.example:1389' gives 1389 in
            // any mode, and 'ldap.example:x' throws NumberFormatException, which each caller turns
            // into INVALID_PORT. InetSocketAddress resolves the host name when it is constructed.
            final String[] split = split(serverWithPorts, ":");
            int port = (getConnectionSecurityValue() == ConnectionSecurity.SSL ? LDAPS_PORT : LDAP_PORT);
            if (split.length > 1) {
                port = Integer.parseInt(split[1]);
            }
            return new InetSocketAddress(split[0], port);
        }

        /**
         * Creates a new {@link SSLUtil} containing a {@link KeyStoreKeyManager} for the configured keystore
         * (if any) and the trust manager built by {@link LdapConnectionPool#buildTrustManager()}.
         *
         * @param keystore keystore as String
         * @param keystorePassword password for configured keystore as String
         * @param truststore truststore as String
         * @param truststorePassword password for configured truststore as String
         * @return new {@link SSLUtil} with configured keystore and truststore.
         * @throws KeyStoreException Thrown by {@link KeyStoreKeyManager#KeyStoreKeyManager(File, char[], String, String)}
         * @throws GeneralSecurityException Thrown by {@link SSLUtil#SSLUtil(KeyManager, TrustManager)}
         */
        protected static SSLUtil createSslUtil(final List<String> serversWithPortsValue, final String keystore, final String keystorePassword, final String keyAlias,
                                               final String truststore, final String truststorePassword,
                                               final Boolean trustAllCertificatesValue, final Boolean certificateValidity, final Boolean certificateName,
                                               final ConnectionSecurity connectionSecurity)
                throws KeyStoreException, GeneralSecurityException, InitializeException {
            // A non-empty keystore path yields a KeyStoreKeyManager, with an empty alias passed as
            // null. Trust comes from the same static builder the pool uses, so testlets and pool
            // apply identical trust rules.
            KeyManager kms = null;
            if (StringUtils.isNotEmpty(keystore)) {
                kms = new KeyStoreKeyManager(new File(keystore), keystorePassword.toCharArray(), null, StringUtils.isEmpty(keyAlias) ? null : keyAlias);
            }
            // A null truststore path becomes a null File, which makes the trust builder throw
            // InitializeException for SSL or START_TLS without trust-all.
            final TrustManager tms = LdapConnectionPool.buildTrustManager(trustAllCertificatesValue,
                    (truststore != null ? new File(truststore) : null),
                    truststorePassword,
                    certificateValidity,
                    certificateName,
                    connectionSecurity,
                    serversWithPortsValue
            );

            return new SSLUtil(kms, tms);
        }

        /**
         * Returns false when the server list cannot be read, is empty or contains an exactly empty
         * string.
         */
        public boolean areRequiredPropertiesConfigured(final PluginConfiguration config, final ConfigurationEnvironment env, final ConfigurationContext context) {
            try {
                final List<String> value = StringListPropertyValueReader.effectiveStringListConfigValue(config, SERVERS_WITH_PORTS_FIELD, env, context);
                return !isListEmptyOrContainsEmptyStrings(value);
            } catch (PropertyConfigurationException e) {
                return false;
            }
        }

        private boolean isListEmptyOrContainsEmptyStrings(final List<String> list) {
            return list.isEmpty() || list.contains("");
        }

        /**
         * Names only the server list, the one property areRequiredPropertiesConfigured checks.
         */
        public String getRequiredPropertiesMissingMessage() {
            return "Please configure the property: " + propertyDisplayName(SERVERS_WITH_PORTS_FIELD);
        }

        protected List<String> getServersWithPortsValue() {
            return serversWithPortsValue;
        }

        protected String getKeystoreValue() {
            return keystoreValue;
        }

        protected String getKeystorePasswordValue() {
            return keystorePasswordValue;
        }

        protected String getKeyAliasValue() {
            return keyAliasValue;
        }

        protected String getTruststoreValue() {
            return truststoreValue;
        }

        protected String getTruststorePasswordValue() {
            return truststorePasswordValue;
        }

        protected Boolean getTrustAllCertificatesValue() {
            return trustAllCertificatesValue;
        }

        protected Boolean getCertificateValidityValue() {
            return certificateValidityValue;
        }

        protected Boolean getCertificateNameValue() {
            return certificateNameValue;
        }

        protected ConnectionSecurity getConnectionSecurityValue() {
            return connectionSecurityValue;
        }

        protected String getBindDnValue() {
            return bindDnValue;
        }

        protected String getBindPasswordValue() {
            return bindPasswordValue;
        }

        protected Integer getConnectionTimeoutValue() {
            return connectionTimeoutValue;
        }

        protected Boolean isAnonymousBind() {
            return anonymousBind;
        }
    }

    // Fluent alternative to configuration by the framework: each setter stores one value and
    // returns the builder, and build passes them all positionally to the package-private
    // constructor. Unset values stay at Java defaults (null, false, 0), not at the annotation
    // defaults; for example checkCertificateServerName stays false and serverSelectionPolicy stays
    // null, which initializeServerSet treats as failover.
    @SuppressFBWarnings(justification = "generated code")
    public static class LdapConnectionPoolBuilder {

        @SuppressFBWarnings(justification = "generated code")
        private List<String> serversWithPorts;

        @SuppressFBWarnings(justification = "generated code")
        private ServerSelectionPolicy serverSelectionPolicy;

        @SuppressFBWarnings(justification = "generated code")
        private String bindDn;

        @SuppressFBWarnings(justification = "generated code")
        private String password;

        @SuppressFBWarnings(justification = "generated code")
        private boolean anonymousBind;

        @SuppressFBWarnings(justification = "generated code")
        private ConnectionSecurity connectionSecurity;

        @SuppressFBWarnings(justification = "generated code")
        private File keystoreFile;

        @SuppressFBWarnings(justification = "generated code")
        private String keystorePassword;

        @SuppressFBWarnings(justification = "generated code")
        private String keyAlias;

        @SuppressFBWarnings(justification = "generated code")
        private File truststoreFile;

        @SuppressFBWarnings(justification = "generated code")
        private String truststorePassword;

        @SuppressFBWarnings(justification = "generated code")
        private boolean checkCertificateServerName;

        @SuppressFBWarnings(justification = "generated code")
        private boolean checkCertificateValidity;

        @SuppressFBWarnings(justification = "generated code")
        private boolean trustAllServerCertificates;

        @SuppressFBWarnings(justification = "generated code")
        private boolean useSynchronousMode;

        @SuppressFBWarnings(justification = "generated code")
        private boolean followReferrals;

        @SuppressFBWarnings(justification = "generated code")
        private int connectTimeoutInMs;

        @SuppressFBWarnings(justification = "generated code")
        private int responseTimeoutInMs;

        @SuppressFBWarnings(justification = "generated code")
        private int initialConnections;

        @SuppressFBWarnings(justification = "generated code")
        private int maximumConnections;

        @SuppressFBWarnings(justification = "generated code")
        private boolean createNewConnectionsIfNecessary;

        @SuppressFBWarnings(justification = "generated code")
        private long maxWaitTimeInMs;

        @SuppressFBWarnings(justification = "generated code")
        private long maxConnectionAgeInMs;

        @SuppressFBWarnings(justification = "generated code")
        private boolean trySynchronousReadDuringHealthCheck;

        @SuppressFBWarnings(justification = "generated code")
        private long healthCheckResponseTimeoutInMs;

        @SuppressFBWarnings(justification = "generated code")
        private boolean retryUponInvalidConnectionError;

        @SuppressFBWarnings(justification = "generated code")
        private boolean enableHealthCheckOnCheckout;

        @SuppressFBWarnings(justification = "generated code")
        private boolean enableHealthCheckInBackground;

        @SuppressFBWarnings(justification = "generated code")
        private boolean enableHealthCheckOnException;

        @SuppressFBWarnings(justification = "generated code")
        private boolean enableHealthCheckOnCreate;

        @SuppressFBWarnings(justification = "generated code")
        private boolean enableHealthCheckOnRelease;

        @SuppressFBWarnings(justification = "generated code")
        private long backgroundHealthCheckIntervalInMs;

        @SuppressFBWarnings(justification = "generated code")
        private String healthCheckQueryDn;

        @SuppressFBWarnings(justification = "generated code")
        private boolean useSchema;

        /**
         * Package-private; code outside the package obtains a builder through
         * LdapConnectionPool.builder().
         */
        @SuppressFBWarnings(justification = "generated code")
        LdapConnectionPoolBuilder() {
        }

        /**
         * The list is stored by reference here and in the constructor, so later changes to it are
         * seen by the built instance.
         */
        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder serversWithPorts(List<String> serversWithPorts) {
            this.serversWithPorts = serversWithPorts;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder serverSelectionPolicy(ServerSelectionPolicy serverSelectionPolicy) {
            this.serverSelectionPolicy = serverSelectionPolicy;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder bindDn(String bindDn) {
            this.bindDn = bindDn;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder password(String password) {
            this.password = password;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder anonymousBind(boolean anonymousBind) {
            this.anonymousBind = anonymousBind;
            return this;
        }

        /**
         * Left unset, the value is null, which initialize treats as plain LDAP and which makes the
         * default port 389.
         */
        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder connectionSecurity(ConnectionSecurity connectionSecurity) {
            this.connectionSecurity = connectionSecurity;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder keystoreFile(File keystoreFile) {
            this.keystoreFile = keystoreFile;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder keystorePassword(String keystorePassword) {
            this.keystorePassword = keystorePassword;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder keyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder truststoreFile(File truststoreFile) {
            this.truststoreFile = truststoreFile;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder truststorePassword(String truststorePassword) {
            this.truststorePassword = truststorePassword;
            return this;
        }

        /**
         * Defaults to false in the builder, unlike the property default of true, so the host-name
         * trust member is left out unless set.
         */
        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder checkCertificateServerName(boolean checkCertificateServerName) {
            this.checkCertificateServerName = checkCertificateServerName;
            return this;
        }

        /**
         * Defaults to false in the builder, so no separate date-check member is added unless set.
         */
        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder checkCertificateValidity(boolean checkCertificateValidity) {
            this.checkCertificateValidity = checkCertificateValidity;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder trustAllServerCertificates(boolean trustAllServerCertificates) {
            this.trustAllServerCertificates = trustAllServerCertificates;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder useSynchronousMode(boolean useSynchronousMode) {
            this.useSynchronousMode = useSynchronousMode;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder followReferrals(boolean followReferrals) {
            this.followReferrals = followReferrals;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder connectTimeoutInMs(int connectTimeoutInMs) {
            this.connectTimeoutInMs = connectTimeoutInMs;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder responseTimeoutInMs(int responseTimeoutInMs) {
            this.responseTimeoutInMs = responseTimeoutInMs;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder initialConnections(int initialConnections) {
            this.initialConnections = initialConnections;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder maximumConnections(int maximumConnections) {
            this.maximumConnections = maximumConnections;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder createNewConnectionsIfNecessary(boolean createNewConnectionsIfNecessary) {
            this.createNewConnectionsIfNecessary = createNewConnectionsIfNecessary;
            return this;
        }

        /**
         * A value of 0, the builder default, means a checkout does not wait for a free connection.
         */
        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder maxWaitTimeInMs(long maxWaitTimeInMs) {
            this.maxWaitTimeInMs = maxWaitTimeInMs;
            return this;
        }

        /**
         * A value of 0, the builder default, removes the age limit on pooled connections.
         */
        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder maxConnectionAgeInMs(long maxConnectionAgeInMs) {
            this.maxConnectionAgeInMs = maxConnectionAgeInMs;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder trySynchronousReadDuringHealthCheck(boolean trySynchronousReadDuringHealthCheck) {
            this.trySynchronousReadDuringHealthCheck = trySynchronousReadDuringHealthCheck;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder healthCheckResponseTimeoutInMs(long healthCheckResponseTimeoutInMs) {
            this.healthCheckResponseTimeoutInMs = healthCheckResponseTimeoutInMs;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder retryUponInvalidConnectionError(boolean retryUponInvalidConnectionError) {
            this.retryUponInvalidConnectionError = retryUponInvalidConnectionError;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder enableHealthCheckOnCheckout(boolean enableHealthCheckOnCheckout) {
            this.enableHealthCheckOnCheckout = enableHealthCheckOnCheckout;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder enableHealthCheckInBackground(boolean enableHealthCheckInBackground) {
            this.enableHealthCheckInBackground = enableHealthCheckInBackground;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder enableHealthCheckOnException(boolean enableHealthCheckOnException) {
            this.enableHealthCheckOnException = enableHealthCheckOnException;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder enableHealthCheckOnCreate(boolean enableHealthCheckOnCreate) {
            this.enableHealthCheckOnCreate = enableHealthCheckOnCreate;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder enableHealthCheckOnRelease(boolean enableHealthCheckOnRelease) {
            this.enableHealthCheckOnRelease = enableHealthCheckOnRelease;
            return this;
        }

        /**
         * The builder starts this at 0, below the property's minimum of 1, so builder users should
         * set it explicitly.
         */
        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder backgroundHealthCheckIntervalInMs(long backgroundHealthCheckIntervalInMs) {
            this.backgroundHealthCheckIntervalInMs = backgroundHealthCheckIntervalInMs;
            return this;
        }

        /**
         * Left null, the health check reads the root DSE.
         */
        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder healthCheckQueryDn(String healthCheckQueryDn) {
            this.healthCheckQueryDn = healthCheckQueryDn;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPoolBuilder useSchema(boolean useSchema) {
            this.useSchema = useSchema;
            return this;
        }

        /**
         * Argument order must match the constructor's parameter list exactly; many neighbours
         * share a type, such as the five health-check booleans, so a swap would compile and
         * silently change behaviour.
         */
        @SuppressFBWarnings(justification = "generated code")
        public LdapConnectionPool build() {
            return new LdapConnectionPool(serversWithPorts, serverSelectionPolicy, bindDn, password, anonymousBind,
                    connectionSecurity, keystoreFile, keystorePassword, keyAlias, truststoreFile, truststorePassword,
                    checkCertificateServerName, checkCertificateValidity, trustAllServerCertificates,
                    useSynchronousMode, followReferrals, connectTimeoutInMs, responseTimeoutInMs, initialConnections,
                    maximumConnections, createNewConnectionsIfNecessary, maxWaitTimeInMs, maxConnectionAgeInMs,
                    trySynchronousReadDuringHealthCheck, healthCheckResponseTimeoutInMs,
                    retryUponInvalidConnectionError, enableHealthCheckOnCheckout, enableHealthCheckInBackground,
                    enableHealthCheckOnException, enableHealthCheckOnCreate, enableHealthCheckOnRelease,
                    backgroundHealthCheckIntervalInMs, healthCheckQueryDn, useSchema);
        }

        /**
         * Lists every builder field by name, in the order the constructor takes them.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "LdapConnectionPool.LdapConnectionPoolBuilder(serversWithPorts=" + serversWithPorts
                    + ", serverSelectionPolicy=" + serverSelectionPolicy + ", bindDn=" + bindDn + ", password="
                    + password + ", anonymousBind=" + anonymousBind + ", connectionSecurity=" + connectionSecurity
                    + ", keystoreFile=" + keystoreFile + ", keystorePassword=" + keystorePassword + ", keyAlias="
                    + keyAlias + ", truststoreFile=" + truststoreFile + ", truststorePassword=" + truststorePassword
                    + ", checkCertificateServerName=" + checkCertificateServerName + ", checkCertificateValidity="
                    + checkCertificateValidity + ", trustAllServerCertificates=" + trustAllServerCertificates
                    + ", useSynchronousMode=" + useSynchronousMode + ", followReferrals=" + followReferrals
                    + ", connectTimeoutInMs=" + connectTimeoutInMs + ", responseTimeoutInMs=" + responseTimeoutInMs
                    + ", initialConnections=" + initialConnections + ", maximumConnections=" + maximumConnections
                    + ", createNewConnectionsIfNecessary=" + createNewConnectionsIfNecessary + ", maxWaitTimeInMs="
                    + maxWaitTimeInMs + ", maxConnectionAgeInMs=" + maxConnectionAgeInMs
                    + ", trySynchronousReadDuringHealthCheck=" + trySynchronousReadDuringHealthCheck
                    + ", healthCheckResponseTimeoutInMs=" + healthCheckResponseTimeoutInMs
                    + ", retryUponInvalidConnectionError=" + retryUponInvalidConnectionError
                    + ", enableHealthCheckOnCheckout=" + enableHealthCheckOnCheckout
                    + ", enableHealthCheckInBackground=" + enableHealthCheckInBackground
                    + ", enableHealthCheckOnException=" + enableHealthCheckOnException + ", enableHealthCheckOnCreate="
                    + enableHealthCheckOnCreate + ", enableHealthCheckOnRelease=" + enableHealthCheckOnRelease
                    + ", backgroundHealthCheckIntervalInMs=" + backgroundHealthCheckIntervalInMs
                    + ", healthCheckQueryDn=" + healthCheckQueryDn + ", useSchema=" + useSchema + ")";
        }
    }

    // Package-private all-arguments constructor used by build; it only assigns each field and
    // performs no checks of its own.
    LdapConnectionPool(List<String> serversWithPorts, ServerSelectionPolicy serverSelectionPolicy,
            String bindDn, String password, boolean anonymousBind, ConnectionSecurity connectionSecurity,
            File keystoreFile, String keystorePassword, String keyAlias, File truststoreFile, String truststorePassword,
            boolean checkCertificateServerName, boolean checkCertificateValidity, boolean trustAllServerCertificates,
            boolean useSynchronousMode, boolean followReferrals, int connectTimeoutInMs, int responseTimeoutInMs,
            int initialConnections, int maximumConnections, boolean createNewConnectionsIfNecessary,
            long maxWaitTimeInMs, long maxConnectionAgeInMs, boolean trySynchronousReadDuringHealthCheck,
            long healthCheckResponseTimeoutInMs, boolean retryUponInvalidConnectionError,
            boolean enableHealthCheckOnCheckout, boolean enableHealthCheckInBackground,
            boolean enableHealthCheckOnException, boolean enableHealthCheckOnCreate, boolean enableHealthCheckOnRelease,
            long backgroundHealthCheckIntervalInMs, String healthCheckQueryDn, boolean useSchema) {
        this.serversWithPorts = serversWithPorts;
        this.serverSelectionPolicy = serverSelectionPolicy;
        this.bindDn = bindDn;
        this.password = password;
        this.anonymousBind = anonymousBind;
        this.connectionSecurity = connectionSecurity;
        this.keystoreFile = keystoreFile;
        this.keystorePassword = keystorePassword;
        this.keyAlias = keyAlias;
        this.truststoreFile = truststoreFile;
        this.truststorePassword = truststorePassword;
        this.checkCertificateServerName = checkCertificateServerName;
        this.checkCertificateValidity = checkCertificateValidity;
        this.trustAllServerCertificates = trustAllServerCertificates;
        this.useSynchronousMode = useSynchronousMode;
        this.followReferrals = followReferrals;
        this.connectTimeoutInMs = connectTimeoutInMs;
        this.responseTimeoutInMs = responseTimeoutInMs;
        this.initialConnections = initialConnections;
        this.maximumConnections = maximumConnections;
        this.createNewConnectionsIfNecessary = createNewConnectionsIfNecessary;
        this.maxWaitTimeInMs = maxWaitTimeInMs;
        this.maxConnectionAgeInMs = maxConnectionAgeInMs;
        this.trySynchronousReadDuringHealthCheck = trySynchronousReadDuringHealthCheck;
        this.healthCheckResponseTimeoutInMs = healthCheckResponseTimeoutInMs;
        this.retryUponInvalidConnectionError = retryUponInvalidConnectionError;
        this.enableHealthCheckOnCheckout = enableHealthCheckOnCheckout;
        this.enableHealthCheckInBackground = enableHealthCheckInBackground;
        this.enableHealthCheckOnException = enableHealthCheckOnException;
        this.enableHealthCheckOnCreate = enableHealthCheckOnCreate;
        this.enableHealthCheckOnRelease = enableHealthCheckOnRelease;
        this.backgroundHealthCheckIntervalInMs = backgroundHealthCheckIntervalInMs;
        this.healthCheckQueryDn = healthCheckQueryDn;
        this.useSchema = useSchema;
    }
}
