/*
 * Holds the settings for authenticating single requests by their X.509 client certificate. The
 * settings are which part of the certificate yields the username, whether the validity period is
 * checked, and which status checkers are asked about revocation. The property annotations describe
 * each setting to the plugin configuration layer, and the groups annotation fixes the order in
 * which the three setting groups appear, with only the basic group open. The user store, username
 * transformers and role lists are handed to the base class, while the three certificate settings
 * live here and are read through Lombok-generated getters. Instances come either from the public
 * no-argument constructor or from the generated builder.
 */
package com.taldezo.iam.common.application.configuration.certificate;

import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfigForAdminapp;
import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfigForLoginapp;
import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfigForTransactionApproval;
import com.taldezo.iam.common.application.configuration.credential.BaseRequestAuthenticationConfig;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * The group sequence names the resolve-user group through the RESOLVE_USER constant, the same
 * constant used by the userAttribute property. The other two groups are written as literals and
 * must match the identifiers in the fields' GroupProperty annotations exactly.
 */
@Plugin(
        description = """
                <p>Authenticates single requests by their client certificate.</p>
                <p><i>Warning 1:</i> This authentication assumes that some external process
                can guarantee that the certificate belongs to the authenticating entity. This
                is typically done by challenging the entity to sign something with the
                corresponding private key. This is, for example, the case in an SSL handshake involving client certificate verification.</p>
                <p><i>Warning 2:</i> This authentication does <b>not check</b> whether the
                certificate was signed by a trusted entity. This must be done during the SSL handshake.</p>""",
        displayName = "Client Certificate (X.509) Request Authentication")
@Groups(
        groupSequence = {
            "Basic Settings",
            ClientCertificateRequestAuthenticationConfig.RESOLVE_USER,
            "Advanced Settings"
        },
        openGroups = "Basic Settings")
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Getter
public final class ClientCertificateRequestAuthenticationConfig extends BaseRequestAuthenticationConfig
        implements RequestAuthenticationConfigForAdminapp,
                RequestAuthenticationConfigForLoginapp,
                RequestAuthenticationConfigForTransactionApproval {
    /**
     * Group of the settings used to resolve the user.
     */
    static final String RESOLVE_USER = "Resolve User Settings";

    // Mandatory setting and the only field in the resolve-user group. A DN attribute name such as
    // cn selects one part of the subject name, while the three values dn, subjectAlternativeName
    // and certificate select the whole DN, the alternative name or the encoded certificate
    // instead.
    @StringProperty(
            description =
                    """
            <p>Defines how the username is extracted from the certificate.</p>
            <p>Usually the username is part of the DN (distinguished name) of the certified subject.
            This attribute specifies the attribute name of the username in the DN. Example:
            The value "cn" will extract the common name from the DN and use this as username.</p>
            <p>The following values are interpreted separately:
            <ul>
            <li><b>dn</b>: the whole distinguished name is used.</li>
            <li><b>subjectAlternativeName</b>: the alternative subject name is used.</li>
            <li><b>certificate</b>: the base64 encoded certificate.</li>
            </ul></p>
            <p>Username transformation can be used to lookup the user based on a context-data field or to
            modify the extracted username (e.g. to strip the domain from the name).</p>""",
            suggestedValues = {"cn", "sAMAccountName", "dn", "subjectAlternativeName", "certificate"},
            optional = false)
    @GroupProperty(groupIdentifier = RESOLVE_USER)
    private String userAttribute;

    // Optional switch, true by default. When it is on, a certificate used before its start date or
    // after its expiry is rejected. When it is off, the dates are ignored for this step.
    @BooleanProperty(
            description =
                    "If enabled, the validity period of the certificate is checked. If disabled, expired (or not yet valid) certificates are also accepted.",
            optional = true,
            defaultValue = "true")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean checkValidityPeriod;

    // Optional list, and any one revoked answer is enough to reject the certificate. For example,
    // if checker A reports the certificate as good and checker B reports it as revoked, it counts
    // as revoked, so adding a checker can only make the outcome stricter.
    @PluginListProperty(
            description =
                    "A list of certificate status checkers used to check the revocation status of the client certificate. If more than one checker is configured, "
                            + "all of them are consulted and the certificate is considered revoked if at least one of them tells so.",
            displayName = "Certificate Status Checkers",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<CertificateStatusChecker> certStatusCheckers;

    // Lombok builds a builder from this constructor. Each Singular parameter gets a method that
    // adds one element, such as certStatusChecker, staticRole or the explicitly named
    // roleForBlocklist, plus a method that adds a whole collection. Build passes an unmodifiable
    // list that is empty when nothing was added.
    @Builder
    private ClientCertificateRequestAuthenticationConfig(
            UserStoreProvider userStore,
            @Singular List<UsernameTransformer> usernameTransformers,
            @Singular List<String> staticRoles,
            @Singular("roleForBlocklist") List<String> rolesBlocklist,
            String userAttribute,
            boolean checkValidityPeriod,
            @Singular List<CertificateStatusChecker> certStatusCheckers) {
        // The four shared settings go to the base class first, and only the certificate-specific
        // fields are assigned here.
        super(userStore, usernameTransformers, staticRoles, rolesBlocklist);
        this.userAttribute = userAttribute;
        this.checkValidityPeriod = checkValidityPeriod;
        this.certStatusCheckers = certStatusCheckers;
    }
}
