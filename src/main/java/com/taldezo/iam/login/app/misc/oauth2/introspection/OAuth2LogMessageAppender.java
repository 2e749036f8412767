/*
 * Adds server and token context to a log message before it is written.
 */
package com.taldezo.iam.login.app.misc.oauth2.introspection;

public interface OAuth2LogMessageAppender {
    String appendInstanceAndTokenInfos(String message, String tokenValue);
}
