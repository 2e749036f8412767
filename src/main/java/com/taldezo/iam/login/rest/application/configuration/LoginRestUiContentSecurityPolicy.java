package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicy;

import java.util.Optional;

/**
 * To be implemented by plugins, which provide a {@link ContentSecurityPolicy} for the UI pages of the application.
 */
public interface LoginRestUiContentSecurityPolicy {

  /**
   * @return the content security policy, if it is empty, no content security policy is put on the UI pages.
   */
  Optional<ContentSecurityPolicy> contentSecurityPolicy();

}
