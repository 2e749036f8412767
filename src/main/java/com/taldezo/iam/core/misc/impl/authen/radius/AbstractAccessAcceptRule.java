package com.taldezo.iam.core.misc.impl.authen.radius;

import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.HasIamRadiusAttributeByTypeId;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAttribute;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Abstract class to implement {@link AccessAcceptRule} interface.
 */
public abstract class AbstractAccessAcceptRule implements AccessAcceptRule {
    
    /**
     * Maps the registered names of the attribute types to the attribute IDs.
     */
    private static final Map<String, Long> ID_BY_ATTR_TYPE_NAME = Maps.newHashMap();
    
    /**
     * Register a RADIUS attribute id.
     * @param desc RADIUS attribute description
     * @param typeId RADIUS attribute type identifier
     */
    protected static void registerValidAttributeId(String desc, Long typeId) {
        // Registered names are shared by every subclass and fill in from the subclasses' static
        // initializers, so a name only resolves once the class that registers it has been loaded.
        // Registering the same name again replaces its ID.
        ID_BY_ATTR_TYPE_NAME.put(desc, typeId);
    }
    
    /**
     * Checks if the provided attributeType is valid. Throws a ConfigurationException if not.
     * @param config current plugin configuration
     * @param env current configuration environment
     * @param context current configuration context
     * @param validationEnvironment current validation environment
     * @throws ConfigurationException if the configured attribute type is not valid
     */
    @ConfigurationValidator
    protected static void checkAttribute(PluginConfiguration config,
            ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {
        // A null value cannot match a registered name and makes parseLong throw, so an unset
        // property fails the check below.
        String value = config.getSimplePropertyConfigurationValue("attributeType", env, context);
        
        // A registered symbolic name is accepted as it is, even though it is not a number.
        if (ID_BY_ATTR_TYPE_NAME.get(value) != null) {
            return; // valid configuration value
        }
        
        // Any other value must be a positive decimal ID. For example, "18" passes, while "0", "-5"
        // and "Reply-Message" are rejected.
        boolean isNumber = false;
        try {
            long asLong = Long.parseLong(value);
            isNumber = asLong > 0;
        } catch (NumberFormatException e) {
        }
        
        // A parse failure and a non-positive number end up here alike, because the caught
        // exception leaves isNumber false.
        if (!isNumber) {
            throw new PropertyConstraintViolationException("attributeType", config, env, context,
                    "The attribute type is not valid: either choose one of the suggested values"
                            + " or provide an attribute ID (= a number > 0).");
        }
    }
    
    /**
     * Extract the value of an arbitrary RADIUS attribute from an AccessResponse Packet. The
     * attribute is identified either by its attribute type ID or by one of the registered
     * symbolic names (see {@link #getAttributeId(String)}.
     *
     * @param hasRadiusAttribute The access packet to read the attribute value from.
     * @param attributeDesc The id or name of the attribute.
     * @param username The login id of the user for which we are processing the packet (used for log
     *     messages only).
     * @param logger The logger to use for log messages.
     * @return An {@code Optional} containing the RADIUS attribute or an empty {@link Optional} in
     *         case the attribute was not present in the packet.
     */
    protected final Optional<IamRadiusAttribute> getRadiusAttribute(HasIamRadiusAttributeByTypeId hasRadiusAttribute,
            String attributeDesc, String username, ELogger logger) {
        Objects.requireNonNull(hasRadiusAttribute, "hasRadiusAttribute null");
        Objects.requireNonNull(attributeDesc, "attributeDesc null");
        
        // Throws NumberFormatException if the description is neither registered nor numeric.
        // checkAttribute is what keeps such values out of the configuration.
        Long attrTypeId = getAttributeId(attributeDesc);
        Optional<IamRadiusAttribute> attr = hasRadiusAttribute.findAttributeByTypeId(attrTypeId);
        // With a null logger, a missing attribute just yields an empty result. A null username
        // drops the "uid:" prefix from the message.
        if (attr.isEmpty() && logger != null) {
            logger.warn(LogTypes.LOGIN_SUCCESSFUL_SAT, ((username == null) ? "" : ("uid: " + username + ": "))
                    + "Could not find attribute of type " + attrTypeId + " in RADIUS AccessAccept.");
        }
        
        return attr;
    }
    
    /**
     * Get the attribute ID of a RADIUS attribute.
     * @param attributeType name or ID of the RADIUS attribute type
     * @return the attribute ID
     */
    protected final Long getAttributeId(String attributeType) {
        // A registered name takes precedence. Only unknown strings are read as a numeric type ID.
        Long attrTypeId = ID_BY_ATTR_TYPE_NAME.get(attributeType);
        if (attrTypeId == null) {
            attrTypeId = Long.parseLong(attributeType);
        }
        return attrTypeId;
    }
}
