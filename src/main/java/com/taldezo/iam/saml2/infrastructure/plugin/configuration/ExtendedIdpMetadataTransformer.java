/*
 * Rewrites IdP extended metadata XML so that three mapper attributes take their values from the
 * federation config. The input string is encoded as UTF-8 and parsed into a DOM. Each attribute is
 * set through MetadataUtils, and the document is then serialized back into a UTF-8 string.
 */
package com.taldezo.iam.saml2.infrastructure.plugin.configuration;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.saml2.application.configuration.SamlFederationConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.w3c.dom.Document;

public class ExtendedIdpMetadataTransformer implements Function<String, String> {

    private final SamlFederationConfig samlFederationConfig;

    public ExtendedIdpMetadataTransformer(SamlFederationConfig samlFederationConfig) {
        this.samlFederationConfig = samlFederationConfig;
    }

    @Override
    public String apply(String xml) {
        try (InputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
            Document doc = MetadataUtils.loadDocument(is);

            // The mapper values are read from SamlFederationConfig on every apply call, not once
            // in the constructor.
            MetadataUtils.setExtendedAttributeValue(
                    doc,
                    "idpAuthncontextMapper",
                    this.samlFederationConfig.getIdpAuthnContextMapper());

            MetadataUtils.setExtendedAttributeValue(
                    doc,
                    "idpAccountMapper",
                    this.samlFederationConfig.getIdpAccountMapper());

            MetadataUtils.setExtendedAttributeValue(doc,
                    "idpAttributeMapper",
                    this.samlFederationConfig.getIdpAttributeMapper());

            // The bytes are decoded as UTF-8, the same charset used to encode the input before
            // parsing.
            return new String(MetadataUtils.getDocumentBytes(doc), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The IOException is wrapped in the unchecked FailureException so that apply still
            // matches the Function signature, which declares no checked exceptions.
            throw new FailureException("Error closing ByteArrayInputStream: " + e.getMessage());
        }
    }
}
