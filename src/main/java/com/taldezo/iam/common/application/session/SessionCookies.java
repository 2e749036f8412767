/*
 * Holds the name of the cookie that carries the REST flow session ticket.
 */
package com.taldezo.iam.common.application.session;

public interface SessionCookies {

    String REST_FLOW_SESSION_TICKET_COOKIE = "IAM_FLOW_SESSION_TICKET";
}
