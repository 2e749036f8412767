/*
 * Converts configuration modification items into the matching domain modification objects.
 * transform picks a private map overload from the item's runtime type. Each overload copies the
 * item's fields into the domain type's builder. Two nested value types, insertion positions and
 * deletion targets, are converted on the way by their own helper switches. The class holds no
 * state, so calls need no particular order.
 */
package com.taldezo.iam.plugin.framework.application.service;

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

/**
 * Static utility: every member is static and the only constructor is private, so it cannot be
 * instantiated.
 */
public class ConfigModificationItemToConfigModificationTransformer {

    private ConfigModificationItemToConfigModificationTransformer() {}

    /**
     * Each case binds the item to its concrete type, and the compiler picks the map overload from
     * that static type. A new item kind therefore needs both a case here and a map overload. A
     * null argument makes the pattern switch throw NullPointerException before any case is tried.
     */
    public static ConfigModification transform(ConfigModificationItem modification) {
        return switch (modification) {
            case ConfigConnectPluginModificationItem connectPlugin      -> map(connectPlugin);
            case ConfigConnectToListModificationItem connectToList      -> map(connectToList);
            case ConfigConnectToMapModificationItem  connectToMap       -> map(connectToMap);
            case ConfigRemovePropertyModificationItem removeProperty    -> map(removeProperty);
            case ConfigSetSimplePropertyModificationItem setSimpleValue -> map(setSimpleValue);
            case ConfigInsertSimpleListElementModificationItem insertSimpleListElement -> map(insertSimpleListElement);
            case ConfigRemoveListElementModificationItem removeListElement -> map(removeListElement);

            // Any ConfigModificationItem subtype not listed above ends up here and fails with
            // IllegalArgumentException naming its class, so no partial modification is ever
            // produced.
            default -> throw new IllegalArgumentException(
                    "Unsupported config modification item type: " + modification.getClass().getName());
        };
    }

    /**
     * Connect items are renamed on the way: sourceId becomes source, targetId becomes destination
     * and targetType becomes destinationType. targetProperty, targetContext and targetEnv become
     * property, context and env. failOnError and comment pass through unchanged.
     */
    private static ConfigConnectPluginModification map(final ConfigConnectPluginModificationItem connectPlugin) {
        return ConfigConnectPluginModification.builder()
                                              .source(connectPlugin.sourceId())
                                              .destination(connectPlugin.targetId())
                                              .destinationType(connectPlugin.targetType())
                                              .property(connectPlugin.targetProperty())
                                              .context(connectPlugin.targetContext())
                                              .env(connectPlugin.targetEnv())
                                              .failOnError(connectPlugin.failOnError())
                                              .comment(connectPlugin.comment())
                                              .build();
    }

    /**
     * Uses the same field mapping as the connect-plugin case, plus a position converted from the
     * item's form to the domain InsertionPosition by toInsertionPosition.
     */
    private static ConfigConnectToListModification map(final ConfigConnectToListModificationItem connectToList) {

        return ConfigConnectToListModification.builder()
                .source(connectToList.sourceId())
                .destination(connectToList.targetId())
                .destinationType(connectToList.targetType())
                .property(connectToList.targetProperty())
                .position(toInsertionPosition(connectToList.position()))
                .context(connectToList.targetContext())
                .env(connectToList.targetEnv())
                .failOnError(connectToList.failOnError())
                .comment(connectToList.comment())
                .build();
    }

    /**
     * The switch has no default, so it compiles only because these four cases cover every
     * permitted subtype of ConfigInsertionPosition. Adding a subtype there makes this a compile
     * error until a case is added. A null position throws NullPointerException, so every
     * list-connect and list-insert item must carry a position.
     */
    private static InsertionPosition toInsertionPosition(ConfigInsertionPosition position) {

        return switch (position) {
            // Before and After carry the referenced plugin unchanged, AtIndex carries the index
            // with no range check here, and AtEnd carries no data.
            case ConfigInsertionPosition.ConfigAfter after -> new InsertionPosition.After(after.plugin());
            case ConfigInsertionPosition.ConfigBefore before -> new InsertionPosition.Before(before.plugin());
            case ConfigInsertionPosition.ConfigAtIndex atIndex -> new InsertionPosition.AtIndex(atIndex.index());
            case ConfigInsertionPosition.ConfigAtEnd ignored ->  new InsertionPosition.AtEnd();
        };
    }

    /**
     * Maps fields like the connect-to-list case, except that the item's key is copied across as is
     * instead of a position.
     */
    private static ConfigConnectToMapModification map(ConfigConnectToMapModificationItem connectToMap) {

        return ConfigConnectToMapModification.builder()
                                             .source(connectToMap.sourceId())
                                             .destination(connectToMap.targetId())
                                             .destinationType(connectToMap.targetType())
                                             .property(connectToMap.targetProperty())
                                             .key(connectToMap.key())
                                             .context(connectToMap.targetContext())
                                             .env(connectToMap.targetEnv())
                                             .failOnError(connectToMap.failOnError())
                                             .comment(connectToMap.comment())
                                             .build();
    }

    /**
     * Property modifications take targetId and targetType as plugin and pluginType rather than
     * destination, and have no source. Removal needs only the property name plus context and env,
     * so no value is copied.
     */
    private static ConfigRemovePropertyModification
    map(ConfigRemovePropertyModificationItem removeProperty) {

        return ConfigRemovePropertyModification.builder()
                                               .plugin(removeProperty.targetId())
                                               .pluginType(removeProperty.targetType())
                                               .property(removeProperty.targetProperty())
                                               .context(removeProperty.targetContext())
                                               .env(removeProperty.targetEnv())
                                               .failOnError(removeProperty.failOnError())
                                               .comment(removeProperty.comment())
                                               .build();
    }

    /**
     * Uses the same targeting fields as the remove case, plus the item's value, copied without
     * conversion or validation here.
     */
    private static ConfigSetSimplePropertyModification
    map(ConfigSetSimplePropertyModificationItem setSimpleValue) {

        return ConfigSetSimplePropertyModification.builder()
                                                  .plugin(setSimpleValue.targetId())
                                                  .pluginType(setSimpleValue.targetType())
                                                  .property(setSimpleValue.targetProperty())
                                                  .value(setSimpleValue.value())
                                                  .context(setSimpleValue.targetContext())
                                                  .env(setSimpleValue.targetEnv())
                                                  .failOnError(setSimpleValue.failOnError())
                                                  .comment(setSimpleValue.comment())
                                                  .build();
    }

    /**
     * Combines the set-property fields with a position converted by toInsertionPosition, so plain
     * list values use the same four placement variants as connect-to-list.
     */
    private static ConfigInsertSimpleListElementModification
    map(ConfigInsertSimpleListElementModificationItem insertSimpleListElement) {

        return ConfigInsertSimpleListElementModification.builder()
                                                        .plugin(insertSimpleListElement.targetId())
                                                        .pluginType(insertSimpleListElement.targetType())
                                                        .property(insertSimpleListElement.targetProperty())
                                                        .value(insertSimpleListElement.value())
                                                        .position(toInsertionPosition(insertSimpleListElement.position()))
                                                        .context(insertSimpleListElement.targetContext())
                                                        .env(insertSimpleListElement.targetEnv())
                                                        .failOnError(insertSimpleListElement.failOnError())
                                                        .comment(insertSimpleListElement.comment())
                                                        .build();
    }

    /**
     * Carries a deletion target instead of a value or position, converted by toDeletionTarget,
     * telling whether the element is chosen by index or by value.
     */
    private static ConfigRemoveListElementModification
    map(ConfigRemoveListElementModificationItem removeListElement) {

        return ConfigRemoveListElementModification.builder()
                                                  .plugin(removeListElement.targetId())
                                                  .pluginType(removeListElement.targetType())
                                                  .property(removeListElement.targetProperty())
                                                  .deletionTarget(toDeletionTarget(removeListElement.deletionTarget()))
                                                  .context(removeListElement.targetContext())
                                                  .env(removeListElement.targetEnv())
                                                  .failOnError(removeListElement.failOnError())
                                                  .comment(removeListElement.comment())
                                                  .build();
    }

    /**
     * Like toInsertionPosition, this switch has no default, so its two cases must cover every
     * permitted subtype of ConfigDeletionTarget. A null target throws NullPointerException. The
     * index or value is copied unchanged, with no check against the list.
     */
    private static DeletionTarget toDeletionTarget(ConfigDeletionTarget target) {

        return switch (target) {
            case ConfigDeletionTarget.ConfigByIndex byIndex -> new DeletionTarget.ByIndex(byIndex.index());
            case ConfigDeletionTarget.ConfigByValue byValue -> new DeletionTarget.ByValue(byValue.value());
        };
    }
}
