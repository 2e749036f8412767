/*
 * Gathers the SAML2 entities defined across all loginapp configuration contexts and loads each
 * entity's metadata and extended metadata files into the inherited config map.
 * initializeConfiguration reads each context's IdP flow settings (remote SPs and the local IdP)
 * and SP flow settings (each local SP and its remote IdP). It collects the entities by entity ID
 * through checkAndAddConfig and only then calls loadSAML2Config once per collected entity.
 * loadSAML2Config rejects an entity ID already present in the map, so running the load again needs
 * the base class's refreshConfig, which swaps in an empty map first.
 */
package com.taldezo.iam.saml2.infrastructure.plugin.configuration;

import com.taldezo.iam.core.misc.util.config.PropertiesFileHelper;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.saml2.application.configuration.Saml2FlowIdpConfig;
import com.taldezo.iam.saml2.application.configuration.Saml2IDPEntityConfig;
import com.taldezo.iam.saml2.application.configuration.Saml2SPEntityConfig;
import com.taldezo.iam.saml2.application.configuration.Saml2ServiceProviderAccessConfig;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2FlowSpConfig;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.taldezo.iam.saml2.infrastructure.util.Saml2LoginappConfigProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sun.identity.plugin.configuration.ConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public final class FlowSaml2Configuration extends InitializableConfiguration {
    private static final ELogger LOG = ELoggerFactory.getLogger(FlowSaml2Configuration.class);

    /**
     * The name "SAML2" is stored by the base class and put into the update event sent to listeners
     * on refresh.
     */
    public FlowSaml2Configuration() {
        super("SAML2");
    }

    @Override
    protected void initializeConfiguration() throws ConfigurationException {
        LOG.debug("initSAML2() - initializing SAML2 Configuration...");

        Set<ConfigurationContext> allContexts = Saml2LoginappConfigProvider.getAllLoginappConfigurationContexts();
        // Keyed by entity ID, so an entity referenced from several contexts or flows is loaded
        // only once.
        Map<String, EntityConfig> configs = Maps.newHashMap();
        for (ConfigurationContext context : allContexts) {
            SamlConfig samlConfig = SamlConfig.get(context);
            if (samlConfig == null) {
                continue;
            }

            Optional<Saml2FlowIdpConfig> idpConfig = samlConfig.getSamlFlowIdpSettings();
            // Without IdP flow settings this falls back to an empty list, so no remote SP is
            // collected for the context.
            for (Saml2ServiceProviderAccessConfig sp : idpConfig.map(Saml2FlowIdpConfig::getServiceProviders).orElseGet(Collections::emptyList)) {
                Saml2SPEntityConfig entityConfig = sp.getSpEntityConfig();
                // Remote SPs use the three-argument constructor, so their extended metadata is
                // stored exactly as read from the file.
                checkAndAddConfig(new EntityConfig(entityConfig.getEntityId(), entityConfig.getMetaDataFile().getPath(), entityConfig.getExtendedMetaDataFile().getPath()), configs, "Remote SP");
            }

            if (idpConfig.isPresent()) {
                Saml2IDPEntityConfig entityConfig = idpConfig.get().getIdpEntitySettings();
                // For the local IdP, the extended metadata text passes through a transformer built
                // from the context's federation config before it is stored.
                checkAndAddConfig(new EntityConfig(entityConfig.getEntityId(), entityConfig.getMetaDataFile().getPath(), entityConfig.getExtendedMetaDataFile().getPath(), new ExtendedIdpMetadataTransformer(samlConfig.getSamlFederationConfig())), configs, "Local Airlock IAM IdP");
            }

            List<Saml2FlowSpConfig> spConfigs = samlConfig.getSamlFlowSpSettings();
            for (Saml2FlowSpConfig spConfig : spConfigs) {
                Saml2SPEntityConfig spEntityConfig = spConfig.getSpEntityConfig();
                checkAndAddConfig(new EntityConfig(spEntityConfig.getEntityId(), spEntityConfig.getMetaDataFile().getPath(), spEntityConfig.getExtendedMetaDataFile().getPath(),
                        new ExtendedSpMetadataTransformer(samlConfig.getSamlFederationConfig())), configs, "Local Airlock IAM SP");

                // One remote IdP shared by several SP flows is accepted as long as every flow
                // gives the same metadata paths.
                Saml2IDPEntityConfig remoteIdpConfig = spConfig.getRemoteIdpEntitySettings();
                checkAndAddConfig(new EntityConfig(remoteIdpConfig.getEntityId(),
                        remoteIdpConfig.getMetaDataFile().getPath(),
                        remoteIdpConfig.getExtendedMetaDataFile().getPath()),
                        configs, "Remote IdP");
            }
        }

        // Loading starts only after every context has been checked, so a path conflict throws
        // before any entity from this run reaches the config map.
        for (EntityConfig entity : configs.values()) {
            LOG.debug("initSAML2() - loading SAML2 entity config: " + entity.toString());
            loadSAML2Config(entity);
        }
    }

    /**
     * The first definition of an entity ID wins, and a later one must match it in entity ID and
     * both paths, because the transformer is left out of equality. Example: "idp-a" with
     * m.xml/e.xml seen twice is kept once, but a second "idp-a" with e2.xml throws, using the
     * later entry's label in the message. With equal paths, the first entry's transformer is the
     * one kept.
     */
    private void checkAndAddConfig(EntityConfig entityConfig, Map<String, EntityConfig> configs, String exceptionText) throws ConfigurationException {
        String entityId = entityConfig.getEntityId();
        if (configs.containsKey(entityId)) {
            if (!entityConfig.equals(configs.get(entityId))) {
                throw new ConfigurationException(
                        exceptionText + " SAML entity \"" + entityId + "\" is already configured with different metadata paths!");
            }
        } else {
            configs.put(entityId, entityConfig);
        }
    }

    private void loadSAML2Config(EntityConfig entity) throws ConfigurationException {
        // Null fields fail here with a NullPointerException, while empty or whitespace-only values
        // are caught by the blank check below as a ConfigurationException.
        Objects.requireNonNull(entity, "entity config null");
        Objects.requireNonNull(entity.getEntityId(), "entityId null");
        Objects.requireNonNull(entity.getMetadataPath(), "metaFile null");
        Objects.requireNonNull(entity.getExtendedMetadataPath(), "metaFileExt null");

        String entityID = entity.getEntityId();
        String metaFilePath = entity.getMetadataPath();
        String extMetaFilePath = entity.getExtendedMetadataPath();

        if (StringUtils.isBlank(entityID) || StringUtils.isBlank(metaFilePath) || StringUtils.isBlank(extMetaFilePath)) {
            throw new ConfigurationException("Entity not correctly configured: " + entityID);
        }

        // Collection already removed duplicates, so this only fires when the map still holds
        // entries from an earlier load.
        if (getConfigMap().containsKey(entityID)) {
            throw new ConfigurationException("Entity already defined: " + entityID);
        }

        String metadata;
        String metadataExt;
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Loading metadata file \"" + metaFilePath + "\" " + "for entityID \"" + entityID + "\"");
            }
            metadata = readFile(metaFilePath);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Loading extended metadata file \"" + extMetaFilePath + "\" " + "for entityID \"" + entityID + "\"");
            }
            // The transformer gets the trimmed file text. An IOException from reading, or any
            // RuntimeException from reading or transforming, is logged and rethrown wrapped in a
            // ConfigurationException.
            metadataExt = entity.getExtendedMetadataTransformer().apply(readFile(extMetaFilePath));
        } catch (IOException | RuntimeException e) {
            LOG.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Error loading/processing metadata file: " + e.getMessage(), e);
            throw new ConfigurationException(e);
        }

        // Each entry holds the whole document text as a single-element set under a fixed key, one
        // key for the metadata and one for the extended metadata.
        Map<String, Set<String>> samlConfig = new HashMap<>();
        samlConfig.put("sun-fm-saml2-metadata", Sets.newHashSet(metadata));
        samlConfig.put("sun-fm-saml2-entityconfig", Sets.newHashSet(metadataExt));

        getConfigMap().put(entityID, samlConfig);

        LOG.debug("Successfully loaded SAML2 configuration for entity " + entityID);
    }

    @VisibleForTesting
    static String readFile(String fileName) throws IOException {
        try (InputStream input = PropertiesFileHelper.getInputStream(fileName)) {
            return StringUtils.trimToEmpty(IOUtils.toString(input, StandardCharsets.UTF_8));
        }
    }

    @Data
    @AllArgsConstructor
    private static final class EntityConfig {
        private final String entityId;
        private final String metadataPath;
        private final String extendedMetadataPath;
        /**
         * Excluded so that two entries with the same ID and paths compare equal even when they
         * carry different transformer instances.
         */
        @EqualsAndHashCode.Exclude
        private final Function<String, String> extendedMetadataTransformer;

        public EntityConfig(String entityId, String metadataPath, String extendedMetadataPath) {
            this.entityId = entityId;
            this.metadataPath = metadataPath;
            this.extendedMetadataPath = extendedMetadataPath;
            // Identity means the extended metadata is stored unchanged.
            this.extendedMetadataTransformer = Function.identity();
        }

        @Override
        public String toString() {
            // Leaves out the transformer so the debug log shows only the ID and the two paths.
            return new ToStringBuilder(this)
                    .append("ID", entityId)
                    .append("metadata path", metadataPath)
                    .append("extended metadata path", extendedMetadataPath)
                    .toString();
        }
    }

}
