/*
 * Validates a candidate password against two configurable lists of checks, picking only the checks
 * that declare themselves suitable for the situation: login, voluntary or mandatory change, or
 * reset by user or admin. Each of the five public entry points only fixes that situation and
 * forwards to one shared routine. That routine applies every suitable mandatory check, counts how
 * many suitable optional checks pass, and adds optional failures only when needed. A static
 * configuration validator rejects plugin setups that would enforce nothing or could never reach
 * the optional minimum.
 */
package com.taldezo.iam.core.misc.impl.authen;

import static com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext.LOGIN;
import static com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext.MANDATORY_CHANGE;
import static com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext.RESET_BY_ADMIN;
import static com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext.RESET_BY_USER;
import static com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext.VOLUNTARY_CHANGE;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * @see PasswordPolicy
 */
@Plugin(description = "<p>Password policy validates a password against a list of predefined password policy checks. Each password policy check validates"
        + " one requirement of the password.</p>"
        + "<p>Not all checks are applied in all situations (e.g. a check whether a password is too young to be changed is not applied during a mandatory password change).</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CustomizablePasswordPolicy implements PasswordPolicy {
    /**
     * Mandatory checks: any suitable check that returns a violation makes the whole result
     * invalid, whatever the optional checks yield.
     */
    @Singular
    @PluginListProperty(description = "The list of password policy checks that must be passed when setting a password.", optional = true)
    private List<PasswordPolicyCheck> policyChecks;

    /**
     * Configuration key read by the validator, so it has to match the field name above exactly or
     * the list is read under the wrong key.
     */
    private static final String POLICY_CHECKS_FIELD = "policyChecks";

    /**
     * Optional checks are counted against minimumPassedOptionalChecks rather than each being
     * required.
     */
    @Singular
    @PluginListProperty(description = "The List of optional password policy checks of which at least the 'Minimum Passed Optional Checks' must be fulfilled when setting a new password.", optional = true)
    private List<PasswordPolicyCheck> optionalPolicyChecks;

    private static final String OPTIONAL_POLICY_CHECKS_FIELD = "optionalPolicyChecks";

    /**
     * A null value turns off the minimum at validation time, because the runtime comparison is
     * guarded against null.
     */
    @IntegerProperty(description = "The minimal amount of passed optional checks.", optional = true, defaultValue = 0, minValue = 0, exampleValues = { 0, 1, 2, 5 })
    private Integer minimumPassedOptionalChecks;

    /**
     * Key for the minimum; like the other two key constants it mirrors a field name.
     */
    private static final String MINIMUM_PASSED_OPTIONAL_CHECKS_FIELD = "minimumPassedOptionalChecks";

    /**
     * @param policyChecks the password policy checks to use
     */
    public CustomizablePasswordPolicy(PasswordPolicyCheck... policyChecks) {
        // The varargs array is copied into a mutable list, and with an empty optional list and a
        // minimum of 0 only these mandatory checks decide the result.
        this.policyChecks = Lists.newArrayList(policyChecks);
        this.optionalPolicyChecks = new ArrayList<>();
        this.minimumPassedOptionalChecks = 0;
    }

    /**
     * Runs on plugin configuration values, not on an instance, so it reads the effective
     * configured values for the given environment and context.
     */
    @ConfigurationValidator
    public static void validateOptionalChecks(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        Integer minimumPassedOptionalChecks = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, MINIMUM_PASSED_OPTIONAL_CHECKS_FIELD, env, context);
        List<PluginConfiguration> policyChecks = PluginListPropertyValueReader.effectivePluginListPropertyValue(config, POLICY_CHECKS_FIELD, env, context);

        // With no mandatory checks and a minimum of 0, no password could ever fail, so that
        // combination is rejected.
        if (policyChecks.isEmpty() && minimumPassedOptionalChecks == 0) {
            throw new PropertyConstraintViolationException(POLICY_CHECKS_FIELD, config, env, context, "At least one password policy check has to be fulfilled.");
        }

        List<PluginConfiguration> optionalPolicyChecks =
                PluginListPropertyValueReader.effectivePluginListPropertyValue(config, OPTIONAL_POLICY_CHECKS_FIELD, env, context);
        // A minimum above the number of optional checks could never be met; for example, a minimum
        // of 3 with 2 optional checks is rejected here.
        if (minimumPassedOptionalChecks > optionalPolicyChecks.size()) {
            throw new PropertyConstraintViolationException(MINIMUM_PASSED_OPTIONAL_CHECKS_FIELD, config, env, context,
                    "'Minimum Passed Optional Checks' cannot be higher than the amount of checks in 'Optional Policy Checks'");
        }
    }

    /**
     * @see PasswordPolicy#validatePasswordOnVoluntaryChange(String, String, PasswordHash,
     *      AuthUserBean)
     */
    @Override
    public PasswordPolicyCheckResult validatePasswordOnVoluntaryChange(final String passwordToValidate, final String oldPassword,
            final PasswordHash usedPasswordHashFunction, final AuthUserBean userData) throws PasswordServiceException {
        // Only the voluntary and mandatory change paths hand the old plaintext password on to the
        // checks.
        return validatePoliciesForContext(passwordToValidate, oldPassword, usedPasswordHashFunction, userData, VOLUNTARY_CHANGE);
    }

    @Override
    public PasswordPolicyCheckResult validatePasswordOnMandatoryChange(final String passwordToValidate, final String oldPassword,
            final PasswordHash usedPasswordHashFunction, final AuthUserBean userData) throws PasswordServiceException {
        return validatePoliciesForContext(passwordToValidate, oldPassword, usedPasswordHashFunction, userData, MANDATORY_CHANGE);
    }

    @Override
    public PasswordPolicyCheckResult validatePasswordOnResetByUser(final String passwordToValidate, final PasswordHash usedPasswordHashFunction,
            final AuthUserBean userData) throws PasswordServiceException {
        // Resets and login pass null as the old password, so every check suitable for these
        // contexts must accept a null old password.
        return validatePoliciesForContext(passwordToValidate, null, usedPasswordHashFunction, userData, RESET_BY_USER);
    }

    @Override
    public PasswordPolicyCheckResult validatePasswordOnResetByAdmin(final String passwordToValidate, final PasswordHash usedPasswordHashFunction,
            final AuthUserBean userData) throws PasswordServiceException {
        return validatePoliciesForContext(passwordToValidate, null, usedPasswordHashFunction, userData, RESET_BY_ADMIN);
    }

    @Override
    public PasswordPolicyCheckResult validatePasswordOnLogin(String passwordToValidate, PasswordHash usedPasswordHashFunction, AuthUserBean userData)
            throws PasswordServiceException {
        return validatePoliciesForContext(passwordToValidate, null, usedPasswordHashFunction, userData, LOGIN);
    }

    /**
     * Validates the password against the policies suitable for the given context.
     *
     * @param passwordToValidate
     *            password to change to
     * @param oldPassword
     *            old plaintext password
     * @param usedPasswordHashFunction
     *            a new PasswordHash instance
     * @param userData
     *            user information
     * @param context
     *            the context where the check is used
     * @return a {@link PasswordPolicyCheckResultImpl}.
     * @throws PasswordServiceException
     *            if a policy check cannot be performed
     */
    private PasswordPolicyCheckResultImpl validatePoliciesForContext(final String passwordToValidate, final String oldPassword,
                                                            final PasswordHash usedPasswordHashFunction, final AuthUserBean userData,
                                                            final PolicyCheckContext context) throws PasswordServiceException {
        // Violations from the mandatory loop go straight into this result; the optional loop
        // treats a null return from validatePassword as a pass.
        final PasswordPolicyCheckResultImpl checkResult = new PasswordPolicyCheckResultImpl();

        // Checks unsuitable for the context are skipped entirely and count neither as passed nor
        // as failed.
        for (final PasswordPolicyCheck policyCheck : this.policyChecks) {
            if (policyCheck.isSuitableFor(context)) {
                checkResult.addViolation(policyCheck.validatePassword(passwordToValidate, oldPassword, usedPasswordHashFunction, userData));
            }
        }

        // Optional failures are held back in a separate list so they can be left out when enough
        // optional checks passed.
        int passed = 0;
        List<PasswordPolicyViolation> failedPolicyChecks = new ArrayList<>();
        for (final PasswordPolicyCheck optionalPolicyCheck : this.optionalPolicyChecks) {
            if (optionalPolicyCheck.isSuitableFor(context)) {
                final PasswordPolicyViolation failedOptionalPolicyCheck = optionalPolicyCheck.validatePassword(passwordToValidate, oldPassword, usedPasswordHashFunction, userData);
                if (failedOptionalPolicyCheck == null) {
                    passed++;
                } else {
                    failedPolicyChecks.add(failedOptionalPolicyCheck);
                }
            }
        }
        // Say the minimum is 2 with optional checks A, B and C. If A and B pass and C fails,
        // passed is 2, so C's failure is dropped when the mandatory checks passed. If only A
        // passes, passed is 1 and the failures of B and C are added. If a mandatory check already
        // failed, every optional failure is added as well.
        if ((this.minimumPassedOptionalChecks != null && passed < this.minimumPassedOptionalChecks) || !checkResult.isValid()) {
            failedPolicyChecks.forEach(checkResult::addViolation);
        }

        // The result is valid only if no violation was added in either step.
        return checkResult;
    }

}
