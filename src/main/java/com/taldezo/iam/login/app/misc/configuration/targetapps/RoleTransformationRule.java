package com.taldezo.iam.login.app.misc.configuration.targetapps;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Rule based on regular expression patterns and substitutions used to transform user roles.
 */
@Plugin(description = "Rule based on regular expression patterns and substitutions used to transform user roles.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RoleTransformationRule {

    /**
     * Pattern for matching parts in the role to be replaced.
     */
    @RegexProperty(description = "Regular expression pattern of the transformation rule. In each role name all the parts that are matched by the expression are "
            + "replaced by the template string. Non matched parts are appended as is. Use Matching groups to refer to them in the template. "
            + "<p>If no substring of the input matches the expression then an empty role name is returned which effectively deletes it.",
            optional = false, exampleValues = {"^([^:]*).*$", "^inputrole$", "\\Aadministrator\\z"},
            matchAgainstWholeInput = false)
    private Pattern pattern;

    /**
     * Template to replace the matched parts in the role.
     */
    @StringProperty(description = "Template expression pattern of the rule. In each role name all the parts that are "
            + "matched by the expression are replaced by the template string. Non matched parts are appended as is. "
            + "Refer to the match by $0 and to matching groups by specifying $1, $2, ...", optional = false,
            exampleValues = {"$1", "transformedRole", "role-$0"})
    private String template;

    /**
     * Transforms a role name by applying the transformation pattern and template.
     *
     * @param role role to be transformed
     * @return transformed role
     */
    public String transformRole(String role) {
        // Every substring the pattern matches is replaced, and text between matches is kept as is.
        // Anchors such as ^...$ limit the rule to one match covering the whole role.
        Matcher matcher = pattern.matcher(role);
        if (!matcher.find()) {
            return "";
        }
        // In the template, $n and ${name} refer to groups, so a literal $ or backslash must be
        // escaped. A group number the pattern does not have throws IndexOutOfBoundsException.
        // Example: pattern ^([^:]*).*$ with template $1 turns "admin:ro" into "admin".
        return matcher.replaceAll(template);
    }
}
