/*
 * Holds a user's name, its context data and its set of roles behind the User interface. Name and
 * roles are fixed at construction, while context data can be replaced later through
 * setContextData.
 */
package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.User;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Set;

import lombok.NonNull;

public final class UserImpl implements User {

	@NonNull
	private final String name;
	@NonNull
	private ContextData contextData;
	@NonNull
	private final Set<Role> roles;

	/**
	 * Always answers true, because name is a final constructor argument that is never reassigned.
	 */
	public boolean hasName() {
		return true;
	}

	@SuppressFBWarnings(justification = "generated code")
	public UserImpl(@NonNull String name, @NonNull ContextData contextData, @NonNull Set<Role> roles) {
		this.name = name;
		this.contextData = contextData;
		// The caller's set is stored by reference, so getRoles returns that same set object.
		this.roles = roles;
	}

	@Override
	@NonNull
	@SuppressFBWarnings(justification = "generated code")
	public String getName() {
		return name;
	}

	@Override
	@NonNull
	@SuppressFBWarnings(justification = "generated code")
	public ContextData getContextData() {
		return contextData;
	}

	@NonNull
	@SuppressFBWarnings(justification = "generated code")
	public Set<Role> getRoles() {
		return roles;
	}

	@SuppressFBWarnings(justification = "generated code")
	public void setContextData(@NonNull ContextData contextData) {
		this.contextData = contextData;
	}

}
