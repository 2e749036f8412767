/*
 * Merges the login app, admin app and transaction approval configuration interfaces into one type,
 * adding no members.
 */
package com.taldezo.iam.common.api.application.configuration.credential;

public interface GenericRequestAuthenticationConfig extends RequestAuthenticationConfigForLoginapp,
	RequestAuthenticationConfigForAdminapp, RequestAuthenticationConfigForTransactionApproval {

}
