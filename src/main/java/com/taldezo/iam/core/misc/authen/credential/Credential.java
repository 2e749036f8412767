package com.taldezo.iam.core.misc.authen.credential;

import java.util.Map;

/**
 * Base interface of all credentials. Only specific implementations of credentials should implement this interface.
 */
public interface Credential {

  /**
   * Set user display language.
   *
   * @param displayLang user display language
   */
  void setDisplayLanguage(String displayLang);

  /** Get user display language (null if not defined). */
  String getDisplayLanguage();

  /**
   * Sets a non credential attribute of this credential.
   *
   * @param name id of the attribute inside the credential
   * @param value value of the attribute
   */
  void setAttribute(String name, String value);

  /**
   * Returns a non credential attribute of this credential.
   *
   * @param name id of the attribute inside the credential
   * @return value of the attribute
   */
  String getAttribute(String name);

  /**
   * Returns non credential attributes of this credential.
   *
   * @return attributes
   */
  Map<String, String> getAttributes();

}
