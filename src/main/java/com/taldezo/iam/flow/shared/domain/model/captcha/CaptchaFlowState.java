/*
 * The two captcha states a flow can be in: still required or already solved.
 */
package com.taldezo.iam.flow.shared.domain.model.captcha;

public enum CaptchaFlowState {
    CAPTCHA_REQUIRED, CAPTCHA_SOLVED
}
