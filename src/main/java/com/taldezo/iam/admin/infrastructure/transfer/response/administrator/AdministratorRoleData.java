/*
 * Holds only the Jackson type name for administrator roles and has no fields.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.administrator;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(AdministratorRoleData.ROLE_TYPE)
public class AdministratorRoleData {

    public static final String ROLE_TYPE = "administrator.role";
}
