/*
 * Shared settings of identity propagators that issue a signed SAML 2.0 assertion for the
 * authenticated user, and the code that builds it. createSamlAssertion resolves the user name once
 * and uses it in several places: the issuer, the subject with its name ID and optional
 * confirmation, the validity conditions with an optional audience restriction, an optional
 * authentication statement and the attribute statement. It then hands the finished assertion to
 * sign. sign reloads the keystore on every call, signs the serialized XML and parses the signed
 * document back into a new Assertion. Subclasses supply all settings through the protected
 * constructor.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.impl.sso.AssertionAttributeSpec;
import com.taldezo.iam.core.misc.impl.sso.IdentityPropagatorUtils;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.saml2.infrastructure.plugin.SamlSignatureProvider;
import com.sun.identity.saml2.assertion.Assertion;
import com.sun.identity.saml2.assertion.AssertionFactory;
import com.sun.identity.saml2.assertion.Attribute;
import com.sun.identity.saml2.assertion.AttributeStatement;
import com.sun.identity.saml2.assertion.AudienceRestriction;
import com.sun.identity.saml2.assertion.AuthnContext;
import com.sun.identity.saml2.assertion.AuthnStatement;
import com.sun.identity.saml2.assertion.Conditions;
import com.sun.identity.saml2.assertion.Issuer;
import com.sun.identity.saml2.assertion.NameID;
import com.sun.identity.saml2.assertion.Subject;
import com.sun.identity.saml2.assertion.SubjectConfirmation;
import com.sun.identity.saml2.common.SAML2Constants;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2SDKUtils;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * Common settings of the identity propagators that send a signed SAML 2.0 assertion for the
 * authenticated user, and the creation of that assertion.
 */
@NoArgsConstructor
public abstract class SamlAssertionBase {

    /**
     * Placeholder in the subject template that is replaced by the name of the user.
     */
    private static final String USERNAME_PLACEHOLDER = "${username}";
    /**
     * The fixed class reference of the authentication statement; no configured value replaces it.
     */
    private static final String AUTHN_CONTEXT_CLASS_UNSPECIFIED = "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified";

    /**
     * Required; copied verbatim into the Issuer element of every assertion.
     */
    @StringProperty(
            description = "The issuer of the assertion.",
            exampleValues = {"iam.company.com"},
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String issuer;

    @StringProperty(
            description = "Template for the name ID of the assertion's subject. The placeholder <code>${username}</code> "
                    + "is replaced by the name of the user.",
            exampleValues = {"${username}", "${username}@company.com"},
            optional = true,
            defaultValue = USERNAME_PLACEHOLDER)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String subjectTemplate;

    /**
     * Used only when enableSubjectConfirmation is true; otherwise the subject carries no
     * confirmation at all.
     */
    @StringProperty(
            description = "The method of the subject confirmation.",
            optional = true,
            defaultValue = "urn:oasis:names:tc:SAML:2.0:cm:sender-vouches")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String subjectConfirmationMethod;

    /**
     * Set on the name ID as is, including null when nothing configured it.
     */
    @StringProperty(
            description = "The format of the subject's name ID.",
            optional = true,
            defaultValue = SAML2Constants.UNSPECIFIED)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String nameIdFormat;

    /**
     * Only the first returned value is used; an empty result leaves the name ID without an SP
     * provided ID.
     */
    @PluginProperty(
            displayName = "SP Provided ID",
            description = "Attribute whose (first) value is set as SP provided ID of the subject's name ID.",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private AssertionAttributeSpec spProvidedId;

    /**
     * Each spec becomes one Attribute named after the spec; a null list produces no attribute
     * statement.
     */
    @PluginListProperty(
            description = "Attributes to put into the assertion.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<AssertionAttributeSpec> attributes;

    /**
     * Added to the issue instant to give NotOnOrAfter; with the default 60000, an assertion issued
     * at instant t expires at t plus 60000 ms.
     */
    @IntegerProperty(
            displayName = "Assertion Validity [ms]",
            description = "Validity of the assertion in milliseconds from its creation on (NotOnOrAfter).",
            optional = true,
            defaultValue = 60000,
            minValue = 0)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int assertionValidityMillis;

    /**
     * Subtracted from the issue instant to give NotBefore; with 5000 and issue instant t,
     * NotBefore is t minus 5000 ms, while the default 0 makes NotBefore equal the issue instant.
     */
    @IntegerProperty(
            displayName = "Assertion Not Before Skew [ms]",
            description = "Time in milliseconds by which the start of the validity (NotBefore) precedes the assertion's "
                    + "creation, to allow for clock skew.",
            optional = true,
            defaultValue = 0,
            minValue = 0)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int assertionNotBeforeSkewMillis;

    /**
     * Passed unchanged, even when null, to SamlSignatureProvider.sign along with the digest
     * method.
     */
    @StringProperty(
            displayName = "XML Signature Algorithm",
            description = "The algorithm used to sign the assertion. If not set, it is derived from the signing key.",
            optional = true,
            exampleValues = {"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"})
    @GroupProperty(groupIdentifier = "Security Settings")
    private String xmlSignatureAlgorithm;

    @StringProperty(
            displayName = "XML Signature Digest Method",
            description = "The digest method used to sign the assertion.",
            optional = true,
            defaultValue = "http://www.w3.org/2001/04/xmlenc#sha256")
    @GroupProperty(groupIdentifier = "Security Settings")
    private String xmlSignatureDigestMethod;

    /**
     * Opened on each signing through KeyStore.getInstance(File, char[]), which detects the
     * keystore type from the file contents.
     */
    @FileProperty(
            description = "The keystore file containing the key to sign the assertion.",
            optional = false,
            assureExistence = true,
            assureReadable = true,
            isFile = true)
    @GroupProperty(groupIdentifier = "Security Settings")
    private File keystoreFile;

    /**
     * Must be non-null when signing, because sign calls toCharArray on it; the same holds for
     * signingKeyPassword.
     */
    @StringProperty(
            description = "The password of the keystore.",
            optional = false,
            isSensitive = true)
    @GroupProperty(groupIdentifier = "Security Settings")
    private String keystorePassword;

    /**
     * The same alias selects both the private key and the certificate that are handed to the
     * signature provider.
     */
    @StringProperty(
            description = "The alias of the signing key in the keystore.",
            optional = false)
    @GroupProperty(groupIdentifier = "Security Settings")
    private String signingKeyAlias;

    @StringProperty(
            description = "The password of the signing key.",
            optional = false,
            isSensitive = true)
    @GroupProperty(groupIdentifier = "Security Settings")
    private String signingKeyPassword;

    /**
     * Null or empty omits the AudienceRestriction; otherwise all entries go into a single
     * restriction.
     */
    @StringListProperty(
            description = "The audiences the assertion is restricted to. If empty, no audience restriction is set.",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<String> audienceRestrictions;

    @BooleanProperty(
            description = "If set, the subject contains a subject confirmation with the configured method.",
            optional = true,
            defaultValue = "true")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean enableSubjectConfirmation;

    /**
     * When set, the statement uses the issue instant as AuthnInstant and the fixed unspecified
     * class reference.
     */
    @BooleanProperty(
            description = "If set, the assertion contains an authentication statement.",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean enableAuthnStatement;

    /**
     * Stores every value exactly as given, lists by reference, with no default or check applied
     * here; the no-args constructor leaves the fields at null, 0 or false instead.
     */
    protected SamlAssertionBase(String issuer, String subjectTemplate, String subjectConfirmationMethod,
            String nameIdFormat, AssertionAttributeSpec spProvidedId, List<AssertionAttributeSpec> attributes,
            int assertionValidityMillis, int assertionNotBeforeSkewMillis, String xmlSignatureAlgorithm,
            String xmlSignatureDigestMethod, File keystoreFile, String keystorePassword, String signingKeyAlias,
            String signingKeyPassword, List<String> audienceRestrictions, boolean enableSubjectConfirmation,
            boolean enableAuthnStatement) {
        this.issuer = issuer;
        this.subjectTemplate = subjectTemplate;
        this.subjectConfirmationMethod = subjectConfirmationMethod;
        this.nameIdFormat = nameIdFormat;
        this.spProvidedId = spProvidedId;
        this.attributes = attributes;
        this.assertionValidityMillis = assertionValidityMillis;
        this.assertionNotBeforeSkewMillis = assertionNotBeforeSkewMillis;
        this.xmlSignatureAlgorithm = xmlSignatureAlgorithm;
        this.xmlSignatureDigestMethod = xmlSignatureDigestMethod;
        this.keystoreFile = keystoreFile;
        this.keystorePassword = keystorePassword;
        this.signingKeyAlias = signingKeyAlias;
        this.signingKeyPassword = signingKeyPassword;
        this.audienceRestrictions = audienceRestrictions;
        this.enableSubjectConfirmation = enableSubjectConfirmation;
        this.enableAuthnStatement = enableAuthnStatement;
    }

    /**
     * Creates the signed assertion for the given user.
     */
    protected Assertion createSamlAssertion(Authentee authentee, List<KeyMultiValue> additionalInformationToPropagate,
            Map<String, Object> parameter) throws SAML2Exception {
        final AssertionFactory factory = AssertionFactory.getInstance();
        // The resolved user name feeds both the name ID and every attribute spec, so it is looked
        // up only once per assertion.
        final String username = IdentityPropagatorUtils.getUsernameFromMap(authentee, parameter);
        // One instant serves as IssueInstant, as the base of NotBefore and NotOnOrAfter, and as
        // AuthnInstant, so all of the times are consistent.
        final Date now = new Date();

        final Assertion assertion = factory.createAssertion();
        // A new ID is generated for each assertion; sign later passes this ID to the signature
        // provider as the reference.
        assertion.setID(SAML2SDKUtils.generateID());
        assertion.setVersion(SAML2Constants.VERSION_2_0);
        assertion.setIssueInstant(now);

        final Issuer assertionIssuer = factory.createIssuer();
        assertionIssuer.setValue(issuer);
        assertion.setIssuer(assertionIssuer);

        final NameID nameId = factory.createNameID();
        // Objects.toString falls back to the bare placeholder when the template is null, so the
        // name ID is then just the user name; StringUtils.replace substitutes every occurrence.
        nameId.setValue(StringUtils.replace(
                Objects.toString(subjectTemplate, USERNAME_PLACEHOLDER), USERNAME_PLACEHOLDER, username));
        nameId.setFormat(nameIdFormat);
        if (spProvidedId != null) {
            final String[] values = spProvidedId.getAttributeValue(authentee, username, additionalInformationToPropagate, parameter);
            if (values.length > 0) {
                nameId.setSPProvidedID(values[0]);
            }
        }
        final Subject subject = factory.createSubject();
        subject.setNameID(nameId);
        if (enableSubjectConfirmation) {
            final SubjectConfirmation subjectConfirmation = factory.createSubjectConfirmation();
            subjectConfirmation.setMethod(subjectConfirmationMethod);
            // A single confirmation that carries only its method, with no confirmation data.
            subject.setSubjectConfirmation(List.of(subjectConfirmation));
        }
        assertion.setSubject(subject);

        final Conditions conditions = factory.createConditions();
        conditions.setNotBefore(new Date(now.getTime() - assertionNotBeforeSkewMillis));
        conditions.setNotOnOrAfter(new Date(now.getTime() + assertionValidityMillis));
        if (audienceRestrictions != null && !audienceRestrictions.isEmpty()) {
            final AudienceRestriction audienceRestriction = factory.createAudienceRestriction();
            audienceRestriction.setAudience(audienceRestrictions);
            conditions.setAudienceRestrictions(List.of(audienceRestriction));
        }
        assertion.setConditions(conditions);

        if (enableAuthnStatement) {
            final AuthnContext authnContext = factory.createAuthnContext();
            authnContext.setAuthnContextClassRef(AUTHN_CONTEXT_CLASS_UNSPECIFIED);
            final AuthnStatement authnStatement = factory.createAuthnStatement();
            authnStatement.setAuthnInstant(now);
            authnStatement.setAuthnContext(authnContext);
            assertion.setAuthnStatements(List.of(authnStatement));
        }

        // Attributes are collected first so that the statement is added only when at least one
        // spec exists.
        final List<Attribute> assertionAttributes = new ArrayList<>();
        if (attributes != null) {
            for (AssertionAttributeSpec spec : attributes) {
                final List<String> values = new ArrayList<>();
                // Null values from a spec are dropped; a spec that yields only nulls still
                // produces an attribute with an empty value list.
                for (String value : spec.getAttributeValue(authentee, username, additionalInformationToPropagate, parameter)) {
                    if (value != null) {
                        values.add(value);
                    }
                }
                final Attribute attribute = factory.createAttribute();
                attribute.setName(spec.getName());
                attribute.setAttributeValueString(values);
                assertionAttributes.add(attribute);
            }
        }
        // Without attributes, the assertion gets no AttributeStatement rather than an empty one.
        if (!assertionAttributes.isEmpty()) {
            final AttributeStatement attributeStatement = factory.createAttributeStatement();
            attributeStatement.setAttribute(assertionAttributes);
            assertion.setAttributeStatements(List.of(attributeStatement));
        }

        // Everything must be set before this call, because sign returns a new object parsed from
        // the signed XML, not the assertion built above.
        return sign(assertion);
    }

    /**
     * Any exception while loading the keystore or reading the entry is wrapped in SAML2Exception;
     * this includes a ClassCastException when the alias holds a key of another kind.
     */
    private Assertion sign(Assertion assertion) throws SAML2Exception {
        final PrivateKey signingKey;
        final X509Certificate certificate;
        try {
            final KeyStore keyStore = KeyStore.getInstance(keystoreFile, keystorePassword.toCharArray());
            signingKey = (PrivateKey) keyStore.getKey(signingKeyAlias, signingKeyPassword.toCharArray());
            certificate = (X509Certificate) keyStore.getCertificate(signingKeyAlias);
        } catch (Exception e) {
            throw new SAML2Exception(e);
        }
        // The serialized assertion is signed with its own ID as the reference, using the
        // configured algorithm and digest method.
        final Element signature = new SamlSignatureProvider().sign(assertion.toXMLString(true, true), assertion.getID(),
                signingKey, certificate, xmlSignatureAlgorithm, xmlSignatureDigestMethod);
        // The owner document's root element is parsed back, so the returned Assertion carries the
        // signature and is a different object from the input.
        return AssertionFactory.getInstance().createAssertion(signature.getOwnerDocument().getDocumentElement());
    }
}
