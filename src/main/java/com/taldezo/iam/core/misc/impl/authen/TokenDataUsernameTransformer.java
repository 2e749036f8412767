/*
 * Maps an entered name to a user through the token store. The name must exactly match one
 * configured token field, optionally only among tokens of one type. transform builds the query
 * with createFilter, asks the token data provider for matches and collects the users assigned to
 * them. No match, a lookup error or tokens without assignments give a not-matched result. More
 * than one distinct user raises NotUniqueException, and exactly one user becomes the transformed
 * name.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Similar to the Context Data Username Transformer, this plugin tries to look up the user name in a specified field"
		+ " in the token database and returns the username of the user to whom this token is assigned.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TokenDataUsernameTransformer extends UsernameTransformer {

	@PluginProperty(description = "Token data provider to load the token data.",
			globalPluginReference = "globalTokenDataProvider",
			optional = false)
	private TokenDataProvider tokenDataProvider;

	/**
	 * createFilter checks this only for null; any non-null value is handed to filterType as the
	 * type to restrict to.
	 */
	@StringProperty(description = "Restricts the search to a specific token type. Leave empty to search all token types.",
			optional = false,
			suggestedValues = {"CERTIFICATE", "VASCO", "CRONTO"})
	private String tokenType;

	@EnumProperty(description = "Specifies the field of the token that has to exactly match the entered user name."
			+ " If a prefix or other modifications are necessary, chain this transformer after other transformers.",
			optional = false)
	private AvailableField dataField;

	@BooleanProperty(description = "With this flag the chaining of username transformers can be interrupted."
			+ " If it is enabled and this transformer successfully transformed the username, following username transformers are not executed.",
			defaultValue = "false",
			optional = true)
	private boolean stopAfterSuccessfulTransformation;

	private static final ELogger LOG = ELoggerFactory.getLogger(TokenDataUsernameTransformer.class);

	/**
	 * Builds the lookup query for one entered name: the optional type restriction first, then one
	 * field condition chosen by dataField. A constant added to AvailableField without a matching
	 * case here leaves the query with no field condition at all.
	 */
	private TokenDataProvider.TokenFilter createFilter(final String toFind) {
		TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter();

		if (tokenType != null) {
			filter.filterType(tokenType);
		}

		// Switching on a null dataField throws NullPointerException, so the property must be
		// configured before transform is called.
		switch(dataField) {
		case SERIAL_ID:
			filter = filter.filterSerialId(toFind);
			break;
		case GENERIC_DATA_ELEMENT_1:
			filter = filter.filterGenericDataElement1(toFind);
			break;
		case GENERIC_DATA_ELEMENT_2:
			filter = filter.filterGenericDataElement2(toFind);
			break;
		case GENERIC_DATA_ELEMENT_3:
			filter = filter.filterGenericDataElement3(toFind);
			break;
		case GENERIC_DATA_ELEMENT_4:
			filter = filter.filterGenericDataElement4(toFind);
			break;
		case GENERIC_DATA_ELEMENT_5:
			filter = filter.filterGenericDataElement5(toFind);
			break;
		case GENERIC_DATA_ELEMENT_6:
			filter = filter.filterGenericDataElement6(toFind);
			break;
		case GENERIC_DATA_ELEMENT_7:
			filter = filter.filterGenericDataElement7(toFind);
			break;
		case GENERIC_DATA_ELEMENT_8:
			filter = filter.filterGenericDataElement8(toFind);
			break;
		case GENERIC_DATA_ELEMENT_9:
			filter = filter.filterGenericDataElement9(toFind);
			break;
		case GENERIC_DATA_ELEMENT_10:
			filter = filter.filterGenericDataElement10(toFind);
			break;
		case GENERIC_DATA_ELEMENT_11:
			filter = filter.filterGenericDataElement11(toFind);
			break;
		case GENERIC_DATA_ELEMENT_12:
			filter = filter.filterGenericDataElement12(toFind);
			break;
		case TRACKING_ID:
			filter = filter.filterTrackingId(toFind);
			break;
		}

		return filter;
	}

	@Override
	public UsernameTransformationResult transform(String original) throws NotUniqueException, NotFoundException {
		TokenDataProvider.TokenFilter filter = createFilter(original);

		List<TokenBean> tokens;
		// A persistence failure gives the same not-matched result as an unknown name; the cause
		// only reaches the debug log.
		try {
			tokens = tokenDataProvider.get(filter);
		} catch (PersisterException e) {
			LOG.debug("PersisterException while trying to lookup token for username transformation: " + e.getMessage());
			return UsernameTransformationResult.createNotMatchedResult();
		}

		// A null list from the provider is handled the same as an empty one.
		if ((tokens == null) || tokens.isEmpty()) {
			LOG.debug("No matching token found for username transformation.");
			return UsernameTransformationResult.createNotMatchedResult();
		} else {

			// The set collapses duplicates. Two matching tokens both assigned to "alice" yield
			// {alice}, which is a successful match. Tokens assigned to "alice" and "bob" yield two
			// names and the exception below.
			Set<String> userNames = new HashSet<>();

			for (TokenBean t : tokens) {
				for (TokenAssignment ta : t.getAssignments()) {
					userNames.add(ta.getUser());
				}
			}

			// Matching tokens exist, but none has an assigned user to return.
			if (userNames.isEmpty()) {
				LOG.debug("Found " + tokens.size() + " matching tokens but none are assigned to a user.");
				return UsernameTransformationResult.createNotMatchedResult();
			}

			// Ambiguity is an error, not a non-match, because the name matched tokens of different
			// users; the message lists all of them.
			if (userNames.size() > 1) {
				throw new NotUniqueException("Found more than one user matching the criterium: " + userNames);
			}

			// The one remaining name is returned with the configured flag that decides whether
			// later transformers still run.
			return new UsernameTransformationResult(userNames.iterator().next(), stopAfterSuccessfulTransformation);
		}
	}

	/**
	 * Token fields that can be compared with the entered name; each constant maps to one filter
	 * method in createFilter.
	 */
	private enum AvailableField {
		SERIAL_ID,
		GENERIC_DATA_ELEMENT_1,
		GENERIC_DATA_ELEMENT_2,
		GENERIC_DATA_ELEMENT_3,
		GENERIC_DATA_ELEMENT_4,
		GENERIC_DATA_ELEMENT_5,
		GENERIC_DATA_ELEMENT_6,
		GENERIC_DATA_ELEMENT_7,
		GENERIC_DATA_ELEMENT_8,
		GENERIC_DATA_ELEMENT_9,
		GENERIC_DATA_ELEMENT_10,
		GENERIC_DATA_ELEMENT_11,
		GENERIC_DATA_ELEMENT_12,
		TRACKING_ID
	}

}
