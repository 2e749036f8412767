/*
 * Acts as one password service that sends each kind of request to its own delegate: checks to one
 * service, changes to a second and resets to a third. Arguments and results pass through
 * unchanged. A password policy set here is forwarded to all three delegates. The delegates come
 * from required plugin properties, the three-argument constructor or the builder, and all three
 * must be set before any call; one service may fill more than one role.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@Plugin(description = "A password service that takes different password services for each task. "
    + "This password service is useful in a certificate environment where users don't have any passwords for login but want to set a password for their mobile app.")
public class CompositePasswordService implements PasswordService {
    /**
     * Used only by checkPassword and setPasswordPolicy.
     */
    @PluginProperty(description = "This is the password service to use when checking the password.", optional = false)
    private PasswordService checkPasswordPasswordService;

    /**
     * Used only by changePassword and setPasswordPolicy.
     */
    @PluginProperty(description = "This is the password service to use when changing the password.", optional = false)
    private PasswordService changePasswordPasswordService;

    /**
     * Used only by resetPassword and setPasswordPolicy.
     */
    @PluginProperty(description = "This is the password service to use when reseting the password.", optional = false)
    private PasswordService resetPasswordPasswordService;

    @Override
    public PasswordCheckResult checkPassword(final String userId, final String plainPassword)
        throws PasswordServiceException {
        // No fallback: any exception from the delegate reaches the caller as is.
        return checkPasswordPasswordService.checkPassword(userId, plainPassword);
    }

    @Override
    public PasswordChangeResult changePassword(final String userId, final String oldPassword,
                                               final String newPassword, final PasswordChangeContext changeContext)
        throws PasswordServiceException {
        return changePasswordPasswordService.changePassword(userId, oldPassword, newPassword, changeContext);
    }

    @Override
    public PasswordResetResult resetPassword(final String userId, final String newPassword,
                                             final PasswordResetContext resetContext) throws PasswordServiceException {
        return resetPasswordPasswordService.resetPassword(userId, newPassword, resetContext);
    }

    @Override
    public void setPasswordPolicy(final PasswordPolicy passwordPolicy) throws PasswordServiceException {
        // Delegates are updated in the order check, change, reset. If one throws, the later ones
        // keep their old policy, and a service used in two roles receives the policy twice.
        checkPasswordPasswordService.setPasswordPolicy(passwordPolicy);
        changePasswordPasswordService.setPasswordPolicy(passwordPolicy);
        resetPasswordPasswordService.setPasswordPolicy(passwordPolicy);
    }

    // Generated Code


    @SuppressFBWarnings(justification = "generated code")
    public static CompositePasswordServiceBuilder builder() {
        return new CompositePasswordServiceBuilder();
    }


    /**
     * Leaves all three delegates null until they are assigned.
     */
    @SuppressFBWarnings(justification = "generated code")
    public CompositePasswordService() {
    }


    /**
     * Takes the delegates in the order check, change, reset. The three arguments share one type,
     * so swapping two of them still compiles but routes requests to a different service.
     */
    @SuppressFBWarnings(justification = "generated code")
    public CompositePasswordService(PasswordService checkPasswordPasswordService, PasswordService changePasswordPasswordService,
                                    PasswordService resetPasswordPasswordService) {
        this.checkPasswordPasswordService = checkPasswordPasswordService;
        this.changePasswordPasswordService = changePasswordPasswordService;
        this.resetPasswordPasswordService = resetPasswordPasswordService;
    }


    /**
     * Collects delegates through chained setters that each return this builder; any left unset
     * stays null in the built service.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class CompositePasswordServiceBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private PasswordService checkPasswordPasswordService;
        @SuppressFBWarnings(justification = "generated code")
        private PasswordService changePasswordPasswordService;
        @SuppressFBWarnings(justification = "generated code")
        private PasswordService resetPasswordPasswordService;


        @SuppressFBWarnings(justification = "generated code")
        CompositePasswordServiceBuilder() {
        }


        @SuppressFBWarnings(justification = "generated code")
        public CompositePasswordServiceBuilder checkPasswordPasswordService(PasswordService checkPasswordPasswordService) {
            this.checkPasswordPasswordService = checkPasswordPasswordService;
            return this;
        }


        @SuppressFBWarnings(justification = "generated code")
        public CompositePasswordServiceBuilder changePasswordPasswordService(PasswordService changePasswordPasswordService) {
            this.changePasswordPasswordService = changePasswordPasswordService;
            return this;
        }


        @SuppressFBWarnings(justification = "generated code")
        public CompositePasswordServiceBuilder resetPasswordPasswordService(PasswordService resetPasswordPasswordService) {
            this.resetPasswordPasswordService = resetPasswordPasswordService;
            return this;
        }


        @SuppressFBWarnings(justification = "generated code")
        public CompositePasswordService build() {
            // Each call creates a new service from the builder's current values, so reusing the
            // builder does not alter services already built.
            return new CompositePasswordService(checkPasswordPasswordService, changePasswordPasswordService,
                resetPasswordPasswordService);
        }


        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            // Shows each delegate through its own toString, and "null" for any that is unset.
            return "CompositePasswordService.CompositePasswordServiceBuilder(checkPasswordPasswordService="
                + checkPasswordPasswordService + ", changePasswordPasswordService=" + changePasswordPasswordService
                + ", resetPasswordPasswordService=" + resetPasswordPasswordService + ")";
        }
    }
}
