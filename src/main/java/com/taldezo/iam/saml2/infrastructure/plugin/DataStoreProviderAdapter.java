/*
 * Abstract base for DataStoreProvider implementations that redeclares the two string-attribute
 * lookups as abstract, so every concrete subclass must supply them itself.
 */
package com.taldezo.iam.saml2.infrastructure.plugin;

import com.sun.identity.plugin.datastore.DataStoreProvider;
import com.sun.identity.plugin.datastore.DataStoreProviderException;

import java.util.Map;
import java.util.Set;

public abstract class DataStoreProviderAdapter implements DataStoreProvider {

  /**
   * Protected, so only subclasses can create instances.
   */
  protected DataStoreProviderAdapter() {
  }

  @Override
  public abstract Set<String> getAttribute(String userID, String attrName) throws DataStoreProviderException;

  @Override
  public abstract Map<String, Set<String>> getAttributes(String userID, Set<String> attrNames) throws DataStoreProviderException;
}
