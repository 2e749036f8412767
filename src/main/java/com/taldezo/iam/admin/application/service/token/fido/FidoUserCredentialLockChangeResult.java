/*
 * Outcome of a lock or unlock: changed, unchanged, or missing.
 */
package com.taldezo.iam.admin.application.service.token.fido;

public enum FidoUserCredentialLockChangeResult {

	SUCCESS,
	NOT_UPDATED,
	NOT_FOUND
}
