/*
 * Holds the settings for one custom OAuth 2.0 session attribute: its name, an optional pattern its
 * value must satisfy, and whether the value may change after it is first set. Instances come from
 * the builder, the public all-args constructor or the no-arg constructor. The defaults written in
 * the property annotations are not applied by any of these three, so plain Java construction
 * leaves the fields null, null and false.
 */
package com.taldezo.iam.oauth2.application.configuration.session;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Builder
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor
@Plugin(displayName = "OAuth 2.0 Custom Session Attribute",
        description = "Configuration of an OAuth 2.0 custom session attribute." +
                "<p>An OAuth 2.0 session can have various custom attributes that are defined as a name-value pair.</p>")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2CustomSessionAttributeConfig {

    /**
     * Required by the plugin metadata and limited to 50 characters; nothing in this class enforces
     * either rule on its own.
     */
    @StringProperty(description = "Name of the OAuth 2.0 custom session attribute.",
            optional = false, maxLength = 50)
    @Getter
    private String name;

    /**
     * With the default .{1,200} and a whole-value match, "abc" passes, while an empty value or one
     * of 201 characters fails. A value containing a line break also fails, because "." does not
     * match line terminators by default.
     */
    @RegexProperty(description = "An optional regular expression to validate the value.", optional = true,
            defaultValue = ".{1,200}")
    @Getter
    private Pattern valuePattern;

    /**
     * The declared default is "true", but a Java boolean field starts as false. An instance from
     * the builder or the no-arg constructor is therefore write-once unless updatable is set
     * explicitly.
     */
    @BooleanProperty(description = "Whether the value of this OAuth 2.0 custom session attribute " +
            "can be updated after being set once. If unchecked, the OAuth 2.0 custom session attribute" +
            " can only be created once but never be updated nor deleted.",
            optional = true, defaultValue = "true")
    @Getter
    private boolean updatable;
}
