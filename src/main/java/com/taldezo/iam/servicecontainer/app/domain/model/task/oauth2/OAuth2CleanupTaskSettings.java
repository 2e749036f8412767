package com.taldezo.iam.servicecontainer.app.domain.model.task.oauth2;

/**
 * Holds the cleanup settings for OAuth2 tables which are not OAuth2 tokens.
 */
public record OAuth2CleanupTaskSettings(boolean cleanupPushedAuthorizationRequests, boolean cleanupAcceptedClientAssertions) {

}
