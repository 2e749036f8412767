package com.taldezo.iam.admin.application.service.user.bulkchanges.token;

import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Contains settings relevant to bulk token migration.
 *
 */
@Value
@Builder
@AllArgsConstructor
public class BulkTokenMigrationSettings {

    /**
     * Specifies whether a user can be switched to multiple authentication methods
     */
    boolean                           enableMultipleNextAuthMethods;
    /**
     * Specifies the authentication methods users may be migrated to
     */
    Set<AuthenticationMethod> allowedNextAuthMethods;

}
