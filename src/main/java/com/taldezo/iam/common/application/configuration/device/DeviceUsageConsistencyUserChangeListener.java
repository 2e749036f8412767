/*
 * Guava event-bus subscriber that keeps device usage records in step with user changes. It deletes
 * a user's records after that user is deleted, and moves records to the new name after a rename.
 * The repository configuration is injected through the builder or the plugin reference. The
 * repository itself is only created in the after-activation hook, so both handlers depend on that
 * hook having run first; until then the repository field is null.
 */
package com.taldezo.iam.common.application.configuration.device;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.device.usage.repository.DeviceUsageRepository;
import com.taldezo.iam.common.infrastructure.device.usage.DeviceUsageRepositoryImpl;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUsernameChangeEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.eventbus.Subscribe;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Listens to user change events and keeps the device usage data for the specific user consistent.
 */
@Plugin(displayName = "Device Usage Consistency User Change Listener",
        description = "A listener that reacts on change events on users and keeps the device usage data in a "
                + "consistent state. Actions: "
                + "<ul><li>on user deletion: delete all device usage data assigned to that user.</li> "
                + "<li>on user name change: update the device usage data to the new user name.</li></ul>")
@NoArgsConstructor
public final class DeviceUsageConsistencyUserChangeListener implements UserChangeEventListener {

    /**
     * Required reference to the shared global device usage repository configuration, from which
     * the repository is later built.
     */
    @PluginProperty(
            description = "Repository providing the device usage data for each user.",
            globalPluginReference = "globalDeviceUsageRepository",
            optional = false)
    private DeviceUsageRepositoryConfig deviceUsageRepositoryConfig;

    /**
     * Left unset by the constructors and assigned only in createRepository, which is why the
     * uninitialized-field warning is suppressed.
     */
    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    private DeviceUsageRepository repository;

    @Builder
    public DeviceUsageConsistencyUserChangeListener(DeviceUsageRepositoryConfig deviceUsageRepositoryConfig) {
        this.deviceUsageRepositoryConfig = deviceUsageRepositoryConfig;
    }

    @AfterConfigActivation
    void createRepository() {
        // Each activation builds a fresh repository from the jOOQ settings of the injected
        // configuration; a null configuration fails here with a NullPointerException.
        repository = new DeviceUsageRepositoryImpl(deviceUsageRepositoryConfig.jooqConfig());
    }

    @Subscribe
    public void cleanUpDeviceUsagesAfterUserDeleted(AfterDeleteUserEvent event) {
        // The deleted user's name becomes the UserId key, and every usage record under that key is
        // removed.
        repository.deleteByUser(UserId.userId(event.getUsername()));
    }

    @Subscribe
    public void updateDeviceUsagesAfterUsernameChange(AfterUsernameChangeEvent event) {
        // Both the old and new names are turned into UserId keys, so the repository can re-key
        // existing records from the old user to the new one.
        repository.updateUsername(UserId.userId(event.getOldUser().getName()), UserId.userId(event.getNewUser().getName()));
    }
}
