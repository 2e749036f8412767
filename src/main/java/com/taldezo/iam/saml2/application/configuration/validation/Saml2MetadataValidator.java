/*
 * Validates that metadata file properties point to XML whose root element is EntityDescriptor for
 * standard metadata or EntityConfig for extended metadata. The two public checks return this, so
 * calls chain. Each check resolves the effective path of the property, parses the file with
 * MetadataUtils and compares the local name of the root element. Read and parse failures and a
 * wrong root element all raise PropertyConfigurationException tied to the property name.
 */
package com.taldezo.iam.saml2.application.configuration.validation;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader;
import com.taldezo.iam.saml2.infrastructure.plugin.configuration.MetadataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * Checks that the configured metadata files hold SAML 2.0 standard metadata (an EntityDescriptor)
 * and extended metadata (an EntityConfig).
 */
public final class Saml2MetadataValidator {

    private final PluginConfiguration config;
    private final ConfigurationEnvironment env;
    private final ConfigurationContext context;

    public Saml2MetadataValidator(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
        this.config = config;
        this.env = env;
        this.context = context;
    }

    public Saml2MetadataValidator validateStandardMetadataFile(String property) throws ConfigurationException {
        validateRootElement(property, "EntityDescriptor");
        return this;
    }

    public Saml2MetadataValidator validateExtendedMetadataFile(String property) throws ConfigurationException {
        validateRootElement(property, "EntityConfig");
        return this;
    }

    private void validateRootElement(String property, String localName) throws ConfigurationException {
        // The effective value takes env and context into account, not just the raw property value.
        String path = FilePropertyValueReader.effectiveFilePropertyValue(config, property, env, context);
        // A null effective path skips the check instead of failing it.
        if (path == null) {
            return;
        }
        Element root;
        // Try-with-resources closes the stream once parsing is done, even when parsing fails.
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            root = MetadataUtils.loadDocument(in).getDocumentElement();
        } catch (IOException | FailureException e) {
            // IO and parse failures are reported the same way, with the path and the cause's
            // message, and are bound to the property.
            throw new PropertyConfigurationException(config, env, context,
                    "The file \"" + path + "\" cannot be read as XML: " + e.getMessage(), e, property);
        }
        // The document is parsed without namespaces, so the root's prefix is cut off here.
        if (!localName.equals(StringUtils.substringAfterLast(":" + root.getTagName(), ":"))) {
            // Reached when the local name differs; md:EntityDescriptor reduces to EntityDescriptor
            // and passes, and an unprefixed root also works because a colon is prepended before
            // the text after the last colon is taken.
            throw new PropertyConfigurationException(config, env, context,
                    "The file \"" + path + "\" does not hold a root element " + localName, property);
        }
    }
}
