/*
 * UserTrailLogger calls it after logging each entry and catches any runtime exception it throws.
 */
package com.taldezo.iam.log.usertrail;

/**
 * Stores user trail entries beside the log file, for example in the database.
 */
public interface UserTrailLogAppender {

    void append(UserTrailLog logEntry);
}
