/*
 * Lists the choices for the session cookie's SameSite setting, each pairing a label shown in
 * configuration with the KnownSameSitePolicy value it stands for. Lombok generates the getters and
 * the constructor for both fields, and the two string constants supply the property's display name
 * and description.
 */
package com.taldezo.iam.common.application.configuration.state;

import com.taldezo.iam.common.api.domain.model.cookie.KnownSameSitePolicy;
import com.taldezo.iam.common.api.domain.model.cookie.SameSitePolicy;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum IamSessionSameSitePolicy implements EnumPropertyTranslator {
    STRICT("Strict", KnownSameSitePolicy.STRICT),
    LAX("Lax", KnownSameSitePolicy.LAX),
    NONE("None", KnownSameSitePolicy.NONE),
    /**
     * Maps to KnownSameSitePolicy.UNDEFINED, which the description presents as sending no SameSite
     * attribute at all.
     */
    UNDEFINED("No SameSite Attribute", KnownSameSitePolicy.UNDEFINED);

    public static final String SAME_SITE_PROPERTY_DISPLAY_NAME = "Session Cookie SameSite Policy";
    public static final String SAME_SITE_PROPERTY_DESCRIPTION =
            "<p>Specifies the 'SameSite' cookie attribute of the IAM session cookie 'iam-session-id'. The 'Secure' "
                    + "attribute is automatically set based on whether the request was performed using http or https (see "
                    + "exception for 'None' below).</p>"
                    + "<ul>"
                    + "<li>Strict: The cookie is not sent in cross-origin requests.</li>"
                    + "<li>Lax: The cookie is sent in some cross-origin requests, such as GET requests.</li>"
                    + "<li>None: The cookie is sent in cross-origin requests. In this case, the 'Secure' Cookie-Attribute"
                    + " is always set, regardless of whether the request was performed using http or https."
                    + "Use this setting when using SAML2 in combination with cross-domain POST Bindings.</li>"
                    + "<li>No SameSite Attribute: No attribute is set. Browsers apply their default behaviour, usually"
                    + " 'Lax'.</li>"
                    + "</ul>";

    /**
     * Human-readable label, exposed through the Lombok getter getDisplayValue.
     */
    private final String displayValue;

    /**
     * Declared as the SameSitePolicy interface, although every constant here supplies a
     * KnownSameSitePolicy value.
     */
    private final SameSitePolicy policy;
}
