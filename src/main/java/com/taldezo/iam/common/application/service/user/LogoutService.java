/*
 * Contract for clearing the current user's session and logging out.
 */
package com.taldezo.iam.common.application.service.user;

public interface LogoutService {
    void clearUserSessionAndLogOut();
}
