/*
 * Contract for step configs that carry a CAPTCHA provider config, exposed through
 * getCaptchaProvider.
 */
package com.taldezo.iam.flow.shared.application.configuration.captcha;

import com.taldezo.iam.flow.shared.api.application.configuration.captcha.CaptchaProviderConfig;

public interface CaptchaStepConfig {

  CaptchaProviderConfig getCaptchaProvider();
}
