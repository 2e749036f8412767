/*
 * Configures an email-address profile item by reusing StringUserProfileItemConfig's settings and
 * logic and adding its own validation pattern and an email flag. getProfileItemLogic copies the
 * parent's logic through toBuilder, replaces the validation pattern with this class's field and
 * sets emailAddress to true.
 */
package com.taldezo.iam.common.application.configuration.userprofile;

import com.taldezo.iam.common.application.configuration.user.UserProfileValueProviderConfig;
import com.taldezo.iam.common.domain.model.user.profileitems.StringProfileItemLogic;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import java.util.regex.Pattern;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "String profile item to display/edit email addresses. In addition to a default validation pattern,\n" +
        "changes to fields that are defined as email items also trigger events for \"Email Address Changed\",\n" +
        "\"Email Address Added\" and \"Email Address Deleted\".")
@NoArgsConstructor
public class EmailUserProfileItemConfig extends StringUserProfileItemConfig
{

    //default allows subdomains up to 20 levels
    @RegexProperty(description = "<p>Pattern for validating the email address.</p>\n" +
            "<p>\n" +
            "The provided regex is used in Java for server-side validation and potentially in Javascript for\n" +
            "client-side validation. The capabilities of these regex interpreters differ. Therefore make sure\n" +
            "to only use patterns that are equivalent in both types of interpreters.\n" +
            "</p>",

            optional = true,
            defaultValue = "[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@(?:[a-zA-Z0-9-]+\\.){1,20}[a-zA-Z-]{2,63}")
    private Pattern validationPattern;


    /**
     * The pattern goes to the parent and is also kept in this class's own field, which
     * getProfileItemLogic then applies on top of whatever the parent's logic carries.
     */
    @Builder(builderMethodName = "emailItemBuilder")
    EmailUserProfileItemConfig(String stringResourceKey, String propertyName, boolean optional, boolean modifiable, boolean validateOnlyChangedValues, boolean sortable, Pattern validationPattern,
                               UserIterator checkUniqueness, boolean checkUniquenessAgainstUsername, UserProfileValueProviderConfig prefill)
    {
        super(stringResourceKey, propertyName, optional, modifiable, validateOnlyChangedValues, sortable, validationPattern, checkUniqueness, checkUniquenessAgainstUsername, prefill);
        this.validationPattern = validationPattern;
    }

    @Override
    public StringProfileItemLogic getProfileItemLogic()
    {
        // The default pattern needs a local part, '@', one to twenty labels each ending in a dot,
        // and a final label of 2 to 63 letters or hyphens, so a host part with no dot fails.
        return super.getProfileItemLogic().toBuilder()
                .validationPattern(validationPattern)
                .emailAddress(true).build();
    }
}
