/*
 * Named condition that decides, for a given User, whether that user belongs to a group.
 */
package com.taldezo.iam.common.api.application.configuration.user;

import com.taldezo.iam.common.api.domain.model.user.User;

public interface UserGroupConditionConfig {

	String getName();

	boolean isUserMemberOfGroup(User user);

}
