package com.taldezo.iam.flow.shared.domain.service.captcha;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

/**
 * Validates captcha tokens received from the client (frontend) against the captcha provider's
 * validation endpoint.
 */
public interface CaptchaValidationService {

  /**
   * Validates the given captcha token.
   *
   * @param token the captcha token to validate
   * @param remoteAddress the client IP address for verification (may be {@literal null})
   * @return the validation result
   */
  ValidationResult validateToken(String token, String remoteAddress);
}
