/*
 * Rewrites a username by replacing every match of a configured regular expression, as one
 * configurable step in a chain of username transformers. transform first checks for any match and
 * returns a not-matched result if there is none. Otherwise it returns the rewritten name together
 * with the flag that tells the chain whether to stop. getTransformerLogic exposes the same
 * transform for propagated-name use and ignores the user object.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.application.configuration.user.UserToPropagatedNameTransformerConfig;
import com.taldezo.iam.core.domain.model.user.UserToPropagatedNameTransformer;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.Objects;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Validate;

@Plugin(description = "This username transformer transforms a user name with a regular expression (regex). " +
        "Specifically, it searches for the specified pattern and replaces all matches with the replacement string " +
        "(using the method <code>replaceAll(replacement)</code>).")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RegexUsernameTransformer extends UsernameTransformer implements UserToPropagatedNameTransformerConfig
{

    /**
     * The pattern to search for.
     */
    @RegexProperty(
            description = "<p>Regular expression to match the input user name or part of it. " +
                    "The expression '(.+)' matches the whole string and saves it as a group which can be referenced as " +
                    "'$1' in the replacement expression.<br/>" +
                    "<b>Notice:</b> To match any string, always use \"(.+)\", and never \"(.*)\" since the latter also " +
                    "matches against the empty string and thus the replacement will be applied twice.</p>" +
                    "Examples:<ul>" +
                    "<li>To add the prefix 'SubjectEmail:', use Regex='^(.+)$' and Replacement='SubjectEmail:$1'.</li>" +
                    "<li>To remove all whitespace from the user name, use Regex='\\s' and Replacement=''.</li>" +
                    "<li>To remove the domain part of an email address, use Regex='@.*$' and Replacement=''.</li>" +
                    "</ul>",
            optional = false,
            matchAgainstWholeInput = false,
            exampleValues = {"^(.+)$", "@.*$"}
    )
    private Pattern regex;

    /**
     * The replacement expression.
     */
    @StringProperty(
            description = "The expression to replace the matched text with. The first matching group of the regex is denoted '$1'.",
            optional = true)
    private String replacement;

    /**
     * This flag goes into every matched result, so the chain stops even when the replacement
     * leaves the name unchanged. A name that does not match never stops the chain.
     */
    @BooleanProperty(
            description = "With this flag the chaining of username transformers can be interrupted. " +
                    "If it is enabled and the regular expression <b>matched the user name</b> " +
                    "(no matter whether the replacement actually resulted in a different username), " +
                    "following username transformers are not executed.",
            defaultValue = "false",
            optional = true
    )
    private boolean stopAfterSuccessfulTransformation;

    @Override
    public UsernameTransformationResult transform(String original) {
        // Rejects null and empty names before the regex runs. Validate throws NullPointerException
        // for null and IllegalArgumentException for an empty string.
        Validate.notEmpty(original, "The username must not be null nor empty for transformations.");

        // find looks for a match anywhere in the name, not across the whole name, which is
        // consistent with matchAgainstWholeInput = false on the property.
        final boolean usernameMatched = regex.matcher(original).find();
        if (!usernameMatched) {
            return UsernameTransformationResult.createNotMatchedResult();
        }

        // A fresh matcher is used for the replacement. A null replacement becomes the empty
        // string, so matches are deleted. Example: regex '^(.+)$' with replacement 'P:$1' turns
        // 'abc' into 'P:abc'.
        final String transformed = regex.matcher(original).replaceAll(Objects.toString(replacement,""));

        return new UsernameTransformationResult(transformed, stopAfterSuccessfulTransformation);
    }

    @Override
    public UserToPropagatedNameTransformer getTransformerLogic() {
        // The user argument is ignored; only the username reaches transform.
        return (username, user) -> transform(username);
    }
}
