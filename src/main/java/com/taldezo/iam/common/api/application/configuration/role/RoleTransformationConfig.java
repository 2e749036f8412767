/*
 * Configuration contract that converts itself into a RoleTransformation through its one method.
 */
package com.taldezo.iam.common.api.application.configuration.role;

import com.taldezo.iam.common.api.domain.model.role.RoleTransformation;

public interface RoleTransformationConfig {

	RoleTransformation toRoleTransformation();

}
