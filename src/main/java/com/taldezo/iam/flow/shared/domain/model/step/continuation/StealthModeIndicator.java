package com.taldezo.iam.flow.shared.domain.model.step.continuation;

/**
 * Indicator for "stealth mode", which indicates a different state based on a user referenced by the flow.
 * <p>
 * In stealth mode, the user behavior granted by the system should be the same as when an unknown user id is mentioned in a continued flow.
 * For example when continuing a login password flow, entering a password for an unknown user id results in an invalid password error message.
 * In stealth mode, entering a password for a known user should yield the same result.
 */
public interface StealthModeIndicator {

    /**
     * When true, SendEmailLinkStep sends nothing but still returns success, so the outcome looks
     * the same as for a real send.
     */
    boolean isInStealthMode();
}
