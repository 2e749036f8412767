/*
 * Turns an X.509 client certificate into a CertificateToken that carries a username, failing with
 * an exception when no single username can be found. retrieveCertificateToken runs a fixed
 * pipeline. It first extracts a value from a subject DN attribute or from the first alternative
 * subject name. It then optionally rewrites that value through the configured transformer, and
 * optionally resolves it to a user id through an exact user-iterator search that must yield
 * exactly one hit. Finally it wraps the result in a token bean together with the certificate. The
 * fields are configuration only, and no method here writes them except the test setters.
 */
package com.taldezo.iam.core.misc.impl.authen.certificate;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.impl.persistency.token.TokenBeanImpl;
import com.taldezo.iam.core.misc.impl.token.CertificateToken;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Extract a username from a X509 client certificate. The username can afterwards be used by e.g. an authenticator. In
 * the first step, the matcher extracts the username directly from the certificate. In a second optional step, the
 * username is used to look up a user in a user iterator.
 */
@Plugin(
        description = "The plugin extracts a username from a X509 client certificate. The extracted username can "
                + "afterwards be used by e.g. an authenticator. <p>In a first step, a user identifier is extracted "
                + "from the certificate data (e.g. from the subject DN). The result can either be used directly as "
                + "username, or additionally, a <i>User Iterator</i> is configured to match the extracted identifier "
                + "against some user attribute. If a matching user is found, its username is returned.</p>"
                + "Example:<br>"
                + "A certificate contains the following DN: <code>cn=test,ou=local,o=company,c=ch</code>.<br>"
                + "The matcher can be configured (without <i>User Iterator</i>) to match the CN as user attribute, "
                + "therefore, the extracted username is \"test\".")
@Groups(
        groupSequence = {
                CredentialDataCertificateMatcher.EXTRACTION_SETTINGS,
                CredentialDataCertificateMatcher.LOOKUP_SETTINGS
        },
        openGroups = {
                CredentialDataCertificateMatcher.EXTRACTION_SETTINGS,
                CredentialDataCertificateMatcher.LOOKUP_SETTINGS
        })
@Builder
@NoArgsConstructor
@AllArgsConstructor
@SuppressFBWarnings(value = "UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
public class CredentialDataCertificateMatcher implements CertificateMatcher {

    // Sentinel value of userAttribute that selects the alternative subject name instead of a DN
    // attribute; the comparison uses equals, so it is case-sensitive and any other spelling is
    // treated as a DN attribute name.
    private static final String ATTR_ALT_SUBJECT_NAME = "altSubjectName";

    // Shared by the class-level @Groups ordering and by each field's @GroupProperty, so a
    // property's group is changed by changing which constant it references.
    static final String EXTRACTION_SETTINGS = "Username Extraction Settings";
    static final String LOOKUP_SETTINGS = "User Lookup Settings";

    // Either the sentinel above or a DN attribute name handed to CertUtils.getAttributeValueFromDn
    // together with the certificate's subject DN string.
    @StringProperty(
            description = "Defines how the user's username (or other piece of data used to look up the username) "
                    + "is to be extracted from the certificate. Example: The value \"cn\" will extract the "
                    + "common name from the DN and use it as username.</p>"
                    + "<p>The following value is treated specially: "
                    + "<ul>"
                    + "   <li>\"" + ATTR_ALT_SUBJECT_NAME + "\": Use the certificate's alternative subject name as "
                    + "username.</li>"
                    + " </ul> ",
            optional = false,
            suggestedValues = {"cn", "altSubjectName"})
    @GroupProperty(groupIdentifier = EXTRACTION_SETTINGS)
    private String userAttribute;

    // When null, the transformation step is skipped and the extracted value goes straight on to
    // the lookup or into the token.
    @PluginProperty(
            description = "Transforms the extracted username from the certificate before it is used in the lookup.",
            optional = true)
    @GroupProperty(groupIdentifier = EXTRACTION_SETTINGS)
    private UsernameTransformer usernameTransformer;

    // When null, no lookup happens and the extracted, possibly transformed value becomes the
    // token's username directly.
    @PluginProperty(
            description = "Searches the user in the underlying persistency layer by using the extracted user "
                    + "attribute and returns its username. If no iterator is configured, the extracted "
                    + "(and eventually transformed) user attribute is used as username.",
            optional = true)
    @GroupProperty(groupIdentifier = LOOKUP_SETTINGS)
    private UserIterator userIterator;

    // Columns searched by the user iterator; null is passed on as an empty column array.
    @StringListProperty(
            description = "Defines the values the extracted user attribute is matched against in the lookup. "
                    + "The value must match any of the context columns.",
            exampleElements = {"givenname", "email"},
            optional = true)
    @GroupProperty(groupIdentifier = LOOKUP_SETTINGS)
    private List<String> contextDataColumns;

    // Never returns null: every failure surfaces as an exception. The transformer runs before the
    // lookup, so the iterator searches for the transformed value, not the raw one from the
    // certificate.
    @Override
    public CertificateToken retrieveCertificateToken(X509Certificate certificate)
            throws PersisterException, NotUniqueException {
        // Fails fast with a NullPointerException before any extraction is attempted.
        Objects.requireNonNull(certificate);
        String userNameFromCert = extractUsernameFromCertificate(certificate);
        // StringUtils.isEmpty covers both a null result, such as a missing DN attribute, and an
        // empty string.
        if (StringUtils.isEmpty(userNameFromCert)) {
            throw new NotFoundException("Nothing in certificate matches attribute: " + userAttribute);
        }

        if (usernameTransformer != null) {
            userNameFromCert = transformUsername(userNameFromCert);
        }

        if (userIterator != null) {
            userNameFromCert = lookupAndGetUserId(userNameFromCert);
        }

        return buildToken(certificate, userNameFromCert);
    }

    // Chooses the extraction source solely by userAttribute; no fallback from one source to the
    // other happens.
    private String extractUsernameFromCertificate(X509Certificate certificate) throws PersisterException {
        String userNameFromCert;

        if (ATTR_ALT_SUBJECT_NAME.equals(userAttribute)) {
            userNameFromCert = extractAlternateSubjectName(certificate);
        } else {
            // The DN string comes from the provider's Principal.getName(), so its exact format is
            // whatever that implementation produces.
            String dn = certificate.getSubjectDN().getName();
            userNameFromCert = CertUtils.getAttributeValueFromDn(dn, userAttribute);
        }

        return userNameFromCert;
    }

    // Wraps the checked parsing and IO errors in PersisterException so callers only handle the
    // exception types retrieveCertificateToken declares.
    private String extractAlternateSubjectName(X509Certificate certificate) throws PersisterException {
        try {
            return CertUtils.getFirstAlternativeSubjectName(certificate);
        } catch (CertificateParsingException | IOException e) {
            throw new PersisterException(
                    "Could not extract alternative subject as username from certificate.", e);
        }
    }

    // Builds a fresh manager per call around the single configured transformer; its
    // NotUniqueException or NotFoundException propagates unchanged out of
    // retrieveCertificateToken.
    private String transformUsername(String userNameFromCert) throws NotUniqueException, NotFoundException {
        UsernameTransformationManager utm =
                new UsernameTransformationManager(Lists.newArrayList(usernameTransformer));
        return utm.transformProvidedUsername(userNameFromCert);
    }

    private String lookupAndGetUserId(String userNameFromCert) throws PersisterException {
        // A null column list becomes an empty array rather than being passed as null.
        String[] columns = contextDataColumns == null
                ? new String[0] : contextDataColumns.toArray(new String[0]);

        List<String> matchingUserIds =
                userIterator.getMatchingUserIds(columns, userNameFromCert, SearchStrategy.EXACT, false);
        // Exactly one hit is required: an empty list gives NotFoundException, and a list such as
        // ["u1", "u2"] gives NotUniqueException instead of picking one.
        if (matchingUserIds.isEmpty()) {
            throw new NotFoundException("No matching user found.");
        } else if (matchingUserIds.size() > 1) {
            throw new NotUniqueException("More than one user found.");
        }
        return matchingUserIds.getFirst();
    }

    // The certificate is attached to the token so callers receive it alongside the resolved
    // username.
    private CertificateToken buildToken(X509Certificate certificate, String userNameFromCert) {
        TokenBeanImpl tokenBean = new TokenBeanImpl();
        tokenBean.assign(userNameFromCert, null);

        CertificateToken certificateToken = new CertificateToken(tokenBean);
        certificateToken.setCertificate(certificate);

        return certificateToken;
    }

    // Reports false because this matcher keeps no stored token whose usage could be updated.
    @Override
    public boolean updateTokenStatistics(CertificateToken token) {
        return false;
    }

    // Package-private setters let tests configure the fields without the builder or the plugin
    // framework.
    @VisibleForTesting
    void setUserAttribute(String userAttr) {
        userAttribute = userAttr;
    }

    @VisibleForTesting
    void setUsernameTransformer(UsernameTransformer transformer) {
        usernameTransformer = transformer;
    }

    @VisibleForTesting
    void setUserIterator(UserIterator iterator) {
        userIterator = iterator;
    }

    @VisibleForTesting
    void setContextDataColumns(List<String> contextData) {
        contextDataColumns = contextData;
    }
}
