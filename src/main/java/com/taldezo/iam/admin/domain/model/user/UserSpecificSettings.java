/*
 * Carries per-user settings, built through the Lombok builder and read through generated getters.
 * failIfUserNotEditable guards edit operations by having PermissionViolationException.checkTrue
 * throw when editable is false.
 */
package com.taldezo.iam.admin.domain.model.user;

import com.taldezo.iam.admin.application.configuration.users.LockingSettings;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.common.application.configuration.userprofile.UserProfileItemConfig;
import com.taldezo.iam.common.domain.model.permission.PermissionViolationException;

import lombok.Builder;
import lombok.Getter;

import java.util.List;

/**
 * User specific settings.
 */
@Getter
@Builder
public class UserSpecificSettings {

    private final boolean editable;
    private boolean showCredentialMigrationSection;
    private boolean showUserValidSection;
    private final List<TokenController> tokenControllers;
    private final List<String> availableUserRoles;
    private final List<UserProfileItemConfig> rowsOnUserDetailPage;
    private final LockingSettings lockingSettings;
    private final boolean adminCannotDeleteSameNameUser;

    public void failIfUserNotEditable() {
        PermissionViolationException.checkTrue(editable, "user is not editable");
    }
}
