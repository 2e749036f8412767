package com.taldezo.iam.saml2.infrastructure.plugin;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.sun.identity.plugin.datastore.DataStoreProviderException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Data store provider that ignores all attribute requests and stores nothing.
 */
public final class DataStoreProviderImpl extends DataStoreProviderAdapter {
  private static final ELogger LOG = ELoggerFactory.getLogger(DataStoreProviderImpl.class);
  /**
   * Only init sets this. Until init runs, log lines show "null" as the component name.
   */
  private String componentName;

  /**
   * Initializes the data store provider.
   *
   * @param compName User-friendly name of this instance, used in log messages
   */
  @Override
  public void init(String compName) {
    componentName = compName;
  }

  /**
   * Ignores the request and logs it.
   *
   * @param userID   User ID
   * @param attrName Attribute name
   * @return Always an empty set
   * @throws DataStoreProviderException Never thrown by this implementation
   */
  @Override
  public Set<String> getAttribute(String userID, String attrName) throws DataStoreProviderException {
    LOG.debug(getClass().getSimpleName() + " "
        + componentName
        + ": Ignoring request for attribute '" + attrName + "' for user '" + userID + "'");
    // A new mutable set on every call, so a caller that adds to it does not affect later calls.
    return new HashSet<>();
  }

  /**
   * Ignores the request and logs it.
   *
   * @param userID   User ID
   * @param attrNames Attribute names
   * @return Always an empty {@code Map}
   */
  @Override
  public Map<String, Set<String>> getAttributes(String userID, Set<String> attrNames) {
    LOG.debug(getClass().getSimpleName() + " "
        + componentName
        + ": Ignoring request for attributes '" + attrNames + "' for user '" + userID + "'");
    // Same as above: a fresh empty map on every call, never null.
    return new HashMap<>();
  }

  /**
   * Does not store anything; only logs each attribute name.
   *
   * @param userID          User ID
   * @param attrValuesMap Map of attribute 'name' to new 'value/s'
   */
  @Override
  public void setAttributes(String userID, Map<String, Set<String>> attrValuesMap) {
    // Logs one debug line per key. An empty map logs nothing, and a null map throws
    // NullPointerException.
    for (Object attrName : attrValuesMap.keySet()) {
      LOG.debug(getClass().getSimpleName()
          + " "
          + componentName
          + ": Not storing attribute '" + attrName + "' for user '" + userID + "' (not implemented)");
    }
  }

  /**
   * No user is ever resolved from attribute pairs. Callers always get null.
   */
  @Override
  public String getUserID(String realmName, Map<String, Set<String>> avpairMap) {
    return null;
  }

  /**
   * Ignores the request and logs it; always an empty array.
   */
  @Override
  public byte[][] getBinaryAttribute(String userID, String attrName) {
    LOG.debug(getClass().getSimpleName() + " "
        + componentName
        + ": Ignoring request for binary attribute '" + attrName + "' for user '" + userID + "'");
    return new byte[0][];
  }

  /**
   * Ignores the request and logs it; always an empty {@code Map}.
   */
  @Override
  public Map<String, byte[][]> getBinaryAttributes(String userID, Set<String> attrNames) {
    LOG.debug(getClass().getSimpleName() + " "
        + componentName
        + ": Ignoring request for binary attributes '" + attrNames + "' for user '" + userID + "'");
    return new HashMap<>();
  }

  /**
   * No user is ever resolved by this provider, so no user exists for it.
   */
  @Override
  public boolean isUserExists(String userID) {
    return false;
  }
}
