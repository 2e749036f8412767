/*
 * Defines one boolean query that implementations answer about showing activation secrets.
 */
package com.taldezo.iam.admin.application.service.token.airlock2fa;

public interface Airlock2FAAccessController {

  boolean isAllowedToSeeActivationSecrets();
}
