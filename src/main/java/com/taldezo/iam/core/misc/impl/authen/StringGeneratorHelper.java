/*
 * Builds random strings from a pattern of fixed text and {alphabet:length} segments, optionally
 * repeating until a password policy accepts one. The constructor merges the built-in alphabets
 * with caller-supplied ones and parses the pattern once into an ordered list of parts held by
 * Pattern. constructMatch walks those parts, appending fixed text verbatim and drawing characters
 * through a caller-supplied RandomIntProvider. constructMatchFulfillingPolicy wraps that in a
 * retry loop whose give-up limit is enforced in validateByPolicies. The static helpers check
 * alphabet names in plugin configuration and run a single generation at initialization to detect
 * patterns the policy cannot accept.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Helper class to create strings by pattern.
 */
public final class StringGeneratorHelper {
    private static final ELogger LOG = ELoggerFactory.getLogger(StringGeneratorHelper.class);

    // upper bound of candidates rejected by the policy before giving up
    private static final int MAX_POLICY_REJECTIONS = 10000;

    /**
     * HTML list describing the built-in alphabets; generation does not read this text, the
     * alphabets actually used come from defaultAlphabets.
     */
    public static final String ALPHABET_DESCRIPTIONS = "<ul>\n" +
        "<li>\"<code>digits</code>\" all decimal digits (i.e. the characters 0123456790)</li>\n" +
        "<li>\"<code>lower26</code>\" standard alphabet with 26 lowercase letters (i.e. the characters abcdefghijklmnopqrstuvwxyz)</li>\n" +
        "<li>\"<code>upper26</code>\" standard alphabet with 26 uppercase letters (i.e. the characters ABCDEFGHIJKLMNOPQRSTUVWXYZ)</li>\n" +
        "<li>\"<code>alpha52</code>\" standard alphabet with 26 upper- and 26 lowercase letters (i.e. the characters ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz)</li>\n" +
        "<li>\"<code>distinct</code>\" distinct standard characters: digits, upper- and lowercase letter without the hard to distinguish '0,O,1,l,I'\n" +
        " (i.e. the characters 23456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ)</li>\n" +
        "<li>\"<code>DISTINCT</code>\" distinct standard characters (with uppercase letters): digits and uppercase letter without the hard to distinguish '0,O,1,I'\n" +
        " (i.e. the characters 23456789ABCDEFGHJKLMNPQRSTUVWXYZ)</li>\n" +
        "<li>\"<code>extended</code>\" contains most of the characters visible on a computer keyboard without the hard to distinguish '0,O,1,l,I'\n" +
        " (i.e. the characters +-.,:;$<>()[]{}%&!?/*@#=_23456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ)<br/>\n" +
        "<b>NOTE:</b> Characters in this pattern do not pass the input filter for tokens (OTP, SMS, and alike).\n" +
        " Choose a different pattern for tokens or relax the corresponding pattern (in the Loginapp's security settings). Characters may be blocked by a WAF deny rule." +
        "</li>\n" +
        "</ul>";
    
    /**
     * Parsed once in the constructor and never reassigned, so every generated string follows this
     * same part sequence.
     */
    private final Pattern compiledPattern;

    @SuppressWarnings("checkstyle:LineLength")
    public StringGeneratorHelper(Map<String, Alphabet> alphabets, String pattern) throws InitializeException {
        // A fresh mutable map of built-in alphabets is filled first so that caller entries with
        // the same name replace the defaults; for example a caller alphabet named digits overrides
        // the built-in 0-9 set.
        Map<String, Alphabet> allAlphabets = defaultAlphabets();
        allAlphabets.putAll(alphabets);
        try {
            // The pattern receives a read-only view of the merged alphabets, so parsing cannot
            // alter them.
            this.compiledPattern = new Pattern(pattern, Collections.unmodifiableMap(allAlphabets));
        } catch (PatternException e) {
            // Parse failures are rethrown as the plugin InitializeException, with the pattern
            // quoted and the parser's message appended.
            throw new InitializeException("Invalid pattern: " +
                LogUtil.quote(pattern) + ": " + e.getMessage());
        }
    }

    /**
     * Each call produces an independent string; all randomness comes from the supplied provider.
     */
    public String constructMatch(RandomIntProvider random) {
        return this.compiledPattern.constructMatch(random);
    }

    /**
     * Generates candidates until the policy accepts one; the loop exits only through the break on
     * success or through the StringGeneratorRuntimeException thrown by validateByPolicies once the
     * counter exceeds MAX_POLICY_REJECTIONS.
     */
    public String constructMatchFulfillingPolicy(RandomIntProvider random, PasswordPolicy policy, AuthUserBean user) {
        String candidate = this.constructMatch(random);
        int rejectionCounter = 0;
        do {
            // The counter counts validated candidates including the accepted one, so a first-try
            // success leaves it at 1 and suppresses the debug message below.
            rejectionCounter++;
            if (validateByPolicies(policy, candidate, rejectionCounter, user)) {
                break;
            } else {
                candidate = this.constructMatch(random);
            }
        } while (true);

        if (LOG.isDebugEnabled() && rejectionCounter > 1) {
            LOG.debug("Successfully created string. tries=" + rejectionCounter);
        }
        return candidate;
    }

    /**
     * Returns true when the policy reports no usable violation, false for a rejection within the
     * limit, and throws once the limit is exceeded. Only the first violation's description is kept
     * as the failure text.
     */
    private boolean validateByPolicies(PasswordPolicy passwordPolicy, String candidate, int rejectionCounter, AuthUserBean userBean) throws StringGeneratorRuntimeException {
        String failure = null;
        try {
            // The candidate is checked as for an administrator reset, with null passed as the
            // second argument.
            PasswordPolicyCheckResult res = passwordPolicy.validatePasswordOnResetByAdmin(candidate, null, userBean);
            // A result marked invalid but carrying no violations leaves failure null and is
            // therefore treated as accepted.
            if (!res.isValid() && !res.getViolations().isEmpty()) {
                PasswordPolicyViolation v = res.getViolations().getFirst();
                failure = v.getDescription();
                if (failure == null) {
                    // Falls back to the violation's class name so the give-up and warning messages
                    // still identify the rule.
                    failure = "Undocumented policy violation. Type=" + v.getClass().getName();
                }
            }
        } catch (PasswordServiceException e) {
            // A service exception counts as a rejection too, with its message as the failure text,
            // so it also advances toward the retry limit.
            failure = e.getMessage();
        }
        if (failure != null) {
            // With the limit 10000, the throw happens on the 10001st rejected candidate, since the
            // counter only then exceeds the limit.
            if (rejectionCounter > MAX_POLICY_REJECTIONS) {
                throw new StringGeneratorRuntimeException("Giving up. Could not match policy for "
                                                          + MAX_POLICY_REJECTIONS + " time. Last failed policy problem: " + failure);
            }
            // Warns exactly once, when the 5000th candidate is rejected, halfway to giving up.
            if (rejectionCounter == MAX_POLICY_REJECTIONS / 2) {
                LOG.warn(LogTypes.CONFIGURATION_ERROR, "Could not match policy for " + rejectionCounter + " times. Will give up"
                                                       + " after " + MAX_POLICY_REJECTIONS
                                                       + " tries. Probably a policy is very unlikely to match for the generator pattern. Last failed policy problem: " + failure);
            }
            return false;
        }
        return true;
    }

    /**
     * Rejects alphabet names containing ':', '{' or '}' because the pattern parser takes the name
     * as the text between '{' and the first following ':' and then searches for '}', so such names
     * could not be referenced in a pattern. A missing property (null map) passes without checks.
     */
    public static void validateAlphabets(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, String alphabetsPropertyName) throws PropertyTypeMismatchException, PropertyConstraintViolationException {
        Map<String, PluginConfiguration> alphabetsConfig =
            config.getPluginMapPropertyConfigurationValue(alphabetsPropertyName, env, context);

        if (alphabetsConfig != null) {
            for (String alphabetName : alphabetsConfig.keySet()) {
                if (alphabetName.indexOf(':') >= 0 ||
                    alphabetName.indexOf('{') >= 0 || alphabetName.indexOf('}') >= 0) {
                    throw new PropertyConstraintViolationException(alphabetsPropertyName, config, env, context,
                        "The alphabet key must not contain pattern syntax characters '{:{'. " +
                            "Please change alphabet name \"" + alphabetName + "\".");
                }
            }
        }
    }

    /**
     * Invokes the supplier once, which is expected to run the policy-bound generation. The
     * StringGeneratorRuntimeException catch must stay before the RuntimeException catch because it
     * is a subclass; only that exception fails initialization, other runtime errors are logged and
     * initialization continues.
     */
    public static void checkIfPatternCanAchievePolicy(Supplier<String> createString) throws InitializeException {
        try {
            createString.get(); // dry run to trigger generator
        } catch (StringGeneratorRuntimeException e) {
            // password policies restrict "secret generator pattern" in a way so it cannot reach fitting passwords
            throw new InitializeException("Rule for string generation (pattern) seems not to be accepted by the password policies.", e);
        } catch (RuntimeException e) {
            // at least log for debugging
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Cannot verify secret string generator because of runtime exception.", e);
        }
    }

    // alphabets with reduced char set exclude the hard to distinguish '0', 'O', '1', 'l', 'I'
    private static Map<String, Alphabet> defaultAlphabets() {
        // Returns a new HashMap on each call, so the constructor's putAll never carries one
        // caller's alphabets into another generator.
        Map<String, Alphabet> alphabets = new HashMap<>();
        alphabets.put("digits", new Alphabet("0123456789"));
        alphabets.put("lower26", new Alphabet("abcdefghijklmnopqrstuvwxyz"));
        alphabets.put("upper26", new Alphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        alphabets.put("alpha52", new Alphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"));
        alphabets.put("distinct", new Alphabet("23456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ"));
        alphabets.put("DISTINCT", new Alphabet("23456789ABCDEFGHJKLMNPQRSTUVWXYZ"));
        alphabets.put("extended", new Alphabet("+-.,:;$<>()[]{}%&!?/*@#=_23456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ"));

        alphabets.put("DIGITS_ONLY", new Alphabet("23456789")); // same as "digits" without 0 and 1
        alphabets.put("DIGITS_AND_UPPERCASE_LETTERS", new Alphabet("23456789ABCDEFGHJKLMNPQRSTUVWXYZ")); // same as "DISTINCT"
        alphabets.put("DIGITS_UPPER_AND_LOWERCASE_LETTERS", new Alphabet("23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz")); // like "distinct", but also without 'o'
        return alphabets;
    }

    /**
     * Source of random indices; constructMatch calls nextInt with the alphabet length and passes
     * the result straight to charAt, so implementations must return values from 0 up to bound
     * minus 1.
     */
    @FunctionalInterface
    public interface RandomIntProvider {
        int nextInt(int bound);
    }

    /**
     * Fixed after construction: parts are added only in the private constructor and read in order
     * by constructMatch.
     */
    public static final class Pattern {
        private static final char LEFT_BRACKET  = '{';
        private static final char RIGHT_BRACKET = '}';
        private static final char DELIMITER     = ':';

        private final List<Part> parts = new LinkedList<>();

        /**
         * A part is either fixed text, with fixed non-null, or an alphabet with a repeat count;
         * isFixed decides by checking fixed alone.
         */
        private static final class Part {
            private String fixed;

            private Alphabet alphabet;
            private int length;

            public Part(String fixedString) {
                this.fixed = fixedString;
            }

            public Part(Alphabet alphabet, int length) {
                this.alphabet = alphabet;
                this.length = length;
            }

            public boolean isFixed() {
                return this.fixed != null;
            }

            public String getFixed() {
                return fixed;
            }

            public Alphabet getAlphabet() {
                return alphabet;
            }

            public int getLength() {
                return length;
            }
        }

        /**
         * Scans left to right with curr as the next unparsed index. Example "PW-{digits:3}x": '{'
         * at 3 yields fixed "PW-", ':' at 10 and '}' at 12 give length "3" and name "digits", curr
         * becomes 13, and with no further '{' the rest "x" becomes a final fixed part. An empty
         * pattern yields no parts and generates an empty string.
         */
        private Pattern(String patternStr, Map<String, Alphabet> alphabets) throws PatternException {
            int curr = 0;

            while (curr < patternStr.length()) {
                int posL = patternStr.indexOf(LEFT_BRACKET, curr);/* start of another part */
                if (posL == -1) {
                    // No further segment: the remainder, which is non-empty because curr is below
                    // the length, becomes the last fixed part.
                    parts.add(new Part(patternStr.substring(curr)));
                    break;
                }

                if (posL > curr) { // we have a fixed string
                    parts.add(new Part(patternStr.substring(curr, posL)));
                    curr = posL;
                }

                // The first ':' after '{' and the first '}' after that ':' delimit the segment; if
                // no ':' exists posD is -1 and the check below fails.
                int posD = patternStr.indexOf(DELIMITER, posL);
                int posR = patternStr.indexOf(RIGHT_BRACKET, posD);

                // Search for segment {alphabet:lengthOfTheSegment}
                if (posL == curr && posL < posD && posD < posR) {
                    // Create a new part
                    int len;
                    // The text between ':' and '}' must parse as an int, so "{digits:x}" or
                    // "{digits:}" fail here; zero and negative lengths are rejected next.
                    try {
                        len = Integer.parseInt(patternStr.substring(posD + 1, posR));
                    } catch (NumberFormatException e) {
                        throw new PatternException("Pattern parsing error at index " + posD + ". length of a part must be a positive integer.");
                    }
                    if (len < 1) {
                        throw new PatternException("Pattern parsing error at index " + posD + ". length of a part must be a positive integer.");
                    }
                    // Names are looked up exactly, case included, so DISTINCT and distinct are
                    // different alphabets.
                    String alphabetName = patternStr.substring(posL + 1, posD);
                    Alphabet alphabet = alphabets.get(alphabetName);
                    if (alphabet == null) {
                        throw new PatternException("Pattern parsing error. Alphabet not found, name = " + alphabetName);
                    }
                    Part part = new Part(alphabet, len);
                    parts.add(part);
                    // Moves past '}' so the next iteration starts right after this segment.
                    curr = posR + 1;

                } else {
                    // Reached when ':' is missing after '{' or no '}' follows the ':', for example
                    // "{digits" or "{digits:3".
                    String errorMsg = "Could not parse string generator pattern '" + patternStr + "'. "
                        + "Internal values: curr=" + curr + ", posL=" + posL + ", posR=" + posR;
                    throw new PatternException(errorMsg);
                }
            }
        }

        /**
         * Appends fixed text verbatim and, for an alphabet part, draws length independent indices,
         * so "PW-{digits:3}x" always yields seven characters such as PW-407x.
         */
        private String constructMatch(RandomIntProvider random) {
            StringBuilder match = new StringBuilder();
            for (Part p : parts) {
                if (p.isFixed()) {
                    match.append(p.getFixed());
                } else {
                    String alpha = p.getAlphabet().getCharacters();
                    for (int i = 0; i < p.getLength(); i++) {
                        int index = random.nextInt(alpha.length());
                        match.append(alpha.charAt(index));
                    }
                }
            }
            return match.toString();
        }
    }

    /**
     * Checked parse error raised only by the Pattern constructor and converted to
     * InitializeException by the outer constructor.
     */
    @SuppressWarnings("serial")
    public static final class PatternException extends Exception {
        PatternException(String message) {
            super(message);
        }
    }
}
