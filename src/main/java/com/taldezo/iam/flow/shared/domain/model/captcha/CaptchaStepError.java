/*
 * Step error with one value, used when a captcha check fails.
 */
package com.taldezo.iam.flow.shared.domain.model.captcha;

import com.taldezo.iam.flow.api.domain.model.step.StepError;

public enum CaptchaStepError implements StepError {
    CAPTCHA_CHECK_FAILED
}
