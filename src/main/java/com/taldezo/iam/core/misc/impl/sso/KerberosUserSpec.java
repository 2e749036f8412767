/*
 * Describes one Kerberos user to hand to the back end, built from four configured properties:
 * where the username comes from, an optional Windows domain, an optional mapping name and a chain
 * of username transformers. checkConfig runs at configuration time and rejects a domain containing
 * a backslash or a mapping name with characters outside a fixed set. At run time
 * getCapiCommandPart resolves the raw username, rejects a blank one and runs it through the
 * transformers. It then prefixes the result with the domain and a backslash, cookie-URL-encodes
 * it, and appends "@" plus the mapping name when one is set.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(
        description = "Defines the user to be propagated to the back-end server with the Airlock Gateway (WAF) Back-side Kerberos" +
                " SSO. Windows domain and mapping are optional if only one Kerberos User Spec is configured. If multuple" +
                " Kerberos User Specs are configured, the mapping must be specified.",
        displayName = "Kerberos User Definition"
)
@Groups(
        openGroups = {"Basic Settings"},
        groupSequence = {"Basic Settings", KerberosUserSpec.USERNAME_TRANSFORMATION_SETTINGS}
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class KerberosUserSpec {

    // Shared by the @Groups sequence on the class and the group of the usernameTransformation
    // property, so both sides always name the same group.
    static final String USERNAME_TRANSFORMATION_SETTINGS = "Username Transformation";
    // The whole allowed alphabet for mapping names, checked with StringUtils.containsOnly, so
    // every other character fails, including an inner space: "owa-1" passes, "owa 1" does not.
    private static final String VALID_MAPPING_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.:-_";

    @StringProperty(
            description = "<p>Defines the username to be propagated as Kerberos user.</p>" +
                    "<p>By default the username from the login form is used (\"@username\"). Keep in mind that username" +
                    " transformation configured in the target application may have taken place.</p>" +
                    "<p>Use the prefix \"STATIC:\" to indicate that what follows is the statically configured " +
                    "username to be used for all users.</p>" +
                    "Any other value from the context data container may be referred to using its key (for example: " +
                    "\"userPrincipalName\" or \"sAMAccountname\"). Make sure that the referenced context data " +
                    "attribute is read by the used user store or user persister plugin.</p>",
            defaultValue = "@username",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String usernameAttribute;

    @StringProperty(
            description = "Specifies the Windows Domain the user belongs to." +
                    " If no Windows Domain is defined, the Airlock Gateway (WAF) tries to use this user for all " +
                    "configured Windows Domains.<br/>" +
                    "The domain name must not contain the backslash (\"\\\") character.",
            optional = true,
            exampleValues = "airlock.intra"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String windowsDomain;

    // Key under which the validator reads the configured domain and names the property in a
    // violation; its value matches the field name windowsDomain.
    @VisibleForTesting
    static final String FIELD_USER_DOMAIN = "windowsDomain";

    @StringProperty(
            description = "If specified, the Kerberos user is only used for the corresponding mapping." +
                    " The mapping must be specified if multiple Kerberos User Specs are configured.<br/>" +
                    "Valid characters are letters, digits and the special characters '.', ':', '-' and '_'.",
            optional = true,
            exampleValues = {"cms", "owa"}
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String mappingName;

    // Key under which the validator reads the configured mapping name and names the property in a
    // violation; its value matches the field name mappingName.
    @VisibleForTesting
    static final String FIELD_USER_MAPPING_NAME = "mappingName";

    @PluginListProperty(
            optional = true,
            description = "List of transformation plugins which allow various mutations of the " +
                    "username before it is used as Kerberos user. " +
                    "The transformations are applied in order. Note that some username transformer stop the " +
                    "transformation chain after successful application." +
                    "<p><b>Note:</b> The target application configuration allows to perform user transformation, too." +
                    "<p>"
    )
    @GroupProperty(groupIdentifier = USERNAME_TRANSFORMATION_SETTINGS)
    private List<UsernameTransformer> usernameTransformation;

    // Runs the domain check before the mapping check, so when both values are bad only the domain
    // violation is thrown.
    @ConfigurationValidator
    @SuppressWarnings({"DesignForExtension"})
    public static void checkConfig(PluginConfiguration config,
                                   ConfigurationEnvironment env,
                                   ConfigurationContext context,
                                   Environment validationEnvironment)
            throws ConfigurationException {
        KerberosUserSpec.checkCharactersInDomain(config, env, context);
        KerberosUserSpec.checkCharactersInMapping(config, env, context);
    }

    private static void checkCharactersInMapping(PluginConfiguration config, ConfigurationEnvironment env,
                                                 ConfigurationContext context)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        // trimToEmpty turns an unset (null) mapping into "", which containsOnly accepts. It also
        // strips surrounding whitespace, so " cms " is checked as "cms".
        final String mapping = StringUtils
                .trimToEmpty(StringPropertyValueReader.effectiveStringConfigValue(config, FIELD_USER_MAPPING_NAME, env,
                        context));
        if (!StringUtils.containsOnly(mapping, VALID_MAPPING_CHARS)) {
            throw new PropertyConstraintViolationException(FIELD_USER_MAPPING_NAME, config, env, context,
                    "Invalid character(s) in mapping name. Valid characters are: a-z, A-Z, 0-9, \".\", \":\", \"-\", \"_\".");
        }
    }

    private static void checkCharactersInDomain(PluginConfiguration config, ConfigurationEnvironment env,
                                                ConfigurationContext context)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        String domain = StringPropertyValueReader
                .effectiveStringConfigValue(config, FIELD_USER_DOMAIN, env, context);
        // StringUtils.contains returns false for a null domain, so an unset domain passes; unlike
        // the mapping, the domain is not trimmed.
        if (StringUtils.contains(domain, '\\')) {
            throw new PropertyConstraintViolationException(FIELD_USER_DOMAIN, config, env, context,
                    "The backslash character (\"\\\") is not allowed in user domains.");
        }
    }

    // Builds the per-user fragment in the order username, transformation, domain prefix, encoding,
    // mapping suffix. Example: domain "corp.intra", username "jdoe" and mapping "owa" give the
    // encoded form of "corp.intra\jdoe" followed by "@owa". The mapping is appended after
    // encoding, so it is not encoded itself, and the validator limits it to the characters in
    // VALID_MAPPING_CHARS.
    String getCapiCommandPart(Authentee authentee,
                              Map<String, Object> parameters)
            throws IdentityPropagatorException {

        String namePlusDomain = getNamePlusDomain(getKerberosUsername(authentee, parameters));

        return (StringUtils.isNotEmpty(mappingName))
                ? namePlusDomain + "@" + mappingName
                : namePlusDomain;
    }

    // The backslash is always added, so without a domain the encoded value is built from "\jdoe".
    // The domain goes in front only when it is non-empty.
    private String getNamePlusDomain(String username) {
        String res = "\\" + username;
        if (StringUtils.isNotEmpty(windowsDomain)) {
            res = windowsDomain + res;
        }
        return UrlUtils.urlEncodeCookie(res);
    }

    private String getKerberosUsername(Authentee authentee,
                                       Map<String, Object> parameters)
            throws IdentityPropagatorException {

        // A new manager is built on each call from the configured transformer list, so no
        // transformation state carries over between users.
        UsernameTransformationManager transformationManager = new UsernameTransformationManager(usernameTransformation);
        try {
            return transformationManager.transformUsername(getKerberosUsernameBeforeUsertransformation(authentee,
                    parameters));
        } catch (NotUniqueException | NotFoundException e) {
            throw new IdentityPropagatorException("Cannot transform username for identity propagation: " + e.getMessage(), e);
        }
    }

    private String getKerberosUsernameBeforeUsertransformation(Authentee authentee,
                                                               Map<String, Object> parameters)
            throws IdentityPropagatorException {

        // The lookup of the raw name from usernameAttribute is delegated to
        // IdentityPropagatorUtils, with KerberosIdentityPropagator.class passed as the requesting
        // class.
        String kerberosUser = IdentityPropagatorUtils.getUsernameToPropagate(authentee, parameters,
                usernameAttribute, KerberosIdentityPropagator.class);
        // isBlank rejects null, "" and whitespace-only values before any transformation runs; the
        // message names both the attribute key and the authentee.
        if (StringUtils.isBlank(kerberosUser)) {
            throw new IdentityPropagatorException("Cannot use empty or null value of context data element \""
                    + usernameAttribute + "\" of user \"" + authentee.getName() + "\" for identity propagation.");
        }
        return kerberosUser;
    }
}
