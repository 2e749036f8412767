/*
 * Builds the request rules behind each administrative permission: every public static method pairs
 * one entry of Actions with one or more Rule objects, each an HTTP verb list and a regular
 * expression for the request path. Each method starts a fresh RestAction builder, sets the action
 * once, adds its rules in order and builds the result, so no state is shared between calls. Many
 * paths recur under different actions and are told apart only by verb, such as lock under POST for
 * locking and DELETE for unlocking. Verb lists that share one path go through the private methods
 * helper, which joins them with commas.
 */
package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.admin.application.configuration.ActionsToRest.RestAction;
import com.taldezo.iam.admin.application.configuration.ActionsToRest.Rule;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;

/**
 * Maps the allowed actions from {@link Actions} to given REST URIs.
 * It enforces some RBAC to the REST API. It is heavily coupled to the exact
 * URL patterns and as such subject to change with new features or refactoring.
 *
 * Endpoints are described in {@link Rule} by regular expressions for the request path.
 *
 * If multiple HTTP actions share the same endpoint, they are separated by commas, e.g. POST,GET.
 */
public final class RestActionDefinitions {

	/**
	 * Private and empty so the holder cannot be instantiated; every member is static.
	 */
	private RestActionDefinitions() {
	}

	/**
	 * GET on the bare collection path, with or without a trailing slash; the same pattern under
	 * POST belongs to createUser, so the verb alone separates listing from creating.
	 */
	public static RestAction listUsers() {
		return RestAction.builder()
			.action(Actions.listUsers)
			.rule(Rule.of("GET", "/users/?"))
			.build();
	}

	/**
	 * The first rule covers a user and its sub-resources in one pattern. The outer group repeats,
	 * so /users/u1/lock, /users/u1/roles/r7 and /users/u1/validity/lock all match, while [^/]+
	 * keeps the user id to a single path segment. The later rules add single sub-paths that the
	 * first pattern does not list.
	 */
	public static RestAction viewUser() {
		return RestAction.builder()
			.action(Actions.viewUser)
			.rule(Rule.of("GET", "/users/[^/]+(/(validity|lock|(legacy-)?temporary-lock|roles(/[^/]+)?)+)?/?"))
			.rule(Rule.of("GET", "/users/[^/]+/authentication-method/?"))
			.rule(Rule.of("GET", "/users/[^/]+/authentication-method/allowed/?"))
			.rule(Rule.of("GET", "/users/[^/]+/password/?"))
			.rule(Rule.of("GET", "/users/[^/]+/statistics/?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/remember-me/?"))
			.build();
	}

	/**
	 * Context data gets its own read action because viewUser's first pattern does not include
	 * context-data among its sub-resources.
	 */
	public static RestAction viewContextData() {
		return RestAction.builder()
			.action(Actions.viewContextData)
			.rule(Rule.of("GET", "/users/[^/]+/context-data/?"))
			.build();
	}

	/**
	 * The first rule's group is not optional, so a key must follow context-data or role, e.g.
	 * /users/u1/context-data/email; the bare /users/u1/context-data path is reached only through
	 * the separate PATCH rule. Here methods("POST", "PATCH", "DELETE") becomes the single string
	 * POST,PATCH,DELETE.
	 */
	public static RestAction editUser() {
		return RestAction.builder()
			.action(Actions.editUser)
			.rule(Rule.of(methods("POST", "PATCH", "DELETE"), "/users/[^/]+(/(context-data|role)/[^/]+/?)"))
			.rule(Rule.of("PATCH", "/users/[^/]+/context-data/?"))
			.rule(Rule.of(methods("POST", "DELETE"), "/users/[^/]+/validity/(enable|from|until)/?"))
			.rule(Rule.of("PATCH", "/users/[^/]+/validity/?"))
			.rule(Rule.of(methods("POST", "PUT"), "/users/[^/]+/roles/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/roles/[^/]+/?"))
			.build();
	}

	public static RestAction editUsername() {
		return RestAction.builder()
			.action(Actions.editUsername)
			.rule(Rule.of("POST", "/users/[^/]+/username/change/?"))
			.build();
	}

	/**
	 * Matches only the user resource itself: [^/]+ cannot span a slash, so a DELETE on a deeper
	 * path such as /users/u1/lock is left to other actions, here unlockUser.
	 */
	public static RestAction deleteUser() {
		return RestAction.builder()
			.action(Actions.deleteUser)
			.rule(Rule.of("DELETE", "/users/[^/]+/?"))
			.build();
	}

	public static RestAction createUser() {
		return RestAction.builder()
			.action(Actions.createUser)
			.rule(Rule.of("POST", "/users/?"))
			.build();
	}

	/**
	 * Shares its path with unlockUser; only the verb differs, POST here and DELETE there.
	 */
	public static RestAction lockUser() {
		return RestAction.builder()
			.action(Actions.lockUser)
			.rule(Rule.of("POST", "/users/[^/]+/lock/?"))
			.build();
	}

	/**
	 * Besides the DELETE on lock, this action also grants setting password reset validity and
	 * clearing password reset attempts.
	 */
	public static RestAction unlockUser() {
		return RestAction.builder()
			.action(Actions.unlockUser)
			.rule(Rule.of("DELETE", "/users/[^/]+/lock/?"))
			.rule(Rule.of("POST", "/users/[^/]+/password/reset-validity/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/password/reset/attempts/?"))
			.build();
	}

	public static RestAction viewUserTrailLog() {
		return RestAction.builder()
			.action(Actions.viewUserLogs)
			.rule(Rule.of("GET", "/users/[^/]+/logs/usertrail"))
			.build();
	}

	/**
	 * Same path as unorderPassword; POST orders, DELETE cancels.
	 */
	public static RestAction orderPassword() {
		return RestAction.builder()
			.action(Actions.orderPassword)
			.rule(Rule.of("POST", "/users/[^/]+/password/order/?"))
			.build();
	}

	public static RestAction unorderPassword() {
		return RestAction.builder()
			.action(Actions.unorderPassword)
			.rule(Rule.of("DELETE", "/users/[^/]+/password/order/?"))
			.build();
	}

	/**
	 * The pattern ends after password plus an optional slash, so DELETE on
	 * /users/u1/password/order is matched by unorderPassword's rule instead.
	 */
	public static RestAction deletePassword() {
		return RestAction.builder()
			.action(Actions.deletePassword)
			.rule(Rule.of("DELETE", "/users/[^/]+/password/?"))
			.build();
	}

	/**
	 * Both rules are POSTs under the password path: one to generate, one to print directly.
	 */
	public static RestAction generatePassword() {
		return RestAction.builder()
			.action(Actions.generatePassword)
			.rule(Rule.of("POST", "/users/[^/]+/password/generate/?"))
			.rule(Rule.of("POST", "/users/[^/]+/password/direct-print/?"))
			.build();
	}

	/**
	 * Covers the reset path and its email variant; a DELETE on password/reset/attempts belongs to
	 * unlockUser.
	 */
	public static RestAction triggerPasswordReset() {
		return RestAction.builder()
			.action(Actions.triggerPasswordReset)
			.rule(Rule.of("POST", "/users/[^/]+/password/reset/?"))
			.rule(Rule.of("POST", "/users/[^/]+/password/reset/email/?"))
			.build();
	}

	/**
	 * The only /my path in this class, aimed at the calling administrator's own password rather
	 * than a user's.
	 */
	public static RestAction changeAdministratorPassword() {
		return RestAction.builder()
			.action(Actions.changeAdministratorPassword)
			.rule(Rule.of("POST", "/my/password/change/?"))
			.build();
	}

	/**
	 * The (otp|cronto) alternation lets one pattern stand for two license paths. The GET license
	 * rule also appears in viewToken, so a license read matches both actions.
	 */
	public static RestAction manageToken() {
		return RestAction.builder()
			.action(Actions.manageTokens)
			.rule(Rule.of("GET", "/tokens/vasco-(otp|cronto)/license/?"))
			.rule(Rule.of("POST", "/tokens/vasco-(cronto|otp)/license/import/?"))
			.build();
	}

	/**
	 * Mostly GET rules. A (/.*)? suffix accepts any deeper path, e.g.
	 * /users/u1/tokens/matrix/cards/c1 under the matrix rule. The mtan send-otp and verify-otp
	 * rules are POSTs yet sit under viewing. The broader devices(/.*)? rule for vasco-otp also
	 * covers the narrower devices/[^/]+/? rule before it.
	 */
	public static RestAction viewToken() {
		return RestAction.builder()
			.action(Actions.viewToken)
			.rule(Rule.of("GET", "/users/[^/]+/secret-questions(/.*)?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/mtan(/.*)?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/mtan/[^/]+/(send-otp|verify-otp)/?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/oath/(hotp|totp)(/.*)?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/cronto/(devices|activation-codes)/?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/cronto/(devices|activation-codes)/[^/]+/?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/generic/[^/]+/?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/generic/[^/]+/[^/]+/?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/generic/[^/]+/activation-letters/order/?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/vasco-otp/devices/?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/vasco-otp/devices/[^/]+/?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/vasco-otp/devices/[^/]+/activation-letters/order/?"))
			.rule(Rule.of("GET", "/tokens/vasco-otp/devices/[^/]+/?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/matrix(/.*)?"))
			.rule(Rule.of("GET", "/tokens/vasco-otp/devices(/.*)?"))
			.rule(Rule.of("GET", "/tokens/vasco-(otp|cronto)/license/?"))
			.rule(Rule.of("GET", "/tokens/airlock-2fa/hardware-tokens(/.*)?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/x509/certificates/?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/airlock-2fa(/.*)?"))
			.rule(Rule.of("GET", "/users/[^/]+/tokens/fido/credentials/?"))
			.rule(Rule.of("GET", "/users/[^/]+/account-links/?"))
			.build();
	}

	/**
	 * The mtan rule uses the negative lookahead (?!/iak/(generate|order)(/|$)) to keep those two
	 * paths for generateTokenIak and orderNewToken. Traced: /users/u1/tokens/mtan/iak/order
	 * reaches end of input after order, so the lookahead blocks the match; for
	 * /users/u1/tokens/mtan/iak/ordered an e follows order, so the lookahead passes and (/.*)?
	 * takes the rest. The last airlock-2fa rules cover hardware tokens both under a user and at
	 * top level.
	 */
	public static RestAction editToken() {
		return RestAction.builder()
			.action(Actions.editToken)
			.rule(Rule.of("POST", "/users/[^/]+/secret-questions/[^/]+/verify/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/secret-questions/[^/]+/lock/?"))
			.rule(Rule.of(methods("POST", "PATCH"), "/users/[^/]+/tokens/mtan(?!/iak/(generate|order)(/|$))(/.*)?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/cronto/?"))
			.rule(Rule.of("PATCH", "/users/[^/]+/tokens/cronto/activation-codes/[^/]+/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/airlock-2fa/?"))
			.rule(Rule.of(methods("POST"), "/users/[^/]+/tokens/oath/(hotp|totp)/?"))
			.rule(Rule.of(methods("POST"), "/users/[^/]+/tokens/oath/hotp/[^/]+/increment-counter/?"))
			.rule(Rule.of(methods("POST"), "/users/[^/]+/tokens/oath/totp/[^/]+/synchronize/?"))
			.rule(Rule.of(methods("POST", "DELETE"), "/users/[^/]+/authentication-method/(activate|migrate)/?"))
			.rule(Rule.of(methods("POST", "DELETE"), "/users/[^/]+/authentication-method/activate(/.*)?"))
			.rule(Rule.of(methods("POST", "DELETE"), "/users/[^/]+/tokens/cronto/devices/[^/]+/push/?"))
			.rule(Rule.of("PATCH", "/tokens/vasco-otp/devices/[^/]+/?"))
			.rule(Rule.of("POST", "/tokens/vasco-otp/devices/[^/]+/synchronize/?"))
			.rule(Rule.of("PATCH", "/users/[^/]+/tokens/vasco-otp/devices/[^/]+/relationships/(next-device|previous-device)/?"))
			.rule(Rule.of("POST", "/users/[^/]+/authentication-method/add/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/generic/[^/]+/?"))
			.rule(Rule.of("PATCH", "/users/[^/]+/tokens/generic/[^/]+/[^/]+/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/matrix/cards/?"))
			.rule(Rule.of("POST", "/bulk-changes/user/token/migration/?"))
			.rule(Rule.of("GET", "/bulk-changes/user/token/migration/[^/]+?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/x509/certificates/?"))
			.rule(Rule.of("PATCH", "/users/[^/]+/tokens/x509/certificates/[^/]+/?"))
			.rule(Rule.of(methods("POST", "DELETE"), "/users/[^/]+/relationships/assigned-vasco-otp-devices/?"))
			.rule(Rule.of("POST", "/users/[^/]+/relationships/airlock-2fa-hardware-tokens/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/airlock-2fa/hardware-devices/[^/]+/shipment-letters/?"))
			.rule(Rule.of("POST", "/tokens/airlock-2fa/hardware-tokens/[^/]+/synchronize/?"))
			.build();
	}

	/**
	 * Every rule here is a POST on an order or letter path. unorderNewToken mirrors most of them
	 * with DELETE, though send-directly has no counterpart. The mtan iak order POST lands here
	 * because editToken's lookahead excludes it.
	 */
	public static RestAction orderNewToken() {
		return RestAction.builder()
			.action(Actions.orderNewToken)
			.rule(Rule.of("POST", "/users/[^/]+/tokens/mtan/iak/order/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/cronto/activation-codes/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/oath/(hotp|totp)/[^/]+/activation-letter/order/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/generic/[^/]+/activation-letters/order/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/vasco-otp/devices/[^/]+/activation-letters/order/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/vasco-otp/devices/[^/]+/activation-letters/send-directly/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/matrix/order/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/airlock-2fa/activation-letter-orders/?"))
			.build();
	}

	/**
	 * Some rules take a trailing id segment that their ordering counterparts lack, e.g. cronto
	 * activation-codes/[^/]+ and airlock-2fa activation-letter-orders/[^/]+.
	 */
	public static RestAction unorderNewToken() {
		return RestAction.builder()
			.action(Actions.unorderNewToken)
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/mtan/iak/order/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/cronto/activation-codes/[^/]+/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/oath/(hotp|totp)/[^/]+/activation-letter/order/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/generic/[^/]+/activation-letters/order/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/vasco-otp/devices/[^/]+/activation-letters/order/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/matrix/order/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/airlock-2fa/activation-letter-orders/[^/]+/?"))
			.build();
	}

	/**
	 * DELETE on cronto activation-codes/[^/]+ is also listed in unorderNewToken, so that request
	 * matches two actions. Top-level vasco-otp devices and airlock-2fa hardware tokens are removed
	 * here as well as per-user tokens.
	 */
	public static RestAction deleteToken() {
		return RestAction.builder()
			.action(Actions.deleteToken)
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/airlock-2fa/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/airlock-2fa/app-devices/[^/]+/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/airlock-2fa/hardware-devices/[^/]+/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/airlock-2fa/activation-letters/[^/]+/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/oath/(hotp|totp)/[^/]+/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/mtan/[^/]+/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/secret-questions/answers/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/secret-questions/[^/]+/answer/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/cronto/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/cronto/activation-codes/[^/]+/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/cronto/devices/[^/]+/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/generic/[^/]+/[^/]+/?"))
			.rule(Rule.of("DELETE", "/tokens/vasco-otp/devices/[^/]+/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/remember-me/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/oauth2/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/matrix/cards/[^/]+/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/x509/certificates/[^/]+/?"))
			.rule(Rule.of("DELETE", "/tokens/airlock-2fa/hardware-tokens/[^/]+/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/fido/credentials/[^/]+/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/account-links/[^/]+/?"))
			.build();
	}

	/**
	 * Paired with deactivateToken on the same paths with the verbs swapped. enable paths are POST
	 * here and DELETE there, while lock paths run the other way: DELETE on airlock-2fa/lock or a
	 * fido credential's lock activates.
	 */
	public static RestAction activateToken() {
		return RestAction.builder()
			.action(Actions.activateToken)
			.rule(Rule.of("POST", "/users/[^/]+/tokens/cronto/devices/[^/]+/enable/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/generic/[^/]+/[^/]+/enable/?"))
			.rule(Rule.of("POST", "/tokens/vasco-otp/devices/[^/]+/enable/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/matrix/usage/reset-unanswered-challenges/?"))
			.rule(Rule.of("POST", "/users/[^/]+/secret-questions/enable/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/airlock-2fa/lock/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/fido/credentials/[^/]+/lock/?"))
			.build();
	}

	/**
	 * Mirror of activateToken: DELETE on enable and POST on lock both deactivate, e.g. POST
	 * /users/u1/tokens/fido/credentials/c1/lock. It has no counterpart to the matrix reset rule.
	 */
	public static RestAction deactivateToken() {
		return RestAction.builder()
			.action(Actions.deactivateToken)
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/cronto/devices/[^/]+/enable/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/tokens/generic/[^/]+/[^/]+/enable/?"))
			.rule(Rule.of("DELETE", "/tokens/vasco-otp/devices/[^/]+/enable/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/secret-questions/enable/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/airlock-2fa/lock/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/fido/credentials/[^/]+/lock/?"))
			.build();
	}

	/**
	 * The mtan iak generate POST is excluded from editToken by that method's lookahead, leaving
	 * this rule to grant it.
	 */
	public static RestAction generateTokenIak() {
		return RestAction.builder()
			.action(Actions.generateTokenIak)
			.rule(Rule.of("POST", "/users/[^/]+/tokens/mtan/iak/generate/?"))
			.rule(Rule.of("POST", "/users/[^/]+/tokens/airlock-2fa/activation-letters/?"))
			.build();
	}

	/**
	 * Mixes reads and a DELETE of a single consent under one action, so managing consents includes
	 * listing them.
	 */
	public static RestAction manageOAuth2Consents() {
		return RestAction.builder()
			.action(Actions.manageOAuth2Consents)
			.rule(Rule.of("GET", "/users/[^/]+/oauth2/consents/?"))
			.rule(Rule.of("GET", "/users/[^/]+/oauth2/consent/authorization-servers/?"))
			.rule(Rule.of("DELETE", "/users/[^/]+/oauth2/consents/[^/]+/?"))
			.build();
	}

	/**
	 * Covers both the collection and a single message, each with an optional trailing slash.
	 */
	public static RestAction listMaintenanceMessages() {
		return RestAction.builder()
			.action(Actions.listMaintenanceMessages)
			.rule(Rule.of("GET", "/maintenance-messages/?"))
			.rule(Rule.of("GET", "/maintenance-messages/[^/]+/?"))
			.build();
	}

	/**
	 * Creation is a POST on the collection; editing is a PATCH on one message id.
	 */
	public static RestAction editMaintenanceMessage() {
		return RestAction.builder()
			.action(Actions.editMaintenanceMessage)
			.rule(Rule.of("POST", "/maintenance-messages/?"))
			.rule(Rule.of("PATCH", "/maintenance-messages/[^/]+/?"))
			.build();
	}

	public static RestAction deleteMaintenanceMessage() {
		return RestAction.builder()
			.action(Actions.deleteMaintenanceMessage)
			.rule(Rule.of("DELETE", "/maintenance-messages/[^/]+/?"))
			.build();
	}

	/**
	 * Beyond reading /license and /system, this view action also grants POST on license activate
	 * and validate.
	 */
	public static RestAction viewLicense() {
		return RestAction.builder()
			.action(Actions.viewLicense)
			.rule(Rule.of("GET", "/license/?"))
			.rule(Rule.of("GET", "/system/?"))
			.rule(Rule.of("POST", "/license/activate/?"))
			.rule(Rule.of("POST", "/license/validate/?"))
			.build();
	}

	/**
	 * [^/]+ takes exactly one segment, so /logs/app matches but /logs/app/x does not.
	 */
	public static RestAction viewLog() {
		return RestAction.builder()
			.action(Actions.viewLog)
			.rule(Rule.of("GET", "/logs/[^/]+/?"))
			.build();
	}

	public static RestAction listAdministrators() {
		return RestAction.builder()
			.action(Actions.listAdministrators)
			.rule(Rule.of("GET", "/administrators/?"))
			.build();
	}

	/**
	 * Same repeating-suffix form as viewUser, limited to password, lock and roles, e.g.
	 * /administrators/a1/roles/r2.
	 */
	public static RestAction viewAdministrators() {
		return RestAction.builder()
			.action(Actions.viewAdministrator)
			.rule(Rule.of("GET", "/administrators/[^/]+(/(password|lock|roles(/[^/]+)?)+)?/?"))
			.build();
	}

	public static RestAction createAdministrator() {
		return RestAction.builder()
			.action(Actions.createAdministrator)
			.rule(Rule.of("POST", "/administrators/?"))
			.build();
	}

	/**
	 * methods("DELETE") with a single argument yields just DELETE, the same as passing the
	 * literal.
	 */
	public static RestAction editAdministrator() {
		return RestAction.builder()
			.action(Actions.editAdministrator)
			.rule(Rule.of(methods("POST", "PUT"), "/administrators/[^/]+/roles/?"))
			.rule(Rule.of(methods("DELETE"), "/administrators/[^/]+/roles/[^/]+/?"))
			.rule(Rule.of("PATCH", "/administrators/[^/]+/context-data/?"))
			.build();
	}

	/**
	 * One segment only, so deeper DELETEs such as /administrators/a1/lock fall to
	 * unlockAdministrator.
	 */
	public static RestAction deleteAdministrator() {
		return RestAction.builder()
			.action(Actions.deleteAdministrator)
			.rule(Rule.of("DELETE", "/administrators/[^/]+/?"))
			.build();
	}

	/**
	 * Shares its path with unlockAdministrator; POST locks, DELETE unlocks.
	 */
	public static RestAction lockAdministrator() {
		return RestAction.builder()
			.action(Actions.lockAdministrator)
			.rule(Rule.of("POST", "/administrators/[^/]+/lock/?"))
			.build();
	}

	public static RestAction unlockAdministrator() {
		return RestAction.builder()
			.action(Actions.unlockAdministrator)
			.rule(Rule.of("DELETE", "/administrators/[^/]+/lock/?"))
			.build();
	}

	/**
	 * DELETE on the administrator's password with an optional trailing slash.
	 */
	public static RestAction deleteAdminPassword() {
		return RestAction.builder()
			.action(Actions.deleteAdministratorPassword)
			.rule(Rule.of("DELETE", "/administrators/[^/]+/password/?"))
			.build();
	}

	public static RestAction generateAdminPassword() {
		return RestAction.builder()
			.action(Actions.generateAdministratorPassword)
			.rule(Rule.of("POST", "/administrators/[^/]+/password/generate/?"))
			.build();
	}

	/**
	 * All GET rules, spanning tech clients, their API keys and subscriptions, plus single API keys
	 * and a subscription's plan usages.
	 */
	public static RestAction viewTechnicalClients() {
		return RestAction.builder()
			.action(Actions.viewTechnicalClients)
			.rule(Rule.of("GET", "/tech-clients/?"))
			.rule(Rule.of("GET", "/tech-clients/[^/]+/?"))
			.rule(Rule.of("GET", "/tech-clients/[^/]+/lock/?"))
			.rule(Rule.of("GET", "/tech-clients/[^/]+/api-keys/?"))
			.rule(Rule.of("GET", "/tech-clients/[^/]+/subscription/?"))
			.rule(Rule.of("GET", "/api-keys/[^/]+/?"))
			.rule(Rule.of("GET", "/subscriptions/[^/]+/plan-usages/?"))
			.build();
	}

	/**
	 * Deleting an API key or plan usage is granted here with DELETE on /api-keys/[^/]+ and
	 * /plan-usages/[^/]+, not under deleteTechnicalClient, which only matches /tech-clients/[^/]+.
	 */
	public static RestAction createEditTechnicalClient() {
		return RestAction.builder()
			.action(Actions.createEditTechnicalClient)
			.rule(Rule.of("POST", "/tech-clients/?"))
			.rule(Rule.of("PATCH", "/tech-clients/[^/]+/?"))
			.rule(Rule.of("POST", "/api-keys/?"))
			.rule(Rule.of(methods("DELETE", "PATCH"), "/api-keys/[^/]+/?"))
			.rule(Rule.of("POST", "/subscriptions/?"))
			.rule(Rule.of("POST", "/plan-usages/?"))
			.rule(Rule.of(methods("DELETE", "PATCH"), "/plan-usages/[^/]+/?"))
			.build();
	}

	public static RestAction deleteTechnicalClient() {
		return RestAction.builder()
			.action(Actions.deleteTechnicalClient)
			.rule(Rule.of("DELETE", "/tech-clients/[^/]+/?"))
			.build();
	}

	/**
	 * Locking applies to both tech clients and individual API keys with POST on their lock paths.
	 */
	public static RestAction lockTechnicalClient() {
		return RestAction.builder()
			.action(Actions.lockTechnicalClient)
			.rule(Rule.of("POST", "/tech-clients/[^/]+/lock/?"))
			.rule(Rule.of("POST", "/api-keys/[^/]+/lock/?"))
			.build();
	}

	/**
	 * Mirror of lockTechnicalClient with DELETE on the same two lock paths.
	 */
	public static RestAction unlockTechnicalClient() {
		return RestAction.builder()
			.action(Actions.unlockTechnicalClient)
			.rule(Rule.of("DELETE", "/tech-clients/[^/]+/lock/?"))
			.rule(Rule.of("DELETE", "/api-keys/[^/]+/lock/?"))
			.build();
	}

	/**
	 * A GET on one fixed script path under /adminapp, with no id segment or trailing slash
	 * variant.
	 */
	public static RestAction displayUserManagementExtensions() {
		return RestAction.builder()
			.action(Actions.displayUserManagementExtensions)
			.rule(Rule.of("GET", "/adminapp/user-management-extensions.js"))
			.build();
	}

	/**
	 * Joins verbs into the comma form that Rule.of takes for endpoints shared by several methods;
	 * methods("POST", "DELETE") gives POST,DELETE and a single argument comes back as itself.
	 */
	private static String methods(String... methods) {
		return String.join(",", methods);
	}
}
