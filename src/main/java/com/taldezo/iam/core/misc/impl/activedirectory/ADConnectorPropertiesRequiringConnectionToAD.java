package com.taldezo.iam.core.misc.impl.activedirectory;

import com.taldezo.iam.core.misc.impl.authen.ldap.ActiveDirectoryPasswordPolicy;
import com.taldezo.iam.core.misc.impl.authen.ldap.ActiveDirectoryPasswordPolicyConnector;
import com.taldezo.iam.core.misc.persistency.BackendUnavailableException;
import com.taldezo.iam.core.misc.util.ldap.PoolingLDAPInterface;
import com.taldezo.iam.core.misc.util.ldap.SearchScope;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.google.common.collect.Lists;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/** Configuration parts of the {@link ActiveDirectoryPasswordPolicyConnector} */
public class ADConnectorPropertiesRequiringConnectionToAD {

  private static final ELogger LOG = ELoggerFactory.getLogger(ADConnectorPropertiesRequiringConnectionToAD.class);

  /**
   * Volatile because ensureInitalization reads it without the lock. The write at the end of
   * initialization publishes the fields set before it.
   */
  private volatile boolean isInitialized;

  private Control policyHintsControl;

  private String defaultSearchBase;

  private ActiveDirectoryPasswordPolicy policyDelegate;

  /** Synchronizing for one object */
  private final Object lock = new Object();

  private final PoolingLDAPInterface connectionPool;

  /** DN of the high-level AD domain */
  private final String domainDN;
  /** DN of the password settings container - optional */
  private final String passwordSettingsContainerDN;

  private final String userIdAttributeName;
  private final List<String> userSearchBases;
  private final SearchScope userSearchScope;
  private final String searchFilter;
  private final boolean adLdsMode;


  /**
   * Constructor
   * @param connectionPool the connection pool to use, must be provided
   * @param domainDN the DN of the AD domain, optional
   * @param passwordSettingsContainerDN the DN of the password settings container, optional (determined automatically if omitted)
   * @param userIdAttributeName
   * @param userSearchBases the User Search Bases to use, optional (determined automatically if omitted)
   * @param userSearchScope
   * @param searchFilter
   * @param adLdsMode boolean flag, that defines if the AD LDS mode is active
   */
  @Builder
  public ADConnectorPropertiesRequiringConnectionToAD(@NonNull final PoolingLDAPInterface connectionPool,
      final String domainDN, final String passwordSettingsContainerDN, @NonNull final String userIdAttributeName,
      @NonNull final List<String> userSearchBases, @NonNull final SearchScope userSearchScope,
      @NonNull final String searchFilter, final boolean adLdsMode) {
    super();

    this.connectionPool = connectionPool;

    this.domainDN = domainDN;
    this.passwordSettingsContainerDN = passwordSettingsContainerDN;

    this.userIdAttributeName = userIdAttributeName;
    this.userSearchBases = userSearchBases;
    this.userSearchScope = userSearchScope;
    this.searchFilter = searchFilter;
    this.adLdsMode  = adLdsMode;
  }


  /**
   * Initialize the object
   * @throws InitializeException
   */
  private void initializeConnectorFields() throws InitializeException {
    // Re-checked under the lock because several threads may pass the unsynchronized check at once.
    synchronized (lock) {
      if (isInitialized) {
        return;
      }

      String defaultPasswordSettingsContainerDN = null;
      String defaultDomainDN = null;
      RootDSE rootDSE = null;
      // An unreachable server is not fatal here. Without a root DSE only configured values can
      // satisfy the checks below.
      try {
        rootDSE = connectionPool.getRootDSE();
      } catch (LDAPException e) {
        // allowed, but probably a connection error - the server cannot be reached
        LOG.info("could not retrieve Root DSE to determine sensible defaults from Active Directory server.", e);
      }
      if (rootDSE == null) {
        // allowed, but probably a connection error - the server cannot be reached
        LOG.info("could not retrieve Root DSE to determine sensible defaults from Active Directory server.");
      } else {
        // note: this is only done if at least the root DSE can be fetched
        final String defaultNamingContext = rootDSE.getAttributeValue("defaultNamingContext");
        if (defaultNamingContext != null) {
          DN rootDN;
          try {
            rootDN = new DN(defaultNamingContext);
          } catch (LDAPException e1) {
            // A malformed defaultNamingContext aborts initialization instead of continuing without
            // defaults.
            throw new InitializeException("could not get DN of the Root DSE defaultNamingContext attribute.", e1);
          }
          // Configured values always take precedence; defaults are looked up only for empty
          // settings.
          if (StringUtils.isEmpty(domainDN)) {
            LOG.debug("detected domain DN: " + defaultNamingContext);
            defaultDomainDN = defaultNamingContext;
          }
          if (StringUtils.isEmpty(passwordSettingsContainerDN)) {
            defaultPasswordSettingsContainerDN = determineDefaultPasswordSettingsContainer(rootDN);
          }
          if (CollectionUtils.isEmpty(userSearchBases)) {
            // Throws if no search base can be found, so initialization fails when none is
            // configured.
            determineDefaultSearchBase(rootDN);
          }
        }

        // TODO what if the server does not support any of the controls -> log this / run in some limited mode?
        determinePolicyHintsControl(rootDSE);
      }
      // Each DN must come either from configuration or from the server; otherwise the connector
      // cannot be built.
      if (StringUtils.isEmpty(domainDN) && StringUtils.isEmpty(defaultDomainDN)) {
        throw new InitializeException("domainDN is not configured and it could not be determined from AD server.");
      }

      if (StringUtils.isEmpty(passwordSettingsContainerDN) && StringUtils.isEmpty(defaultPasswordSettingsContainerDN)) {
        throw new InitializeException(
            "passwordSettingsContainerDN is not configured and it could not be determined from AD server.");
      }

      if (CollectionUtils.isEmpty(userSearchBases) && StringUtils.isEmpty(defaultSearchBase)) {
        throw new InitializeException(
            "userSearchBases is not configured and it could not be determined from AD server.");
      }

      // determine the delegate
      final ActiveDirectoryPasswordPolicyConnector policyConn =
          new ActiveDirectoryPasswordPolicyConnector(connectionPool,
              StringUtils.isEmpty(domainDN) ? defaultDomainDN : domainDN,
              StringUtils.isEmpty(passwordSettingsContainerDN) ? defaultPasswordSettingsContainerDN
                  : passwordSettingsContainerDN,
                  userIdAttributeName,
                  // determine the user search base (note: either configured
                  // or extracted from AD, checked above)
                  !CollectionUtils.isEmpty(userSearchBases) ? userSearchBases
                      : Lists.newArrayList(defaultSearchBase),
                      userSearchScope, searchFilter, adLdsMode);
      policyDelegate = new ActiveDirectoryPasswordPolicy(policyConn);

      // Set last, so any exception above leaves the object uninitialized and the next call retries
      // from scratch.
      isInitialized = true;
    }

  }

  /**
   * Ensures that this object has been properly initialized (pull-style initialization).
   */
  private void ensureInitalization() throws BackendUnavailableException {
    // Fast path without locking once initialized; initializeConnectorFields repeats the check
    // under the lock.
    if (!isInitialized) {
      try {
        initializeConnectorFields();
      } catch (InitializeException e) {
        String msg = "forceInitialization() - failed to initialize, probably no connection to the Active Directory can be established.";
        LOG.error(LogTypes.TRACE_MESSAGE, msg, e);
        // Initialization failures reach callers as BackendUnavailableException, and every later
        // call tries again.
        throw new BackendUnavailableException(msg, e);
      }
      LOG.debug("The initialization was successful!");
    }
  }

  /** Get the {@link ActiveDirectoryPasswordPolicy} to which all calls are delegated */
  public ActiveDirectoryPasswordPolicy getPolicyDelegate() {
    ensureInitalization();
    return policyDelegate;
  }

  /** Return the search base. This is either explicitly configured, or the default value from Active Directory. */
  public List<String> getUserSearchBases() {
    // Configured search bases are returned without contacting Active Directory.
    if (!userSearchBases.isEmpty()) {
      return userSearchBases;
    }
    ensureInitalization();
    // A new single-element list is built on each call.
    return Lists.newArrayList(defaultSearchBase);
  }

  /**
   * @return the control used by the {@link ActiveDirectoryPasswordPolicy}
   */
  public Control getPolicyHintsControl() {
    ensureInitalization();
    // Stays null if the server advertises neither supported control.
    return policyHintsControl;
  }

  /**
   * Set the defaultSearchBase from the given root DN.
   * @param rootDN the root DN of Active Directory
   * @throws InitializeException if the default search base could not be determined
   */
  private void determineDefaultSearchBase(final DN rootDN) throws InitializeException {
    try {
      // use "CN=Users,<rootDN>" if it exists, otherwise the root DN itself
      final DN usersDn = new DN(new RDN("CN", "Users"), rootDN);
      // A null entry means the Users container does not exist, so the root DN is used instead.
      final SearchResultEntry e = connectionPool.getEntry(usersDn.toNormalizedString());
      if (e != null) {
        this.defaultSearchBase = usersDn.toString();
      } else {
        this.defaultSearchBase = rootDN.toString();
      }
      LOG.debug("determineDefaultSearchBase() - detected user serch base: " + defaultSearchBase);
    } catch (LDAPException e) {
      // just log the exception to debug
      LOG.debug("determineDefaultSearchBase() - error", e);
    }

    // Still null only if the lookup above threw an LDAPException.
    if (defaultSearchBase == null) {
      throw new InitializeException("Could not determine default users search root node from Active Directory server.");
    }
  }

  /** Set the Control to be used by the {@link ActiveDirectoryPasswordPolicy} depending on the RootDSE */
  private void determinePolicyHintsControl(final RootDSE rootDSE) {
    // check for support of controls, only install if supported
    final boolean policyHintsOk = rootDSE.supportsControl("1.2.840.113556.1.4.2239");
    if (policyHintsOk) {
      policyHintsControl = new PolicyHintsControl();
    } else {
      final boolean policyHintsDeprectedOk = rootDSE.supportsControl("1.2.840.113556.1.4.2066");
      if (policyHintsDeprectedOk) {
        policyHintsControl = new PolicyHintsDeprecatedControl();
      } else {
        LOG.info("determinePolicyHintsControl() - AD server does not support any of the known extended controls "
            + "to enforce password policies.");
      }
    }
  }

  /** Determine the DN of the PSC container from the Root DN of Active Directory. */
  private String determineDefaultPasswordSettingsContainer(final DN rootDN) {
    // try the default PSC - will probably be there
    final DN containerDN =
        new DN(new RDN("CN", "Password Settings Container"), new DN(new RDN("CN", "System"), rootDN));

    try {
      final SearchResultEntry entry = connectionPool.getEntry(containerDN.toNormalizedString());
      // Null here makes initialization fail unless a container DN is configured.
      if (entry == null) {
        return null;
      }
      LOG.debug("determineDefaultPasswordSettingsContainer() - detected PSC DN: " + containerDN);
      // Returns the normalized DN string, unlike the search base, which keeps toString().
      return containerDN.toNormalizedString();
    } catch (LDAPException e) {
      // just log the exception to debug
      LOG.debug("determineDefaultPasswordSettingsContainer() - error", e);
      return null;
    }
  }
}
