/*
 * Prefixes each log message with the ID of the authenticated user when the current session holds
 * an AuthenticatedUserAttribute, and otherwise returns the message unchanged. The session is
 * fetched from the provider on every call, so each message is tagged with the user of the session
 * active at that moment.
 */
package com.taldezo.iam.transactionapproval.infrastructure.logging;

import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.log.processor.LogMessageProcessor;
import com.taldezo.iam.transactionapproval.domain.model.authenticateduser.AuthenticatedUser;
import com.taldezo.iam.transactionapproval.domain.model.authenticateduser.AuthenticatedUserAttribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Resolves the ID of the authenticated user from the {@link AuthenticatedUserAttribute} in the {@link UserSession}
 * and adds it to the log messages.
 */
public final class TransactionApprovalLogMessageProcessor implements LogMessageProcessor {
    private final Provider<UserSession> session;

    @Inject
    public TransactionApprovalLogMessageProcessor(Provider<UserSession> session) {
        this.session = session;
    }

    public String adaptLogMessage(String logMessage) {
        Optional<AuthenticatedUser> authenticatedUser = session.get().findUserSessionAttribute(AuthenticatedUserAttribute.class)
            .map(AuthenticatedUserAttribute::authenticatedUser);
        if (authenticatedUser.isPresent()) {
            // For a user with ID "u1" and the message "step done", this returns "Transaction
            // Approval by u1: step done".
            return "Transaction Approval by %s: %s".formatted(authenticatedUser.get().id(), logMessage);
        }
        return logMessage;
    }
}
