/*
 * Strategy contract for logout steps: isApplicable() is asked first and execute() follows only
 * when it returns true.
 */
package com.taldezo.iam.common.domain.model.logoutaction;

/**
 * One thing to do when a user logs out. The logout service runs every action that says it is
 * applicable to the current request.
 */
public interface LogoutAction {

    boolean isApplicable();

    void execute();
}
