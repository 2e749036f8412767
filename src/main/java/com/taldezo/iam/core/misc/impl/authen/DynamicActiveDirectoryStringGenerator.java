/*
 * Produces one-time secrets whose length follows the Active Directory password policy for the
 * given user. For each request it fetches that user's policy settings through the configured
 * policy's connector and builds a pattern from the minimum password length. It then has
 * StringGeneratorHelper produce a string that the configured policy accepts. On activation it runs
 * the same generation once against the policy fetched with no user, so that a length-derived
 * pattern the policy cannot satisfy is caught before any real use.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.ldap.ADPasswordSettingsObject;
import com.taldezo.iam.core.misc.impl.authen.ldap.ActiveDirectoryPasswordPolicy;
import com.taldezo.iam.core.misc.impl.authen.ldap.ActiveDirectoryPasswordPolicyConnector;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.security.util.SeededSecureRandom;
import com.google.common.annotations.VisibleForTesting;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.Optional;
import java.util.Random;

/**
 * This Secret String Generator Plugin uses a {@link StringGeneratorHelper} to construct strings
 * that fulfill a given password policy.
 */
@Plugin(description = "Dynamic Active Directory String Generator plugin can be used to generate random passwords or "
        + "one time passwords. Passwords are generated based on a password policy retrieved from an Active Directory "
        + "for a specific user.<p>"
        + "A fixed pattern is used that will generate passwords based on the restrictions given by an Active Directory, "
        + "i.e. a password must meet three out of the following four requirements:"
        + "<li> Contains a lowercase character.</li>"
        + "<li> Contains an uppercase character.</li>"
        + "<li> Contains a special character.</li>"
        + "<li> Contains a number.</li>"
        + "</p>")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DynamicActiveDirectoryStringGenerator implements SecretStringGenerator {

    private static final ELogger LOG = ELoggerFactory.getLogger(DynamicActiveDirectoryStringGenerator.class);

    @PluginProperty(description =
            "A freshly generated string will be checked by the policy stated here."
                    + " <p>"
                    + " Remark: The <i>pattern</i> must be able to construct strings"
                    + " that will be accepted by the policy."
                    + "</p>"
                    + "<p>"
                    + " After the policy rejected 10'000 generated strings (for each string to create) the"
                    + " plugin gives up and throws a runtime exception. This should not occur in real-life,"
                    + " since during initialization of this plugin, 100 test strings are generated to ensure"
                    + " the compatibility of the pattern with the policy. During this initial check,"
                    + " only 200 rejections from the policy are allowed."
                    + " This is a much harder constraint, than 10'000"
                    + " allowed rejections afterwards when the plugin is used. Therefore in practice the probability of"
                    + " a failure after initialization of the plugin should be negligible."
                    + "<br/>",
            optional = true,
            defaultValue = ActiveDirectoryPasswordPolicy.class)
    private ActiveDirectoryPasswordPolicy passwordPolicy;

    /**
     * One shared random source feeds both normal generation and the activation check.
     */
    private final Random random = SeededSecureRandom.getInstance();

    @Override
    public String createString(AuthUserBean userBean) {
        // Production entry point; the overload that follows takes an int supplier, so tests can
        // make generation predictable.
        return createString(userBean, random::nextInt);
    }

    @VisibleForTesting
    String createString(AuthUserBean userBean, StringGeneratorHelper.RandomIntProvider randomInt) {
        // A connector that returns null for this user fails the request outright instead of
        // falling back to a default length.
        ADPasswordSettingsObject policy = retrievePasswordPolicyForUser(userBean).orElseThrow(() -> new FailureException("Cannot retrieve policy"));
        return createString(policy, userBean, randomInt);
    }

    private String createString(ADPasswordSettingsObject policy, AuthUserBean userBean, StringGeneratorHelper.RandomIntProvider randomInt) {
        try {
            // The pattern is rebuilt for every call from the user's own policy, so users under
            // different policies get strings of different lengths; for example, a minimum length
            // of 12 gives the pattern "{distinct:12}".
            int stringLength = policy.getMinimumPwdLength();
            String dynamicPattern = "{distinct:" + stringLength + "}";
            // An empty map is passed, so the pattern can only use what the helper supports without
            // extra definitions.
            StringGeneratorHelper helper = new StringGeneratorHelper(Collections.emptyMap(), dynamicPattern);
            // Acceptance is judged by the configured passwordPolicy, not by the fetched settings
            // object, which only sets the length.
            return helper.constructMatchFulfillingPolicy(randomInt, passwordPolicy, userBean);
        } catch (InitializeException e) {
            // The pattern is built at call time, so an InitializeException from it is rethrown
            // unchecked as a FailureException during normal use.
            throw new FailureException(e);
        }
    }

    private Optional<ADPasswordSettingsObject> retrievePasswordPolicyForUser(AuthUserBean userBean) {
        // Assumes passwordPolicy is set; the field is optional and declares a default policy
        // instance for when it is not configured.
        ActiveDirectoryPasswordPolicyConnector conn = passwordPolicy.getActiveDirectoryConnector();
        return Optional.ofNullable(conn.getPolicyForUser(userBean));
    }

    /**
     * Checks whether the generated strings can fulfill the configured policy.
     *
     * @throws InitializeException when the configured pattern cannot fulfill a password policy
     */
    @AfterConfigActivation
    void afterConfigActivation() throws InitializeException {
        // Passing a null user asks the connector for a policy that is not tied to any one user.
        Optional<ADPasswordSettingsObject> policy = retrievePasswordPolicyForUser(null); // cannot check a specific user here
        // If no such policy is returned, activation succeeds without any check, and problems
        // appear only when strings are first requested.
        if (policy.isPresent()) {
            // The supplier runs the private overload directly with the fetched policy, skipping
            // the per-user lookup.
            StringGeneratorHelper.checkIfPatternCanAchievePolicy(() -> createString(policy.get(), null, random::nextInt));
            LOG.debug("Successfully initialized " + this.getClass().getCanonicalName());
        }
    }
}
