package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;

import java.util.List;

/**
 * Processes the choice tokens offered to the named user and returns the resulting list.
 */
public interface UserChoiceFilter<T extends AuthenticationFailed.ChoiceToken> {

	/**
	 * Gives the filter the opportunity to process the user choices.
	 */
	List<T> processUserChoices(String username, List<T> choices) throws AuthenticatorException;
}
