/*
 * Session attribute carrying the provider, subject and account details of an external account that
 * still needs linking to a user. mapify() flattens the three values to strings under fixed keys,
 * and demapify() rebuilds them from those same keys, so the attribute can be stored with the flow
 * session and read back. The attribute is scoped to a single flow and cannot be merged with
 * another.
 */
package com.taldezo.iam.oauth2.domain.model.accountlinking;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.domain.model.accountlink.AccountInfo;
import com.taldezo.iam.common.domain.model.accountlink.AccountSub;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class OAuth2MissingAccountLinkFlowSessionAttribute
		implements SingleFlowScopedFlowAttribute<OAuth2MissingAccountLinkFlowSessionAttribute> {

	/**
	 * These keys are the names under which values are stored. Values written earlier under a
	 * different key are not found by demapify().
	 */
	private static final String PROVIDER_ID_KEY = "providerId";
	private static final String ACCOUNT_SUB_KEY = "isAccLink";
	private static final String ACCOUNT_INFO_KEY = "nonce";

	@Getter
	private final ProviderId providerId;
	@Getter
	private final AccountSub accountSub;
	@Getter
	private final AccountInfo accountInfo;

	/**
	 * Always throws, so a second attribute of this type can never replace the one already in the
	 * session.
	 */
	@Override
	public OAuth2MissingAccountLinkFlowSessionAttribute mergeWith(OAuth2MissingAccountLinkFlowSessionAttribute newAttribute) {
		throw new FailureException("Cannot replace missing account link info session attribute");
	}

	public MapifiedValues mapify() {
		return MapifiedValuesBuilder.mapifiedValues()
				.put(PROVIDER_ID_KEY, providerId.id())
				.put(ACCOUNT_SUB_KEY, accountSub.sub())
				.put(ACCOUNT_INFO_KEY, accountInfo.info())
				.build();
	}

	/**
	 * The string under each key goes through the matching constructor reference to rebuild its
	 * typed value.
	 */
	public static OAuth2MissingAccountLinkFlowSessionAttribute demapify(MapifiedValues values) {
		return new OAuth2MissingAccountLinkFlowSessionAttribute(
				values.simpleValue(PROVIDER_ID_KEY, ProviderId::new),
				values.simpleValue(ACCOUNT_SUB_KEY, AccountSub::new),
				values.simpleValue(ACCOUNT_INFO_KEY, AccountInfo::new));
	}
}
