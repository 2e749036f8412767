/*
 * Lets a client call one of several configured service URLs in order and move to the next URL when
 * a call fails. Activation builds an optional TLS context from a keystore, has the subclass create
 * one Endpoint per URL, and resets the shared failover state. Callers get a ServiceEndpoint
 * handle, use its service, and report each failure to handleException, which moves the handle on
 * and rethrows once every endpoint has failed for that handle. The handles share
 * lastWorkingEndpointIndex and firstEndpointFailedTimeStamp, and createdEndpoints tracks them
 * weakly so a later activation can reset them. afterConfigActivation must run before any endpoint
 * is requested.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.security.ssl.AllTrusting;
import com.taldezo.iam.security.util.SeededSecureRandom;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Enables the usage of failover SSL services.
 *
 */
@Groups(
        groupSequence = {
                "Basic Settings",
                FailoverServiceBase.FAILOVER_SETTINGS,
                FailoverServiceBase.SSL_SETTINGS},
        openGroups = "Basic Settings")
public abstract class FailoverServiceBase<T> {

    // Both the class-level group sequence and the field group annotations reference these
    // constants, so renaming one keeps the order and the field grouping aligned.
    public static final String FAILOVER_SETTINGS = "Failover Settings";
    public static final String SSL_SETTINGS = "SSL Settings";

    private static final ELogger LOG = ELoggerFactory.getLogger(FailoverServiceBase.class);

    protected static final int DEFAULT_HTTP_PROXY_PORT = 8080;

    protected static final int MAX_PROXY_PORT = 65535;

    protected static final int MIN_PROXY_PORT = 1;

    // The three duration constants are only used as exampleValues in the property annotations
    // below, for example 10000 ms is 10 s.
    private static final int TEN_SECONDS_IN_MS = 10000;

    private static final int ONE_MINUTE_IN_MS = 60000;

    private static final int ONE_HOUR_IN_MS = 3600000;

    // List order is the failover order: index 0 is the preferred endpoint, and every handle starts
    // there and wraps around after the last entry.
    @StringListProperty(description = "The URL(s) of the web service endpoint(s). If more than one service endpoint "
            + "is specified, the client will operate in failover mode. In case of connection failure, addresses one entry "
            + "after the other in the given order until successfully connected.<br/>"
            + "Notice that the <i>service name</i> must not be added to the URL here.",
            optional = false,
            exampleElements = "https://www.mydomain.com/service/")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<String> serviceEndpointUrls;

    // When this is null, isItNecessaryToRevertBackToTheFirstEndpoint returns false and
    // handleException never records a failure time, so endpoint 0 is only tried again after it is
    // reached by wrapping around.
    @IntegerProperty(description = "Used only for failover with multiple service endpoints:<br/>"
            + "Timeout in milliseconds after which the <b>first</b> server in the list is tried again, even though another "
            + "server could be reached recently. This is used to prioritize the first server and make sure the current "
            + "client doesn't permanently switch to another server even though the first one could be available again."
            + "<p/>"
            + "Use this property if you want to make sure that every client mostly uses his preferred server. "
            + "It should not be set too short to avoid trying the first (unreachable) server again for every consecutive "
            + "call."
            + "<p/>"
            + "If left empty or not defined, the client will keep using whatever server he can connect to successfully at "
            + "the moment.",
            optional = true, exampleValues = ONE_HOUR_IN_MS, minValue = 1000)
    @GroupProperty(groupIdentifier = FAILOVER_SETTINGS)
    private Integer revertToFirstServerTimeout;

    // This class only exposes this value through getConnectionTimeout; nothing here applies it to
    // a connection.
    @IntegerProperty(description = "The TCP connection timeout in milliseconds to set for all service connections made "
            + "by this plugin. This property defines the time the client is waiting for an answer when trying to open "
            + "a <b>new</b> TCP connection."
            + "<p/>"
            + "If left empty or not defined, the OS defaults are used (which <b>may</b> result in infinite timeouts in "
            + "some cases).",
            optional = true, exampleValues = TEN_SECONDS_IN_MS, minValue = 1)
    @GroupProperty(groupIdentifier = FAILOVER_SETTINGS)
    private Integer connectionTimeout;

    // As with connectionTimeout, this is only exposed through getReadTimeout and is not applied in
    // this class.
    @IntegerProperty(description = "The TCP read timeout in milliseconds to set for all service connections made by this plugin. "
            + "This property defines the time the client is waiting for an answer on an already established connection. "
            + "Adjusting this property might be necessary if the server needs a long time to answer to a request, for example "
            + "if sending an SMS to an external system can take a long time."
            + "<p/>"
            + "If left empty or not defined, the OS defaults are used (which <b>may</b> result in infinite timeouts in "
            + "some cases).",
            optional = true, exampleValues = ONE_MINUTE_IN_MS, minValue = 1)
    @GroupProperty(groupIdentifier = FAILOVER_SETTINGS)
    private Integer readTimeout;

    // The keystore is read only when keystorePassword is also non-blank. Otherwise no key managers
    // or keystore trust managers are built.
    @FileProperty(description = "To enable SSL connections, provide a JKS or PKCS12 keystore containing "
            + "<ul>"
            + "<li>Airlock IAM client certificate for authenticating towards the server</li>"
            + "<li>The trusted server certificate(s)</li>"
            + "</ul>",
            optional = true,
            assureExistence = true,
            isFile = true,
            exampleValues = "keystore.jks")
    @GroupProperty(groupIdentifier = SSL_SETTINGS)
    private File keystore;

    @StringProperty(description = "The password for the keystore and private key of the client certificate.",
            optional = true,
            isSensitive = true,
            exampleValues = "secret")
    @GroupProperty(groupIdentifier = SSL_SETTINGS)
    private String keystorePassword;

    // When true, this replaces any trust managers taken from the keystore, and getHostnameVerifier
    // returns an all-trusting verifier instead of null.
    @BooleanProperty(description = "Tells if all server certificates should be trusted."
            + "<i>Note:</i> Only enable this flag for testing.",
            defaultValue = "false",
            optional = true)
    @GroupProperty(groupIdentifier = SSL_SETTINGS)
    private boolean trustAllServerCertificates;

    // Stays null unless key or trust managers exist. Subclasses read it through getSSLContext.
    private SSLContext sslContext;

    // Starts empty so requests made before activation fail fast. Activation replaces the list as a
    // whole and never modifies it in place.
    private List<Endpoint> endpoints = Collections.emptyList();

    // Shared start index for new handles from getServiceEndpoint(). handleException advances it,
    // and a revert sets it back to 0.
    private int lastWorkingEndpointIndex;

    /** Timestamp of the last failed call to the first endpoint. Used to revert back to first endpoint, see {@link #revertToFirstServerTimeout} */
    private Long firstEndpointFailedTimeStamp;

    // Weak references let activation reset every handle still in use without keeping discarded
    // handles alive. Cleared references are pruned on registration and during activation.
    private final List<WeakReference<ServiceEndpoint>> createdEndpoints = new LinkedList<>();

    // Only stores the settings. Checks and the building of the SSL context and endpoints are left
    // to afterConfigActivation.
    protected FailoverServiceBase(List<String> serviceEndpointUrls, Integer revertToFirstServerTimeout,
                                  Integer connectionTimeout, Integer readTimeout, File keystore, String keystorePassword,
                                  boolean trustAllServerCertificates) {
        this.serviceEndpointUrls = serviceEndpointUrls;
        this.revertToFirstServerTimeout = revertToFirstServerTimeout;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.keystore = keystore;
        this.keystorePassword = keystorePassword;
        this.trustAllServerCertificates = trustAllServerCertificates;
    }

    @ConfigurationValidator
    public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
                                             ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {
        List<String> urls = config.getSimpleListPropertyConfigurationValue("serviceEndpointUrls", env, context);
        if (urls != null) {
            for (String url : urls) {
                try {
                    new URL(url);
                } catch (MalformedURLException e) {
                    throw new PropertyConstraintViolationException("serviceEndpointUrls", config, env, context,
                            "URL malformed \"" + url + "\"", e);
                }
            }
        }
    }

    /**
     * Everything that has to be done after the properties have been set.
     *
     * @throws InitializeException on error
     */
    @AfterConfigActivation
    void afterConfigActivation() throws InitializeException {
        // A null or empty list is rejected here because every later step needs at least one
        // endpoint.
        if (serviceEndpointUrls == null || serviceEndpointUrls.isEmpty()) {
            throw new InitializeException("no service endpoint URL(s) defined.");
        }

        // SSL context
        sslContext = null;
        // Cleared first, so re-activating with the SSL settings removed drops the previous
        // context.
        KeyManager[] kms = null;
        TrustManager[] usedTrustManagers = null;
        // A client certificate and keystore trust are used only if both a keystore file and a
        // non-blank password are set.
        if (keystore != null && StringUtils.isNotBlank(keystorePassword)) {
            KeyStore ks = loadKeystore(keystore.toPath(), keystorePassword);
            kms = getKeyManagers(ks);
            usedTrustManagers = getTrustManagers(ks);
        }

        // Runs after the keystore step, so it keeps the keystore key managers but overrides the
        // keystore trust managers.
        if (trustAllServerCertificates) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "Warning initializing SSL socket factory: Trusting all Server Certificates. This should not be used in production!");
            usedTrustManagers = AllTrusting.allTrustingTrustManager();
        }

        // With neither key nor trust managers, sslContext stays null and getSSLContext returns
        // null.
        if (kms != null || usedTrustManagers != null) {
            setSslContext(kms, usedTrustManagers);
        }

        // Called after sslContext is set and before endpoints are created, so a subclass override
        // can already use getSSLContext.
        initialize();

        // endpoints
        List<Endpoint> newEndpoints = new ArrayList<>(serviceEndpointUrls.size());
        for (String endpointUrl : serviceEndpointUrls) {
            newEndpoints.add(createEndpointForUrl(endpointUrl));
        }
        endpoints = newEndpoints;

        // reset endpoint failover stats
        lastWorkingEndpointIndex = 0;
        firstEndpointFailedTimeStamp = null;

        if (LOG.isDebugEnabled()) {
            LOG.debug("afterConfigActivation: configured connections for base service endpoint URL(s)=" + getServiceEndpointUrls());
        }

        // tell requested endpoints that the config has changed
        for (Iterator<WeakReference<ServiceEndpoint>> i = createdEndpoints.iterator(); i.hasNext(); ) {
            ServiceEndpoint endpoint = i.next().get();
            if (endpoint == null) {
                i.remove();
                continue;
            }
            endpoint.resetEndpoint();
        }
    }

    // Initialising the factory with the keystore makes its certificate entries the trust anchors,
    // replacing the platform default trust store.
    private TrustManager[] getTrustManagers(KeyStore ks) throws InitializeException {
        TrustManager[] usedTrustManagers;// Init trust managers
        String tmAlg = TrustManagerFactory.getDefaultAlgorithm();
        try {
            TrustManagerFactory tmFact = TrustManagerFactory.getInstance(tmAlg);
            tmFact.init(ks);
            usedTrustManagers = tmFact.getTrustManagers();
        } catch (GeneralSecurityException e) {
            String errorMessage = "Error initializing SSL socket factory. Cannot load trust managers: " + e.getMessage();
            LOG.warn(LogTypes.RESOURCE_NOT_FOUND, errorMessage, e);
            throw new InitializeException(errorMessage, e);
        }
        return usedTrustManagers;
    }

    private void setSslContext(KeyManager[] kms, TrustManager[] usedTrustManagers) throws InitializeException {
        try {
            // Passing null for either array lets JSSE use its default for that part. For example,
            // trust-all without a keystore installs no client key but trusts every server.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kms, usedTrustManagers, SeededSecureRandom.getInstance());
        } catch (GeneralSecurityException e) {
            LOG.warn(LogTypes.RESOURCE_NOT_FOUND, "Error initializing SSL socket factory: " + e.getMessage(), e);
            throw new InitializeException("Error initializing SSL socket factory: " + e.getMessage(), e);
        }
    }

    private KeyManager[] getKeyManagers(KeyStore ks) throws InitializeException {
        // init key managers
        try {
            String kmAlg = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory kmFact = KeyManagerFactory.getInstance(kmAlg);
            // The keystore password is also used to unlock the private key, so both must share one
            // password.
            kmFact.init(ks, keystorePassword.toCharArray());
            return kmFact.getKeyManagers();
        } catch (GeneralSecurityException e) {
            String errorMessage = "Error initializing SSL socket factory. Cannot load key managers: " + e.getMessage();
            LOG.warn(LogTypes.RESOURCE_NOT_FOUND, errorMessage, e);
            throw new InitializeException(errorMessage, e);
        }
    }

    /** Template method. May be overridden by subclasses.
     * @throws InitializeException on error
     */
    protected void initialize() throws InitializeException {

    }

    /**
     * Creates a new endpoint for the given url.
     * The subclass must create it's service proxy implementation and call {@link #createEndpoint(Object, String)},
     * or another endpoint Implementation.
     * @param endpointUrl the url
     * @return the endpoint
     * @throws InitializeException on error
     */
    protected abstract Endpoint createEndpointForUrl(String endpointUrl) throws InitializeException;

    protected SSLContext getSSLContext() {
        return sslContext;
    }

    protected HostnameVerifier getHostnameVerifier() {
        return trustAllServerCertificates ? AllTrusting.allTrustingHostnameVerifier() : null;
    }

    // Tries JKS first, then PKCS12. An IOException caused by UnrecoverableKeyException means a
    // wrong password and fails at once. Any other IOException or GeneralSecurityException from the
    // JKS attempt falls through to PKCS12.
    private KeyStore loadKeystore(Path keystoreFile, String password) throws InitializeException {
        try {
            try (InputStream in = Files.newInputStream(keystoreFile)) {
                KeyStore ks = KeyStore.getInstance("jks");
                ks.load(in, password.toCharArray());
                return ks;
            }
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                LOG.warn(LogTypes.RESOURCE_NOT_FOUND, "Error loading JKS keystore from " + keystore + "; wrong password?", e.getCause());
                throw new InitializeException("Error loading JKS keystore from " + keystore + "; wrong password?", e.getCause());
            }
        } catch (GeneralSecurityException e) {
            // ignore and try another format
        }

        // The file is opened again because the JKS attempt already consumed the first stream.
        try (InputStream is = Files.newInputStream(keystoreFile)) {
            KeyStore ks = KeyStore.getInstance("pkcs12");
            ks.load(is, password.toCharArray());
            return ks;
        } catch (IOException | GeneralSecurityException e) {
            LOG.warn(LogTypes.RESOURCE_NOT_FOUND, "Error loading keystore from " + keystore + ": " + e.getMessage(), e);
            throw new InitializeException("Error loading keystore from " + keystore + ": " + e.getMessage(), e);
        }
    }

    // Subclasses must build endpoints through this method, since the Endpoint constructor is
    // private. A blank URL or a null service port is rejected here.
    protected Endpoint createEndpoint(T servicePort, String endpointUrl) throws InitializeException {
        if (StringUtils.isBlank(endpointUrl)) {
            throw new InitializeException("endpoint url must not be empty");
        }
        if (servicePort == null) {
            throw new InitializeException("servicePort must not be null");
        }

        return new Endpoint(servicePort, endpointUrl);
    }

    /**
     * @return an endpoint according to the configured failover and revert logic
     */
    protected ServiceEndpoint getServiceEndpoint() {
        // The endpoint list is empty only before the first successful activation.
        if (endpoints.isEmpty()) {
            throw new IllegalStateException("No service endpoints configured. Forgot to activate the new config?");
        }

        // A revert resets the shared index and the failure time, so later handles also start at
        // endpoint 0 until it fails again.
        if (isItNecessaryToRevertBackToTheFirstEndpoint()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Reverting back to first endpoint since at least " + revertToFirstServerTimeout + "ms "
                        + "have passed since the last failure of that endpoint.");
            }
            lastWorkingEndpointIndex = 0;
            firstEndpointFailedTimeStamp = null;
        }

        // Each call returns a new handle that registers itself in createdEndpoints. Handles do not
        // share failure counts.
        ServiceEndpoint endpoint = new ServiceEndpoint(lastWorkingEndpointIndex);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Trying endpoint #" + (lastWorkingEndpointIndex + 1) + " of " + endpoints.size() + ": " + endpoint.getEndpointUrl());
        }
        return endpoint;
    }

    private boolean isItNecessaryToRevertBackToTheFirstEndpoint() {
        // Example: endpoint 0 failed at 1,000,000 ms with a timeout of 3,600,000 ms, so the revert
        // happens once now exceeds 4,600,000 ms. A single endpoint or a null timeout never
        // reverts.
        return firstEndpointFailedTimeStamp != null
                && revertToFirstServerTimeout != null
                && endpoints.size() > 1
                && firstEndpointFailedTimeStamp + revertToFirstServerTimeout < System.currentTimeMillis();
    }

    /**
     * @param endpointUrl the endpoint url
     * @return a fixed endpoint with the given url, register it for endpoint changes.
     * @throws IllegalArgumentException if no endpoint with that url is configured
     */
    protected ServiceEndpoint getServiceEndpoint(String endpointUrl) throws IllegalArgumentException {
        // Unlike the no-argument overload, this throws IllegalArgumentException when nothing is
        // configured and ignores the shared failover index.
        if (endpoints.isEmpty()) {
            throw new IllegalArgumentException("No service endpoints configured. Forgot to activate the new config?");
        }

        // Uses an exact string match, and with duplicate URLs the first index wins. The handle
        // only starts at that endpoint: handleException still moves it to the next one.
        for (int i = 0; i < endpoints.size(); i++) {
            Endpoint endpoint = endpoints.get(i);
            if (endpoint.getEndpointUrl().equals(endpointUrl)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Trying fixed endpoint: " + endpointUrl);
                }
                return new ServiceEndpoint(i);
            }
        }
        throw new IllegalArgumentException("No service endpoint with URL \"" + endpointUrl + "\" configured. Forgot to activate the new config?");
    }

    // Returns the configured list itself, not a copy.
    public List<String> getServiceEndpointUrls() {
        return serviceEndpointUrls;
    }

    @VisibleForTesting
    void setServiceEndpointUrls(List<String> serviceEndpointUrls) {
        this.serviceEndpointUrls = serviceEndpointUrls;
    }

    public Integer getRevertToFirstServerTimeout() {
        return revertToFirstServerTimeout;
    }

    @VisibleForTesting
    void setRevertToFirstServerTimeout(Integer revertToFirstServerTimeout) {
        this.revertToFirstServerTimeout = revertToFirstServerTimeout;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    @VisibleForTesting
    void setLastWorkingEndpointIndex(int lastWorkingEndpointIndex) {
        this.lastWorkingEndpointIndex = lastWorkingEndpointIndex;
    }

    @VisibleForTesting
    void setFirstEndpointFailedTimeStamp(Long firstEndpointFailedTimeStamp) {
        this.firstEndpointFailedTimeStamp = firstEndpointFailedTimeStamp;
    }

    @SuppressFBWarnings(justification = "generated code")
    public FailoverServiceBase() {

    }

    /** Service and endpoint URL are always non-null. */
    protected final class Endpoint {

        /**
         * Endpoint pairs one URL with the service object that the subclass built for it.
         */
        private final String endpointUrl;

        private final T service;

        /**
         * Both arguments are checked again here, so an Endpoint never holds null even if built
         * without createEndpoint's checks.
         */
        private Endpoint(T service, String endpointUrl) {
            Objects.requireNonNull(service, "service must not be null");
            Objects.requireNonNull(endpointUrl, "endpointUrl must not be null");
            this.service = service;
            this.endpointUrl = endpointUrl;
        }

        public T getService() {
            return service;
        }

        public String getEndpointUrl() {
            return endpointUrl;
        }
    }

    /** Provide an endpoint, and handle exceptions on that endpoint. */
    protected class ServiceEndpoint {

        /**
         * This handle's own position, which can differ from lastWorkingEndpointIndex once handles
         * fail independently.
         */
        private int endpointIndex;

        /**
         * Cached by setEndpointIndex for logging and equals. getService looks the endpoint up
         * again on each call instead.
         */
        private String endpointUrl;

        /**
         * Counts the failures seen by this handle. Once it reaches the number of endpoints,
         * handleException rethrows instead of moving on.
         */
        private int failedEndpoints;

        public ServiceEndpoint(int endpointIndex) {
            // The index is set before registering, so a handle that fails the endpoint lookup is
            // never registered.
            setEndpointIndex(endpointIndex);

            // Registration is under a lock on the list, and cleared references are purged on each
            // add so the list does not keep growing with dead entries.
            synchronized (createdEndpoints) {
                createdEndpoints.removeIf(ref -> ref.get() == null);
                createdEndpoints.add(new WeakReference<>(this));
            }
        }

        public T getService() {
            // Resolves the endpoint on each call, so a handle follows a reset or an index change
            // made by handleException.
            return getInternalEndpoint().getService();
        }

        public String getEndpointUrl() {
            return endpointUrl;
        }

        private void setEndpointIndex(int endpointIndex) {
            this.endpointIndex = endpointIndex;
            this.endpointUrl = getInternalEndpoint().getEndpointUrl();
        }

        /** The configuration has changed, so reset the endpoint to the first url. */
        protected void resetEndpoint() {
            // Called by afterConfigActivation for each live handle. It moves the handle to index 0
            // and clears its failure count, so it gets a full new round of endpoints.
            LOG.info(LogTypes.WEB_SERVICE, "Service configuration has changed, reverting to first endpoint");
            setEndpointIndex(0);
            failedEndpoints = 0;
        }

        private Endpoint getInternalEndpoint() {
            // The modulo keeps the index in range if a re-activation shortened the list. For
            // example, index 2 with 2 endpoints resolves to endpoint 0.
            return endpoints.get(this.endpointIndex % endpoints.size());
        }

        /**
         * Call this after a failed call and then retry with getService. Example with 3 endpoints:
         * a failure at 0 gives a count of 1 and moves the handle to 1, a failure at 1 gives 2 and
         * moves it to 2, and a failure at 2 gives 3, so the exception is rethrown.
         */
        public <E extends Exception> void handleException(E exception) throws E {
            Objects.requireNonNull(exception, "exception must not be null");

            if (endpoints.isEmpty()) {
                throw new IllegalStateException("No service endpoints configured. Forgot to activate the configuration?");
            }

            LOG.info(LogTypes.WEB_SERVICE, "Service endpoint failed: " + endpointUrl + ": " + exception.getMessage());
            failedEndpoints++;
            // With a single endpoint, the first failure is rethrown at once.
            if (failedEndpoints >= endpoints.size()) {
                LOG.warn(LogTypes.WEB_SERVICE, "All endpoints failed, throwing last service exception from endpoint " + getEndpointUrl(), exception);
                throw exception;
            }

            // This endpoint is most probably down so we keep its timestamp.
            // Only the first endpoint in the list is checked to avoid having to store multiple timestamps.
            if (endpointIndex == 0 && revertToFirstServerTimeout != null) {
                // Records the failure time only for endpoint 0 and only when reverting is
                // configured. This is what isItNecessaryToRevertBackToTheFirstEndpoint compares
                // against.
                firstEndpointFailedTimeStamp = System.currentTimeMillis();
            }

            // if this is the global situation, then increase the global value too
            if (endpointIndex == lastWorkingEndpointIndex) {
                // The shared index only advances if this handle was on it, so a handle that moved
                // on earlier cannot push other callers past an endpoint that still works.
                lastWorkingEndpointIndex = (lastWorkingEndpointIndex + 1) % endpoints.size();
            }

            // switch this instance to the next endpoint
            setEndpointIndex((endpointIndex + 1) % endpoints.size());
            if (LOG.isDebugEnabled()) {
                LOG.debug("Trying endpoint #" + (endpointIndex + 1) + " of " + endpoints.size() + ": " + endpointUrl);
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            ServiceEndpoint rhs = (ServiceEndpoint) obj;
            return new EqualsBuilder()
                    .append(this.endpointIndex, rhs.endpointIndex)
                    .append(this.endpointUrl, rhs.endpointUrl)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, keeping equal handles in the same
            // hash bucket.
            return new HashCodeBuilder()
                    .append(this.endpointUrl)
                    .append(this.endpointIndex)
                    .toHashCode();
        }

        @Override
        public String toString() {
            // Shows only the URL and the index, matching the fields used in equals.
            return new ToStringBuilder(this)
                    .append("endpointUrl", endpointUrl)
                    .append("endpointIndex", endpointIndex)
                    .toString();
        }
    }
}
