/*
 * Immutable value holding everything the user detail page needs to decide which sections, fields
 * and actions to show, built through its builder. The flags and lists are plain fields with no
 * logic. Only usernamePrefill is marked nullable, although any reference field left unset is null
 * as well.
 */
package com.taldezo.iam.admin.application.service.settings;

import com.taldezo.iam.admin.domain.model.user.UserLockedVisibility;

import jakarta.annotation.Nullable;
import lombok.Builder;
import lombok.Value;

import java.util.List;
import java.util.Map;

/**
 * Settings of the user detail page, for one user or for a user still to be created. Fields not
 * set through the builder stay false or null.
 */
@Value
@Builder
public class UserDetailSettings {

    boolean allowsUsernameChange;
    /**
     * Keyed by method name with the id as the value, the reverse direction of the id lists.
     */
    Map<String, String> authMethodNameToId;
    List<String> availableUserRoles;
    boolean editable;
    boolean generateUsername;
    @Nullable
    String usernamePrefill;
    boolean enableMultipleNextAuthMethods;
    List<String> genericAuthenticationMethodIds;
    List<String> userManagementExtensionIds;
    List<String> lockReasons;
    List<UserProfileItemSettings> overviewProfileItems;
    List<String> possibleNextAuthMethods;
    List<UserProfileItemSettings> rowsOnUserDetailPage;
    boolean showAuthenticationMethodManagement;
    boolean showAuthMethodMigrationSection;
    boolean showRememberMeSection;
    boolean showTempLockingSection;
    boolean showUserValidSection;
    UserLockedVisibility userLockedVisibility;
    List<String> visibleAuthMethodIds;
    boolean showAccountLinkTab;
    boolean hasUserTrailLogDatabaseConnection;
    Map<String, Object> tokenSettings;
    boolean deletionAllowed;
}
