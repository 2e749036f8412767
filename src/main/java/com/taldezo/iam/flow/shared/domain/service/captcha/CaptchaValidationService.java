package com.taldezo.iam.flow.shared.domain.service.captcha;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

/**
 * Validates captcha tokens received from the client (frontend) against the captcha provider's
 * validation endpoint.
 */
public interface CaptchaValidationService {

  /**
   * Validates the given captcha answer.
   *
   * @param secretKey the secret key for the captcha provider's validation endpoint
   * @param answer the captcha answer (token) received from the client
   * @return the validation result
   */
  ValidationResult validateToken(String secretKey, String answer);
}
