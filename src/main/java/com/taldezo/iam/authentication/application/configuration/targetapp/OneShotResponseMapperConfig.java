/*
 * Describes one rule for shaping a non-success one-shot response. Two regular expressions pick the
 * flow results the rule applies to, and the other properties give the HTTP status, the extra
 * headers and the gateway workflow action. Properties are split into a filtering group and a
 * response mapping group, shown in that order and both open by default. Lombok supplies getters, a
 * builder with a per-item adder for headers, and both constructors; the class has no behaviour of
 * its own.
 */
package com.taldezo.iam.authentication.application.configuration.targetapp;

import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.regex.Pattern;

@Plugin(description = "Defines status code and headers of one-shot responses. This "
                      + "mapper is applied if both the \"Error Code Matcher\" and the \"Next Step Matcher\" match the flow result.",
        displayName = "One-Shot Response Mapper")
@PluginLicenseRestriction(moduleAffiliation = "OneShotAuthentication")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Groups(groupSequence = {OneShotResponseMapperConfig.FILTERING_GROUP, OneShotResponseMapperConfig.RESPONSE_GROUP},
        openGroups = {OneShotResponseMapperConfig.FILTERING_GROUP, OneShotResponseMapperConfig.RESPONSE_GROUP})
public final class OneShotResponseMapperConfig {
    // Note: the groups must be static fields so we can use them in @GroupProperty
    static final String FILTERING_GROUP = "Filtering";
    // Package-private is enough because only annotations in this class read these names; each
    // string must match exactly between @Groups and @GroupProperty.
    static final String RESPONSE_GROUP = "Response Mapping";

    // The default .* accepts any error code, including the empty string that stands for a missing
    // one, so leaving this unset never excludes a result; for example, the code NOT_AUTHORIZED is
    // accepted by .*, by .+ and by NOT_AUTHORIZED itself, but not by ^$.
    @RegexProperty(description = "Pattern to match the error code of the response. The absence of an error code is\n"
                                 + "represented as the empty string and can be matched using the pattern \"^$\". Conversly,\n"
                                 + "a non-empty error code can be matched using the pattern \".+\".",
                   defaultValue = ".*",
                   exampleValues = {".*", "^$", ".+", "NOT_AUTHORIZED"},
                   optional = true)
    @GroupProperty(groupIdentifier = FILTERING_GROUP)
    private Pattern errorCodeMatcher;

    // Uses the same convention as the error code matcher: a missing next step is the empty string,
    // so ^$ selects results without a next step, .+ selects results with one, and the default .*
    // selects all.
    @RegexProperty(description = "Pattern to match the next step of the response. The absence of a next step is\n"
                                 + "represented as the empty string and can be matched using the pattern \"^$\".\n"
                                 + "Conversly, a non-empty error code can be matched using the pattern \".+\".",
                   defaultValue = ".*",
                   exampleValues = {".*", "^$", ".+", "ACCESS_CALL_REQUIRED"},
                   optional = true)
    @GroupProperty(groupIdentifier = FILTERING_GROUP)
    private Pattern nextStepMatcher;

    // Being a primitive int, this field is 0 when the Lombok builder is used without setting it;
    // the 401 default is declared only on the property annotation.
    @IntegerProperty(description = "The HTTP status code to set on the response.",
                     displayName = "HTTP Status Code",
                     exampleValues = {401, 403, 404},
                     defaultValue = 401,
                     optional = true)
    @GroupProperty(groupIdentifier = RESPONSE_GROUP)
    private int httpStatusCode;

    // With @Singular, the builder offers a per-item adder and produces an unmodifiable list that
    // is empty rather than null when no header is added; the no-args constructor leaves the field
    // null.
    @PluginListProperty(description = "Headers to be added to the response. Only headers with non-blank value are added.",
                        optional = true)
    @GroupProperty(groupIdentifier = RESPONSE_GROUP)
    @Singular
    private List<OneShotResponseHeaderConfig> headers;

    // The allowed values are those of the workflow enum nested in the control cookie service, so
    // adding or renaming a constant there changes what can be configured here.
    @EnumProperty(description = "Controls the Airlock Gateway (WAF) workflow:\n"
                                + "<ul>\n"
                                + "<li><b>CONTINUE:</b> the Gateway interprets the one-shot response (e.g. adds roles/credentials etc) "
                                + "and then\n"
                                + "re-evaluates access to the requested URL and either lets the request pass or answers with the "
                                + "standard 403 response.</li>\n"
                                + "<li><b>FINAL_RESPONSE:</b> (default) the response of the one-shot request is directly passed to "
                                + "the client, including added headers\n(e.g. <tt>WWW-Authenticate</tt> header).</li>\n"
                                + "</ul>",
                  defaultValue = "FINAL_RESPONSE",
                  optional = true)
    @GroupProperty(groupIdentifier = RESPONSE_GROUP)
    private AirlockControlCookieService.OneShotWorkflowAction workflow;

}
