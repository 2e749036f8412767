package com.taldezo.iam.oauth2.domain.service;

import java.util.Optional;

/**
 * Translate a scope name.
 */
@FunctionalInterface
public interface ScopeTranslator {

  /**
   * Returns Optional, so an untranslatable scope is signalled without null.
   */
  Optional<String> translate(String scope);

}
