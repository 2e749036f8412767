/*
 * Converts domain-model configuration modifications into the matching modification items, one item
 * type for each modification type. transform dispatches on the runtime type to an overloaded map
 * method. Each map method copies the modification's accessor values into the item's builder under
 * target-prefixed names. Insertion positions and deletion targets are translated by two helper
 * switches into their Config counterparts. The class holds no state, so calls may come in any
 * order.
 */
package com.taldezo.iam.plugin.framework.misc.frompersistence;

import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectPluginModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectToListModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectToMapModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.InsertionPosition;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigInsertSimpleListElementModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigRemoveListElementModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigRemovePropertyModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigSetSimplePropertyModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.DeletionTarget;
import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.connect.ConfigConnectPluginModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.connect.ConfigConnectToListModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.connect.ConfigConnectToMapModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.connect.ConfigInsertionPosition;
import com.taldezo.iam.plugin.framework.misc.config.modification.property.ConfigDeletionTarget;
import com.taldezo.iam.plugin.framework.misc.config.modification.property.ConfigInsertSimpleListElementModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.property.ConfigRemoveListElementModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.property.ConfigRemovePropertyModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.property.ConfigSetSimplePropertyModificationItem;

public class ConfigModificationToConfigModificationItemTransformer {


    /**
     * The private constructor leaves only the static methods to be called.
     */
    private ConfigModificationToConfigModificationItemTransformer() {
        // empty
    }

    /**
     * A null modification makes this pattern switch throw a NullPointerException, since it has no
     * null case. Any modification type without its own case, such as a newly added subtype,
     * reaches the default and is rejected at runtime with an IllegalArgumentException naming its
     * fully qualified class.
     */
    public static ConfigModificationItem transform(ConfigModification modification) {
        return switch (modification) {
            case ConfigConnectPluginModification connectPlugin -> map(connectPlugin);
            case ConfigConnectToListModification connectToList -> map(connectToList);
            case ConfigConnectToMapModification connectToMap -> map(connectToMap);
            case ConfigRemovePropertyModification removeProperty -> map(removeProperty);
            case ConfigSetSimplePropertyModification setSimpleValue -> map(setSimpleValue);
            case ConfigInsertSimpleListElementModification insertSimpleListElement -> map(insertSimpleListElement);
            case ConfigRemoveListElementModification removeListElement -> map(removeListElement);
            default -> throw new IllegalArgumentException("Unsupported config modification type: " + modification.getClass().getName());
        };
    }

    /**
     * The three connect mappings fill sourceId from source() and targetId from destination(). The
     * destination type, property, context and env go into target-prefixed fields, and failOnError
     * and comment are copied unchanged.
     */
    private static ConfigConnectPluginModificationItem map(ConfigConnectPluginModification connectPlugin) {
        return ConfigConnectPluginModificationItem.builder()
                .sourceId(connectPlugin.source())
                .targetId(connectPlugin.destination())
                .targetType(connectPlugin.destinationType())
                .targetProperty(connectPlugin.property())
                .targetContext(connectPlugin.context())
                .targetEnv(connectPlugin.env())
                .failOnError(connectPlugin.failOnError())
                .comment(connectPlugin.comment())
                .build();
    }

    /**
     * This uses the same field mapping as the plugin connection, plus an insertion position
     * translated by toConfigInsertionPosition, so a null position fails there with a
     * NullPointerException.
     */
    private static ConfigConnectToListModificationItem map(ConfigConnectToListModification connectToList) {
        return ConfigConnectToListModificationItem.builder()
                .sourceId(connectToList.source())
                .targetId(connectToList.destination())
                .targetType(connectToList.destinationType())
                .targetProperty(connectToList.property())
                .position(toConfigInsertionPosition(connectToList.position()))
                .targetContext(connectToList.context())
                .targetEnv(connectToList.env())
                .failOnError(connectToList.failOnError())
                .comment(connectToList.comment())
                .build();
    }

    /**
     * The switch is exhaustive without a default, which the compiler accepts only over a sealed
     * hierarchy, so adding a subtype breaks compilation here until it gets a case. A null position
     * throws a NullPointerException. After and Before keep their plugin, AtIndex keeps its index
     * unchecked, and AtEnd carries nothing.
     */
    private static ConfigInsertionPosition toConfigInsertionPosition(InsertionPosition position) {
        return switch (position) {
            case InsertionPosition.After after -> new ConfigInsertionPosition.ConfigAfter(after.plugin());
            case InsertionPosition.Before before -> new ConfigInsertionPosition.ConfigBefore(before.plugin());
            case InsertionPosition.AtIndex atIndex -> new ConfigInsertionPosition.ConfigAtIndex(atIndex.index());
            case InsertionPosition.AtEnd atEnd -> new ConfigInsertionPosition.ConfigAtEnd();
        };
    }

    /**
     * Map connections carry a key instead of a position, and the key is copied unchanged, with no
     * null or duplicate check here.
     */
    private static ConfigConnectToMapModificationItem map(ConfigConnectToMapModification connectToMap) {
        return ConfigConnectToMapModificationItem.builder()
                .sourceId(connectToMap.source())
                .targetId(connectToMap.destination())
                .targetType(connectToMap.destinationType())
                .targetProperty(connectToMap.property())
                .key(connectToMap.key())
                .targetContext(connectToMap.context())
                .targetEnv(connectToMap.env())
                .failOnError(connectToMap.failOnError())
                .comment(connectToMap.comment())
                .build();
    }

    /**
     * Property modifications have no source, so plugin() and pluginType() become targetId and
     * targetType. Removing a whole property needs no value, so only the target fields, failOnError
     * and comment are copied.
     */
    private static ConfigRemovePropertyModificationItem map(ConfigRemovePropertyModification removeProperty) {
        return ConfigRemovePropertyModificationItem.builder()
                .targetId(removeProperty.plugin())
                .targetType(removeProperty.pluginType())
                .targetProperty(removeProperty.property())
                .targetContext(removeProperty.context())
                .targetEnv(removeProperty.env())
                .failOnError(removeProperty.failOnError())
                .comment(removeProperty.comment())
                .build();
    }

    /**
     * This matches the remove mapping plus the value, which is passed through without conversion
     * or validation.
     */
    private static ConfigSetSimplePropertyModificationItem map(ConfigSetSimplePropertyModification setSimpleValue) {
        return ConfigSetSimplePropertyModificationItem.builder()
                .targetId(setSimpleValue.plugin())
                .targetType(setSimpleValue.pluginType())
                .targetProperty(setSimpleValue.property())
                .value(setSimpleValue.value())
                .targetContext(setSimpleValue.context())
                .targetEnv(setSimpleValue.env())
                .failOnError(setSimpleValue.failOnError())
                .comment(setSimpleValue.comment())
                .build();
    }

    /**
     * Combines the simple value with an insertion position, reusing the same position translation
     * as list connections.
     */
    private static ConfigInsertSimpleListElementModificationItem map(ConfigInsertSimpleListElementModification insertSimpleListElement) {
        return ConfigInsertSimpleListElementModificationItem.builder()
                .targetId(insertSimpleListElement.plugin())
                .targetType(insertSimpleListElement.pluginType())
                .targetProperty(insertSimpleListElement.property())
                .value(insertSimpleListElement.value())
                .position(toConfigInsertionPosition(insertSimpleListElement.position()))
                .targetContext(insertSimpleListElement.context())
                .targetEnv(insertSimpleListElement.env())
                .failOnError(insertSimpleListElement.failOnError())
                .comment(insertSimpleListElement.comment())
                .build();
    }

    /**
     * The element to remove is chosen by a deletion target translated through
     * toConfigDeletionTarget, not by separate index or value fields on the item.
     */
    private static ConfigRemoveListElementModificationItem map(ConfigRemoveListElementModification removeListElement) {
        return ConfigRemoveListElementModificationItem.builder()
                .targetId(removeListElement.plugin())
                .targetType(removeListElement.pluginType())
                .targetProperty(removeListElement.property())
                .deletionTarget(toConfigDeletionTarget(removeListElement.deletionTarget()))
                .targetContext(removeListElement.context())
                .targetEnv(removeListElement.env())
                .failOnError(removeListElement.failOnError())
                .comment(removeListElement.comment())
                .build();
    }

    /**
     * The switch is exhaustive over the two DeletionTarget variants without a default, so a new
     * variant fails to compile here, and a null target throws a NullPointerException. ByIndex
     * keeps its index and ByValue keeps its value, both unconverted.
     */
    private static ConfigDeletionTarget toConfigDeletionTarget(DeletionTarget deletionTarget) {
        return switch (deletionTarget) {
            case DeletionTarget.ByIndex byIndex -> new ConfigDeletionTarget.ConfigByIndex(byIndex.index());
            case DeletionTarget.ByValue byValue -> new ConfigDeletionTarget.ConfigByValue(byValue.value());
        };
    }

}
