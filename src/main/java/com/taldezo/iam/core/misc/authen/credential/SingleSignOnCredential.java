package com.taldezo.iam.core.misc.authen.credential;

import java.util.Map;
import java.util.Set;

/** User Name credential obtained from another login source, eg. Shibboleth. */
public interface SingleSignOnCredential extends UserCredential {
  /** Get set of SSO attribute keys of this credential. */
  Set<String> getAttributeKeys();

  /**
   * Get SSO specific attribute for key 'key'.
   *
   * @param key name
   * @return null if attribute does not exist
   */
  Object getAttributeValue(String key);

  /**
   * Return map of product and SSO attributes.
   */
  Map<String, Object> getSsoAttributeMap();

  /** Get set of user roles of this credential. */
  Set<String> getUserRoles();

}
