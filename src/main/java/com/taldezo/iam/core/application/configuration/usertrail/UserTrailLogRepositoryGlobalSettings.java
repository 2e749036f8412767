/*
 * Declares an empty marker type for global user trail log repository settings.
 */
package com.taldezo.iam.core.application.configuration.usertrail;

public interface UserTrailLogRepositoryGlobalSettings {
}
