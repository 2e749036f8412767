/*
 * Rewrites SP extended metadata XML in the same way as the IdP transformer: it encodes the input
 * as UTF-8, parses it, sets attributes, and serializes it back to a UTF-8 string. Four attributes
 * are set. The adapter and the authn-context mapper come from the federation config. The account
 * and attribute mappers are always set to the class names of the library's default SP mappers.
 */
package com.taldezo.iam.saml2.infrastructure.plugin.configuration;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.saml2.application.configuration.SamlFederationConfig;
import com.sun.identity.saml2.plugins.DefaultLibrarySPAccountMapper;
import com.sun.identity.saml2.plugins.DefaultSPAttributeMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.w3c.dom.Document;

@SuppressWarnings("deprecation")
public class ExtendedSpMetadataTransformer implements Function<String, String> {

    private final SamlFederationConfig samlFederationConfig;

    public ExtendedSpMetadataTransformer(SamlFederationConfig samlFederationConfig) {
        this.samlFederationConfig = samlFederationConfig;
    }

    @Override
    public String apply(String xml) {
        try (InputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
            Document doc = MetadataUtils.loadDocument(is);

            // The configured values are read from SamlFederationConfig on every apply call, so
            // each transformation uses the config's current getter results.
            MetadataUtils.setExtendedAttributeValue(
                    doc,
                    "spAdapter",
                    this.samlFederationConfig.getSpAdapter());

            // These two attributes ignore the federation config: whatever class names the metadata
            // held before, they are replaced by the fully qualified names of the default mapper
            // classes.
            MetadataUtils.setExtendedAttributeValue(
                    doc,
                    "spAccountMapper",
                    DefaultLibrarySPAccountMapper.class.getName());

            MetadataUtils.setExtendedAttributeValue(
                    doc,
                    "spAttributeMapper",
                    DefaultSPAttributeMapper.class.getName());

            MetadataUtils.setExtendedAttributeValue(
                    doc,
                    "spAuthncontextMapper",
                    this.samlFederationConfig.getSpAuthnContextMapper());

            return new String(MetadataUtils.getDocumentBytes(doc), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The IOException is wrapped in the unchecked FailureException because Function.apply
            // declares no checked exceptions.
            throw new FailureException("Error closing ByteArrayInputStream: " + e.getMessage());
        }
    }

}
