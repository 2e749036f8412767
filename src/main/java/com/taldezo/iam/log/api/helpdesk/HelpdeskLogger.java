/*
 * Two ways to name the affected user, a UserId or a plain string, each with either a finished
 * message or a format plus arguments.
 */
package com.taldezo.iam.log.api.helpdesk;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * Writes entries of the user trail that the helpdesk reads for one affected user. In messages,
 * "${authentee}" and "${affectedUser}" are replaced by the acting and the affected user.
 */
public interface HelpdeskLogger {

    void log(UserId affectedUser, String message);

    void log(String affectedUser, String message);

    void log(UserId affectedUser, String messageFormat, Object... args);

    void log(String affectedUser, String messageFormat, Object... args);
}
