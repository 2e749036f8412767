package com.taldezo.iam.admin.infrastructure.transfer.response.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Data type for user role.
 */
@JsonTypeName(UserRoleData.ROLE_TYPE)
public final class UserRoleData {
    /**
     * Type for this data of this type.
     */
    public static final String ROLE_TYPE = "user.role";

    /**
     * Never instantiated. The class only carries ROLE_TYPE and its type name.
     */
    private UserRoleData() {
        throw new AssertionError();
    }
}
