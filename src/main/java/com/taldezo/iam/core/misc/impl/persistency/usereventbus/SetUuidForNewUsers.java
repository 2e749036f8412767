/*
 * Before a user is inserted, writes a new random UUID string into the context-data field named by
 * uuidAttributeName. Events that the inherited condition rejects are ignored.
 */
package com.taldezo.iam.core.misc.impl.persistency.usereventbus;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeInsertUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.ConditionalUserChangeEventListener;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.eventbus.Subscribe;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Objects;
import java.util.UUID;

/**
 * This plugin sets a random UUID into a configurable context data field when a user is created (before it is added to
 * the user repository).
 */
@Plugin(description = "Sets a random UUID into a configurable context data field"
                + " when a user is created (before it is added to the user repository).",
        displayName = "Set UUID For New Users")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SetUuidForNewUsers extends ConditionalUserChangeEventListener {

    /**
     * Key passed to putContextDataValue. The class-level builder goes through the all-args
     * constructor, which covers only this field.
     */
    @StringProperty(description = "Name of the context data property to store the UUID in."
                    + " Must be configured as context data field in the affected persister.",
                    optional = false, exampleValues = "userUuid",
                    displayName = "UUID Attribute Name")
    private String uuidAttributeName;


    @Subscribe
    public void handleBeforeInsertUserEvent(BeforeInsertUserEvent event) {

        // The condition check comes first, so rejected events need no user.
        if (!isConditionFulfilled(event)) {
            return;
        }

        PersistentUser user = event.getUser();
        // A new UUID is generated on each handled event, so two inserts never share a value from
        // this listener.
        Objects.requireNonNull(user).putContextDataValue(uuidAttributeName, newUuid());
    }

    private String newUuid() {
        // A random (version 4) UUID in its 36-character hyphenated form, for example 8-4-4-4-12
        // hex digits.
        return UUID.randomUUID().toString();
    }
}
