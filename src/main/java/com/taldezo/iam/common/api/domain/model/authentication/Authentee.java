/*
 * Read view of an authenticated party: its UserIdentity, role set and ContextData, plus a check
 * for a single role.
 */
package com.taldezo.iam.common.api.domain.model.authentication;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import java.util.Set;

public interface Authentee {

	UserIdentity userIdentity();

	Set<Role> roles();

	ContextData contextData();

	boolean hasRole(Role role);
}
