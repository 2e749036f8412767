/*
 * Deletes tokens of a configured set of types from persistence when a user is deleted.
 * handleUserDeleted queries the TokenDataProvider once per configured type and gathers all
 * matches. It then removes each match with an audit entry and, if anything was removed, writes one
 * user-trail summary. The containsMultiAssignmentTokens flag chooses which user filter the lookups
 * use. A configuration validator refuses setups that list the Vasco type without that flag.
 */
package com.taldezo.iam.core.misc.tokenservice;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic token service usually used for MTAN, SECRETQUESTION and CERTIFICATE tokens. Wont work with Cronto and most
 * likely not with Vasco tokens.
 * 
 */
@Plugin(description = "Generic token service for token types that don't require special treatment. Note that Vasco and Cronto token require special workflows and therefore the dedicated Token Services must be configured for those types.")

@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GenericTokenService implements TokenService {
	
	/**
	 * Serves both the per-type lookups and the removals.
	 */
	@PluginProperty(description = "Plugin to load, save and delete tokens on persistence.", optional = false, globalPluginReference = "globalTokenDataProvider")
	private TokenDataProvider tokenDataProvider;
	
	/**
	 * Property key the validator uses to read the typesToHandle value.
	 */
	private static final String TYPES_TO_HANDLE_PROPERTY = "typesToHandle";
	/**
	 * Must hold at least one type and defaults to four; each entry becomes one type-filtered query
	 * in handleUserDeleted.
	 */
	@StringListProperty(description = "Token types to be handled by this token service.", 
			exampleElements = {"MTAN", "SECRETQUESTION", "CERTIFICATE", "OAUTH2"}, defaultValue = { "MTAN",
					"SECRETQUESTION", "CERTIFICATE" , "OAUTH2"}, optional = true, minElements = 1)
	@SuppressWarnings("FieldCanBeLocal")
	@Singular("typesToHandle")
	private List<String> typesToHandle;
	
	/**
	 * Property key the validator uses to read the multi-assignment flag.
	 */
	private static final String CONTAINS_MULTI_ASSIGNMENT_TOKENS_PROPERTY = "containsMultiAssignmentTokens";
	/**
	 * Decides in findTokens whether the multi-assignment or the single-user filter is used; it
	 * defaults to false.
	 */
	@BooleanProperty(description = "<p>Enable if any of the tokens managed by this service can be assigned to more than one user simultaneously. This results in less efficient database queries but is necessary for those tokens.</p><p>All tokens currently managed by IAM are assigned to only a single user, with the exception of Vasco OTP tokens.</p>",
			defaultValue = "false", optional = true)
	private boolean containsMultiAssignmentTokens;
	
	/**
	 * Reads both values through the property value readers rather than the fields, so it runs
	 * without an instance. For example, a type list containing the Vasco id with the flag at its
	 * default false fails on the flag property. The same list with the flag set passes, and a list
	 * without the Vasco id passes either way.
	 */
	@ConfigurationValidator
	static void ensureMultiAssignWhenVascoIsUsed(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, Environment valenv)
			throws PropertyConstraintViolationException, PropertyTypeMismatchException {
		List<String> typesToHandle = StringListPropertyValueReader.effectiveStringListConfigValue(config,
				TYPES_TO_HANDLE_PROPERTY, env, context);
		boolean containsMultiAssignmentTokens = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
				CONTAINS_MULTI_ASSIGNMENT_TOKENS_PROPERTY, env, context);
		
		if (typesToHandle.contains(KnownTokenTypes.VASCO.getId()) && !containsMultiAssignmentTokens) {
			throw new PropertyConstraintViolationException(CONTAINS_MULTI_ASSIGNMENT_TOKENS_PROPERTY, config,
					env, context,
					"Vasco tokens can be assigned to multiple users. Therefore this flag must be enabled when using "
					+ "Vasco tokens. Preferably tough, a Vasco Token Service should be configured to manage those "
					+ "tokens correctly.");
		}
	}

	@Override
	public void handleUserDeleted(String username, String admin) throws TokenServiceException {
		// All lookups finish before any removal, so a persistence error during lookup aborts with
		// nothing deleted.
		List<TokenBean> tokensToDelete = new ArrayList<>();
		for (String type : typesToHandle) {
			tokensToDelete.addAll(findTokens(username, type));
		}
		
		// A removal failure ends the loop; tokens already removed stay removed and no trail
		// summary is written.
		for (TokenBean token : tokensToDelete) {
			removeToken(token, admin);
		}
		
		// The summary counts every collected token. For example, two MTAN tokens and one
		// CERTIFICATE token give "3 tokens deleted when user was deleted by <admin>", and when
		// none are found nothing is logged.
		if( ! tokensToDelete.isEmpty()) {
			UserTrailLogger.log(username, tokensToDelete.size() + " tokens deleted when user was deleted by " + admin);
		}
	}
	
	
	private List<TokenBean> findTokens(String username, String type) throws TokenServiceException {
		TokenFilter filter;
		// Tokens that can belong to several users need the multi-assignment user filter, which the
		// flag's description calls less efficient.
		if(containsMultiAssignmentTokens) {
			filter = new TokenFilter().filterUserForMultiassignmentTokens(username).filterType(type);
		} else {
			filter = new TokenFilter().filterSingleUser(username).filterType(type);
		}
		
		try {
			return tokenDataProvider.get(filter);
		} catch (PersisterException e) {
			// Lookup failures are wrapped without an added message.
			throw new TokenServiceException(e);
		}
	}
	
		
	private void removeToken(TokenBean token, String admin)  throws TokenServiceException {
		try {	
			tokenDataProvider.removeToken(token);
			// The audit entry is written only after the removal succeeded.
			AuditLogger.log(getClass(), describeToken(token) + " removed by \"" + admin + "\"");
		} catch (PersisterException e) {
			throw new TokenServiceException(e);
		}
	}
	
	/**
	 * Used only for the audit text, naming the token's type and ID.
	 */
	private String describeToken(TokenBean token) {
		return "Token of type \"" + token.getType() + "\" with ID \"" + token.getTokenId() + "\"";
	}

}
