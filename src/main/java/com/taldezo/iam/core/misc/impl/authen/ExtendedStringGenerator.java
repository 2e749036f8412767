/*
 * Generates random secret strings such as passwords or one-time codes from a pattern of fixed text
 * and random parts, handing pattern parsing, sampling and policy checks to StringGeneratorHelper.
 * Settings arrive either through the annotated fields or through the builder constructor.
 * afterConfigActivation must run before any createString call, because it builds the helper that
 * createString relies on. Each createString call pairs the configured password policy with this
 * object's random source and asks the helper for a string that fulfills the policy.
 * validateConfiguration is a separate static check of the Alphabets property.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.security.util.SeededSecureRandom;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.Map;
import java.util.Random;

@Plugin(displayName = "Pattern-based Random String Generator",
        description = "Random string generator plugin can be used to generate passwords or one time passwords."
                + "<ul>"
                + " <li>The pattern may consist of multiple parts, where a part is either a fixed string or a random part.</li>"
                + " <li>Random parts are defined by an alphabet and the number of characters.</li>"
                + " <li>Characters are chosen from the alphabet with uniform distribution using a secure PRNG (random generator).</li>"
                + "</ul>")
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@NoArgsConstructor
public class ExtendedStringGenerator implements SecretStringGenerator {

    /**
     * One random source per generator instance; its nextInt is passed as a method reference
     * wherever the helper needs random integers, both during activation and on each createString
     * call.
     */
    private final Random random = SeededSecureRandom.getInstance();

    /**
     * With the default "{distinct:8}", each string is eight characters drawn from the built-in
     * distinct alphabet; "OTP-{digits:4}" keeps the fixed text "OTP-" and appends four random
     * digits.
     */
    @StringProperty(
            description = "Pattern defining how the string is generated.\n" +
                    "<p><b>Pattern syntax:</b><br/>\n" +
                    "<code>pattern = fix_part | random_part [fix_part | random_part]*</code><br/>\n" +
                    "<code>random_part = {alphabet_name:number_of_characters}</code><br/>\n" +
                    "<code>fix_part = any_string_without_'{'</code>\n" +
                    "</p>\n" +
                    "<p>The <code>alphabet_name</code> refers either to a built-in alphabet (see below)\n" +
                    "or to a custom alphabet defined in the separate <b>Alphabets</b> property below.\n" +
                    "</p>\n" +
                    "<p><b>Examples:</b><br/>\n" +
                    "<code>{digits:6}</code> &rarr; 482913<br/>\n" +
                    "<code>OTP-{digits:4}</code> &rarr; OTP-4821<br/>\n" +
                    "<code>{HEX:8}</code> (with HEX defined in the custom Alphabets property below) &rarr; A9F03C1B\n" +
                    "</p>\n" +
                    "<p>Built-in and ready-to-use alphabets are:</p>\n" +
                    "<ul>\n" +
                    "<li>\"<code>digits</code>\" all decimal digits (i.e. the characters 0123456790)</li>\n" +
                    "<li>\"<code>lower26</code>\" standard alphabet with 26 lowercase letters (i.e. the characters abcdefghijklmnopqrstuvwxyz)</li>\n" +
                    "<li>\"<code>upper26</code>\" standard alphabet with 26 uppercase letters (i.e. the characters ABCDEFGHIJKLMNOPQRSTUVWXYZ)</li>\n" +
                    "<li>\"<code>alpha52</code>\" standard alphabet with 26 upper- and 26 lowercase letters (i.e. the characters ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz)</li>\n" +
                    "<li>\"<code>distinct</code>\" distinct standard characters: digits, upper- and lowercase letter without the hard to distinguish '0,O,1,l,I'\n (i.e. the characters 23456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ)</li>\n" +
                    "<li>\"<code>DISTINCT</code>\" distinct standard characters (with uppercase letters): digits and uppercase letter without the hard to distinguish '0,O,1,I'\n (i.e. the characters 23456789ABCDEFGHJKLMNPQRSTUVWXYZ)</li>\n" +
                    "<li>\"<code>extended</code>\" contains most of the characters visible on a computer keyboard without the hard to distinguish '0,O,1,l,I'\n (i.e. the characters +-.,:;$<>()[]{}%&!?/*@#=_23456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ)<br/>\n" +
                    "<b>NOTE:</b> Characters in this pattern do not pass the input filter for tokens (OTP, SMS, and alike).\n Choose a different pattern for tokens or relax the corresponding pattern (in the Loginapp's security settings). Characters may be blocked by a WAF deny rule.</li>\n" +
                    "</ul>" +
                    "<p><b>Using custom alphabets:</b><br/>\n" +
                    "1. Define an alphabet in the <b>Alphabets</b> property below.<br/>\n" +
                    "2. Reference it in the pattern using <code>{alphabet_name:number_of_characters}</code> where the <alphabet_name> is the key of the alphabet in the Alphabets property.\n" +
                    "</p>\n",
            optional = true,
            exampleValues = {"{distinct:5}", "changeme{digits:3}", "{lower26:1}{digits:3}{distinct:3}"},
            defaultValue = "{distinct:8}"
    )
    private String pattern;


    /**
     * Keys are the names a pattern refers to inside braces, so a key HEX is used as {HEX:8}; the
     * values supply the characters to sample from.
     */
    @PluginMapProperty(
            description = "A map of custom alphabets that can be referenced in the <b>Pattern</b> property.\n" +
                    "<p><b>How it works:</b><br/>\n" +
                    "The map key defines the <code>alphabet_name:number_of_characters</code>.<br/>\n" +
                    "The plugin (alphabet) defines the characters used for sampling during random generation.<br/>\n" +
                    "The alphabet can then be referenced in the Pattern property above using <code>{alphabet_name:number_of_characters}</code>.\n" +
                    "</p>\n" +
                    "<p><b>Example configuration:</b><br/>\n" +
                    "Key (alphabet_name): <code>HEX</code><br/>\n" +
                    "Plugin: Alphabet with the following characters <code>0123456789ABCDEF</code>\n" +
                    "</p>\n" +
                    "<p><b>Example usage in the Pattern property above:</b><br/>\n" +
                    "<code>{HEX:8}</code> &rarr; A9F03C1B<br/>\n" +
                    "<code>OTP-{HEX:6}</code> &rarr; OTP-4F9A2C\n" +
                    "</p>\n",
            optional = true,
            displayName = "Alphabets"
    )
    private Map<String, Alphabet> alphabets;
    /**
     * Equals the alphabets field's name and is handed to the helper in validateConfiguration so
     * that it validates the property stored under this name.
     */
    private static final String ALPHABETS_PROPERTY_NAME = "alphabets";

    /**
     * Read afresh on every createString call, so a policy swapped in through setPasswordPolicy
     * takes effect on the next string without rebuilding the helper.
     */
    @PluginProperty(
            description = "<p>A generated string can be checked against the configured password policy. The configured <em>Pattern</em> must generate strings that are accepted by the policies.</p>" +
                    "<p> If generating a string fails 10'000 times because none of the candidates fulfills the password policies, a runtime exception is thrown. To minimize the probability of such a failure during operations, 100 test strings are generated before the initialization of the plugin to verify the compatibility of the pattern with the policies. During this initial check, only 200 rejections from policies are allowed to further minimize the probability of a failure later.</p>",
            optional = true,
            defaultValue = NullPasswordPolicy.class
    )
    private PasswordPolicy passwordPolicy;

    /**
     * Only decides whether activation runs a trial generation. When the builder is used and this
     * is not set, the Java default false applies rather than the annotation's "true", so the trial
     * is skipped.
     */
    @BooleanProperty(
            description = "Uncheck to disable checking of generated strings against the policy.",
            displayName = CHECK_POLICY_ON_INITIALIZE_DISPLAY_NAME,
            defaultValue = "true",
            optional = true
    )
    private boolean checkPolicyOnInitialize;
    /**
     * Public so that other code can refer to this property by the same display label.
     */
    public static final String CHECK_POLICY_ON_INITIALIZE_DISPLAY_NAME = "Check Policy On Initialize";

    /**
     * Holds the parsed pattern and alphabets. It stays null until afterConfigActivation runs, so
     * createString has no helper to call before activation.
     */
    private StringGeneratorHelper helper;

    @Builder
    public ExtendedStringGenerator(String pattern, @Singular Map<String, Alphabet> alphabets, PasswordPolicy passwordPolicy,
            boolean checkPolicyOnInitialize) {
        this.pattern = pattern;
        this.alphabets = alphabets;
        this.passwordPolicy = passwordPolicy;
        this.checkPolicyOnInitialize = checkPolicyOnInitialize;
    }


    /**
     * Binds the generator's own random source, so production callers cannot influence the random
     * integers; the user bean is passed through to the policy check.
     */
    @Override
    public String createString(AuthUserBean userBean) {
        return createString(userBean, random::nextInt);
    }

    /**
     * Lets tests supply a fixed sequence of integers, making the sampled characters and the policy
     * retries reproducible.
     */
    @VisibleForTesting
    String createString(AuthUserBean userBean, StringGeneratorHelper.RandomIntProvider randomInt) {
        return helper.constructMatchFulfillingPolicy(randomInt, passwordPolicy, userBean);
    }

    /**
     * Static, so it can run against raw configuration before any instance exists; it only checks
     * the alphabets and leaves the pattern to be parsed at activation.
     */
    @ConfigurationValidator
    public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        StringGeneratorHelper.validateAlphabets(config, env, context, ALPHABETS_PROPERTY_NAME);
    }

    /**
     * The order inside matters: the helper must exist before the trial check, because the check's
     * lambda calls createString, which uses the helper.
     */
    @AfterConfigActivation
    void afterConfigActivation() throws InitializeException {
        helper = new StringGeneratorHelper(alphabets, pattern);
        if (checkPolicyOnInitialize) {
            // Trial strings are generated with a null user bean, so the policy is tested without
            // any user context. According to the property description, 100 trial strings are
            // generated here and only 200 policy rejections are allowed before activation fails.
            StringGeneratorHelper.checkIfPatternCanAchievePolicy(() -> createString(null, random::nextInt));
        }
    }

    /**
     * Replaces the policy after construction for tests; because activation already ran with the
     * earlier policy, the trial check is not repeated for the new one.
     */
    @VisibleForTesting
    void setPasswordPolicy(PasswordPolicy policy) {
        this.passwordPolicy = policy;
    }
}
