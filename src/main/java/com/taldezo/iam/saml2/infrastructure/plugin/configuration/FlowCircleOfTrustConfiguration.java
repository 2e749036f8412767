/*
 * Builds circle-of-trust configuration items from the SAML2 entity metadata of the root realm.
 * Every entity's "cotlist" values, gathered across all of its role configs, are grouped into a map
 * from COT name to provider entries. Each COT then becomes a map-valued entry in the config map,
 * holding trusted providers, a status and a description. The work runs in the
 * initializeConfiguration hook inherited from the base class.
 */
package com.taldezo.iam.saml2.infrastructure.plugin.configuration;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.sun.identity.saml2.jaxb.entityconfig.BaseConfigType;
import com.sun.identity.saml2.jaxb.entityconfig.EntityConfigElement;
import com.sun.identity.saml2.jaxb.entityconfig.EntityConfigType;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.sun.identity.plugin.configuration.ConfigurationException;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.meta.SAML2MetaException;
import com.sun.identity.saml2.meta.SAML2MetaManager;
import com.sun.identity.saml2.meta.SAML2MetaUtils;


import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The FlowCircleOfTrustConfiguration generates configuration items from metadata, the circle of trust is constructed
 * from metadata of entities:
 * Any value of an entity metadata item "cotlist" is considered a COT, the FlowCircleOfTrustConfiguration maps all
 * entities with a "cotlist" entry to a new configuration item.
 */
public final class FlowCircleOfTrustConfiguration extends InitializableConfiguration {

    private static final ELogger LOG = ELoggerFactory.getLogger(FlowCircleOfTrustConfiguration.class);

    /**
     * Creates a configuration with component name {@code LIBCOT}.
     */
    public FlowCircleOfTrustConfiguration() {
        super("LIBCOT");
    }

    @Override
    protected void initializeConfiguration() throws ConfigurationException {
        LOG.debug("Initializing COT Configuration...");

        // analyze all entities, and create a map cot -> entities

        SAML2MetaManager metaManager;
        try {
            // Any failure to obtain the meta manager is logged and rethrown as a
            // ConfigurationException. This aborts initialization before the config map is touched.
            metaManager = SAML2Utils.getSAML2MetaManager();
        } catch (Exception e) {
            LOG.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Error initializing SAML2 Meta Manager: " + e.getMessage(), e);
            throw new ConfigurationException(e);
        }

        Map<String, Set<String>> entitiesByCot = new HashMap<>();

        try {
            Set<String> entityList = metaManager.getAllEntities("/");
            for (String entityID : entityList) {
                Set<String> cots = getCotsByEntityID(entityID, metaManager);
                // Collect all entities for this cot
                for (String cotName : cots) {
                    Set<String> entitySet = entitiesByCot.get(cotName);
                    if (entitySet == null) {
                        entitySet = new HashSet<>();
                    }
                    // Each provider entry is the entity ID with "|saml2" appended, so entity
                    // "idp1" becomes "idp1|saml2". Using a set means an entity that lists the same
                    // COT in several role configs appears only once.
                    entitySet.add(entityID + "|saml2");
                    entitiesByCot.put(cotName, entitySet);
                }
            }
        } catch (SAML2MetaException e) {
            // A metadata read failure aborts initialization before the loop below runs. The config
            // map is only written after every entity has been read, so a failure here leaves it
            // unchanged.
            throw new ConfigurationException(e);
        }

        for (Map.Entry<String, Set<String>> entry : entitiesByCot.entrySet()) {
            String cotName = entry.getKey();

            // An existing entry for this COT is reused, so new provider entries are merged into
            // its current trusted-providers set rather than replacing it.
            Map<String, Set<String>> cotConfigMap = (Map<String, Set<String>>) getConfigMap().get(cotName);
            if (cotConfigMap == null) {
                // A new COT starts with an empty provider set, status "active" and description
                // "IAM COT". Each value is held as a set, matching the map-of-sets shape that
                // getConfiguration returns.
                cotConfigMap = new HashMap<>();
                cotConfigMap.put("sun-fm-trusted-providers", new HashSet<>());

                Set<String> values = new HashSet<>();
                values.add("active");

                cotConfigMap.put("sun-fm-cot-status", values);

                values = new HashSet<>();
                values.add("IAM COT");
                cotConfigMap.put("sun-fm-cot-description", values);
            }

            Set<String> providers = cotConfigMap.get("sun-fm-trusted-providers");
            providers.addAll(entry.getValue());

            // The map is put back after the update so that a newly created entry is stored; for an
            // entry that already existed, the put is harmless.
            getConfigMap().put(cotName, cotConfigMap);
        }
    }

    /**
     * Collects the COT names from every role config of the entity. An entity without an entity
     * config returns an empty set, and so is added to no COT.
     */
    private static Set<String> getCotsByEntityID(String entityID, SAML2MetaManager metaManager) throws SAML2MetaException {
        Set<String> cotList = new HashSet<>();

        EntityConfigElement config = metaManager.getEntityConfig("/", entityID);
        if (config == null) {
            return cotList;
        }
        List<BaseConfigType> configs = ((EntityConfigType) config)
                .getIDPSSOConfigOrSPSSOConfigOrAuthnAuthorityConfig();

        for (BaseConfigType baseConfigType : configs) {
            Map attrMap = SAML2MetaUtils.getAttributes(baseConfigType);
            // getAttributes returns a raw Map, so the "cotlist" value is cast to a list of
            // strings; a missing attribute yields null and is skipped.
            List<String> cots = (List<String>) attrMap.get("cotlist");

            // Collect all cots for this entity
            if (cots != null) {
                cotList.addAll(cots);
            }
        }

        return cotList;
    }

}
