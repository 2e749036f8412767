/*
 * Defines three shared result-type constants for failed authentications that end in a custom
 * redirect or a custom feedback message. Each is built through a private nested subclass of
 * AuthenticationResultType, so new instances can only be created inside this file.
 */
package com.taldezo.iam.core.misc.authen.result;

/**
 * Contains customizable AuthenticationFailed subclasses.
 */
public final class CustomizableAuthenticationFailed {

    /**
     * AuthenticationFailed with a custom redirect url.
     */
    public static final class CustomRedirectAuthenticationFailedType extends AuthenticationResultType {
        private CustomRedirectAuthenticationFailedType(String name, boolean moreStepsRequired, boolean isSuitableForSelfUnlocking) {
            // The failed-login counter is raised exactly when no further step follows, so
            // CUSTOM_REDIRECT (more steps) leaves it alone while the two no-more-steps constants
            // raise it.
            super(name, moreStepsRequired, !moreStepsRequired, isSuitableForSelfUnlocking);
        }
    }

    /**
     * AuthenticationFailed with a custom feedback message.
     */
    public static final class CustomFeedbackMessageAuthenticationFailedType extends AuthenticationResultType {
        private CustomFeedbackMessageAuthenticationFailedType(String name, boolean moreStepsRequired, boolean isSuitableForSelfUnlocking) {
            super(name, moreStepsRequired, !moreStepsRequired, isSuitableForSelfUnlocking);
        }
    }

    /**
     * This is the only constant unsuitable for self-unlocking. The superclass check allows that
     * only because it also requires more steps; passing false for both flags would make
     * Validate.isTrue throw.
     */
    public static final CustomRedirectAuthenticationFailedType CUSTOM_REDIRECT = new CustomRedirectAuthenticationFailedType(
            "authentication failed with custom redirect", true, false);
    public static final CustomRedirectAuthenticationFailedType CUSTOM_REDIRECT_WITH_NO_MORE_STEPS = new CustomRedirectAuthenticationFailedType(
            "authentication failed with custom redirect and no more steps", false, true);
    public static final CustomFeedbackMessageAuthenticationFailedType CUSTOM_FEEDBACK_MESSAGE = new CustomFeedbackMessageAuthenticationFailedType(
            "authentication failed with custom feedback message", false, true);

    /**
     * The class only holds constants, so instantiation is refused even from inside the class.
     */
    private CustomizableAuthenticationFailed() {
        throw new IllegalStateException();
    }
}
