/*
 * Removes a user's Cronto data when the user is deleted. handleUserDeleted first deletes the
 * user's Cronto account through the CrontoHandler. It then asks the handler for the user's device
 * and letter tokens and deletes each one through deleteToken. deleteToken sends account tokens to
 * the handler and every other Cronto token to the TokenDataProvider, then writes audit and
 * user-trail entries. Both collaborators are required plugin properties bound to global plugin
 * references, and the Lombok builder and constructors also allow creating the service by hand.
 */
package com.taldezo.iam.core.misc.tokenservice;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * Token service for Cronto tokens. This plugin is responsible for deleting Cronto tokens upon user deletion.
 * 
 */
@Plugin(description = "Services for Cronto tokens.")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CrontoTokenService implements TokenService {
	
	private static final ELogger LOG = ELoggerFactory.getLogger(CrontoTokenService.class);

	/**
	 * Read through its getter in deleteToken and directly in the user-deletion path; it deletes
	 * accounts and lists a user's account, devices and letters.
	 */
	@PluginProperty(description = "Plugin to manage a user's Cronto tokens.", optional = false, globalPluginReference = "globalCrontoSettings")
	@Getter
	private CrontoHandler crontoHandler;
	
	/**
	 * Used only for Cronto tokens that are not accounts, whose delegate is removed from
	 * persistence.
	 */
	@PluginProperty(description = "Plugin to load Tokens from persistence.", optional = false, globalPluginReference = "globalTokenDataProvider")
	private TokenDataProvider tokenDataProvider;
	
	/**
	 * Deletes the given Cronto token without taking care of the user entities.
	 * 
	 * @param token the token.
	 * @param admin username of administrator, needed for tracking.
	 * @throws TokenServiceException if a Cronto related exception occurs.
	 */
	public void deleteToken(Token token, String admin) throws TokenServiceException {
		// A non-Cronto token is rejected with an unchecked IllegalArgumentException, not a
		// TokenServiceException.
		if(token instanceof CrontoToken) {
			CrontoToken inMemoryToken = (CrontoToken) token;
			try {
				if(inMemoryToken instanceof CrontoAccountToken) {
					CrontoHandler ch = getCrontoHandler();
					ch.deleteAccount((CrontoAccountToken) inMemoryToken);
				}
				else {
					// Device and letter tokens are removed through their persisted delegate rather
					// than through the handler.
					tokenDataProvider.removeToken(token.getDelegate());
				}
				// Logging runs only after removal returned normally, so a failed deletion leaves
				// no deletion entry.
				logTokenDeletion(inMemoryToken, admin);
			} catch (Exception e) {
				// Any exception from removal or logging, checked or unchecked, is logged and
				// wrapped, so callers only ever see TokenServiceException from this block.
				LOG.error(LogTypes.SERVER_INFO_SYS, "could not delete token \"" + inMemoryToken + "\"", e);
				throw new TokenServiceException("CrontoTokenManager: failed to delete token " + inMemoryToken, e);
			}
		}
		else {
			throw new IllegalArgumentException("Expected token of type CrontoToken, got " + token.getClass());
		}
	}
	
	private void logTokenDeletion(CrontoToken inMemoryToken, String admin) {
		// The message text comes from the token's toString.
		String message = inMemoryToken + " deleted";
		AuditLogger.log(CrontoTokenService.class, message);
		UserTrailLogger.log(admin, message);
		// The owner's trail also names the administrator; for example, a deletion by admin "x"
		// adds "<token> deleted by administrator x" for the owning user.
		UserTrailLogger.log(inMemoryToken.getUserId().getValue(), message + " by administrator " + admin);
	}
	
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Deletes all tokens and the Cronto user account associated with the given user.
	 */
	@Override
	public void handleUserDeleted(String username, String adminname) throws TokenServiceException {
		// The account goes first, and the second pass then deletes only the device and letter
		// tokens the handler still returns for the user.
		deleteAccount(username, adminname);
		deleteRemainingTokens(username, adminname);
	}
	
	private void deleteRemainingTokens(String username, String adminname) throws TokenServiceException {
		// A failure on any token propagates at once, so later devices and all letters stay in
		// place.
		for(CrontoDeviceToken token : crontoHandler.getAllDevicesForUser(UserId.userId(username))) {
			deleteToken(token, adminname);
		}
		
		for(CrontoLetterToken token : crontoHandler.getAllLettersForUser(UserId.userId(username))) {
			deleteToken(token, adminname);
		}
	}
	
	private void deleteAccount(String username, String adminUser) throws TokenServiceException {
		try {
			// A user without an account is not an error; deletion and logging are simply skipped.
			Optional<? extends CrontoAccountToken> account = crontoHandler.getAccountForUser(UserId.userId(username));
			if(account.isPresent()) {
				crontoHandler.deleteAccount(account.get());
				AuditLogger.log(CrontoTokenService.class, "\"" + adminUser
						+ "\" deleted Cronto account and all associated tokens for user \"" + username + "\".");
				UserTrailLogger.log(username, "Cronto account and all associated tokens deleted by " + adminUser);
			}
		} catch (PersisterException e) {
			// Only PersisterException is translated here, and unchecked exceptions from the
			// handler pass through unchanged.
			throw new TokenServiceException("Problem with token persister: " + e.getMessage(), e);
		}
	}
}
