/*
 * Configures a repository that loads credentials as tokens through a CredentialPersister.
 * getRepository builds a new CredentialBasedGenericTokenRepository on each call, carrying the
 * flags, the persister and the calling administrator. The attribute mapping configuration, which
 * defaults to CredentialBasedAttributeMapping, supplies both the enabled property name and the
 * full attribute mapping. The next-credential flag also sets the per-user token limit.
 */
package com.taldezo.iam.admin.application.configuration.generic;

import com.taldezo.iam.admin.api.application.configuration.token.generic.GenericTokenRepositoryConfig;
import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenAttributeMapping;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenRepository;
import com.taldezo.iam.admin.application.service.token.generic.CredentialBasedGenericTokenConverter;
import com.taldezo.iam.admin.application.service.token.generic.CredentialBasedGenericTokenRepository;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Credential-based Generic Token Repository",
        description = """
                <p>Repository that loads credentials as tokens from persistence.</p>\
                If configured, the credential model supports a 'current' and 'next' credential. \
                The db columns can be specified in the configured 'Credential Persister'.""")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CredentialBasedGenericTokenRepositoryConfig implements GenericTokenRepositoryConfig {

    @PluginProperty(description = "Credential Persister to load credentials from persistence.", optional = false)
    private CredentialPersister credentialPersister;

    /**
     * Defaults to false, which limits each user to a single current credential.
     */
    @BooleanProperty(
            description = "Controls whether a 'next' credential is supported.",
            defaultValue = "false",
            optional = true)
    private boolean supportCurrentAndNextCredential;

    /**
     * Defaults to true and is passed to the repository as is; it only matters when next
     * credentials are supported.
     */
    @BooleanProperty(
            description = "Controls whether a 'next' credential is automatically used as new 'current' on deletion"
                    + " of an old 'current'. Has no effect if 'next' credential is not supported.",
            defaultValue = "true",
            optional = true)
    private boolean useNextAsCurrentOnDeletion;

    /**
     * When no mapping is configured, the default plugin class CredentialBasedAttributeMapping is
     * used.
     */
    @PluginProperty(
            description = "Defines the set of supported attributes and optional name mappings.",
            optional = true,
            displayName = "Token Attribute Mapping",
            defaultValue = CredentialBasedAttributeMapping.class)
    private GenericTokenAttributeMappingConfig attributeMapping;

    @Override
    public GenericTokenRepository getRepository(String tokenType, CurrentAdministrator administrator) {
        // A fresh repository and converter are built on every call, bound to the given
        // administrator.
        return CredentialBasedGenericTokenRepository.builder()
                .supportNextCredential(supportCurrentAndNextCredential)
                .credentialPersister(credentialPersister)
                .useNextAsCurrentOnDeletion(useNextAsCurrentOnDeletion)
                .administrator(administrator)
                .mapper(new CredentialBasedGenericTokenConverter())
                .build();
    }

    @Override
    public int getMaxTokensPerUser() {
        // Current plus next credential gives 2 tokens per user; with only a current credential the
        // limit is 1.
        return supportCurrentAndNextCredential ? 2 : 1;
    }

    @Override
    public Optional<String> getEnabledProperty() {
        // Empty when the mapping configuration has no external name for the enabled attribute.
        return attributeMapping.getMappingForEnabled();
    }

    @Override
    public GenericTokenAttributeMapping getAttributeMapping() {
        // Rebuilds the mapping on each call through getMapping.
        return attributeMapping.getMapping();
    }
}
