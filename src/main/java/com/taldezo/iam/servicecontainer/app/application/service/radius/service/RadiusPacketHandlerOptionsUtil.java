/*
 * Turns a multiple-choice authentication step into Radius text and back. options reads the offered
 * ChoiceTokens from an AuthenticationResult, chooseMessageFromOptionsMessage renders them as a
 * numbered list, and createSelectionCredential maps the user's numeric reply to the chosen token.
 * Numbering is 1-based both ways, so the list later read through getChoices must be in the same
 * order as the rendered one.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.service;

import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.ChoiceToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.authen.credential.SelectionCredentialImpl;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * <p>Radius Packet handling specific to Authentication Options.
 */
final class RadiusPacketHandlerOptionsUtil
{

	/**
	 * Separator for choice text
	 */
	private static final String CHOICE_SEPARATOR = " ";

	private RadiusPacketHandlerOptionsUtil()
	{
		throw new AssertionError();
	}

	/**
	 * Create a {@link SelectionCredentialImpl} if the specified password string is an
	 * integer denoting one of the offered choices.
	 */
	static Optional<Credential> createSelectionCredential(final Optional<String> passwordOrResponse, AuthenticationState authStateFromRequest)
	{
		// An absent reply, a non-integer reply or a number outside 1..size all yield empty rather
		// than an error, so the caller can treat the reply as an ordinary password or response.
		if (passwordOrResponse.isEmpty())
		{
			return Optional.empty();
		}
		final int selection;
		try
		{
			selection = Integer.parseInt(passwordOrResponse.get());
		}
		catch (NumberFormatException e)
		{
			return Optional.empty();
		}
		final List<ChoiceToken> options = authStateFromRequest.getChoices();
		// Choices are shown from 1, so with three options only 1, 2 and 3 pass; a reply of 2 picks
		// index 1. The state must already hold a choices list, since size() is called on it.
		if (selection < 1 || selection > options.size())
		{
			return Optional.empty();
		}
		else
		{
			// Records the chosen number on the state as a side effect before returning the
			// credential.
			authStateFromRequest.setSelectedOption(Optional.of(selection));
			return Optional.of(new SelectionCredentialImpl(options.get(selection - 1).getId()));
		}
	}

	static String chooseMessageFromOptionsMessage(final String choiceMessage,
			final List<ChoiceToken> options) {
		final StringBuilder choiceMsgBuilder = new StringBuilder(choiceMessage);
		int optionNumber = 1;

		final List<String> choiceStrings = new ArrayList<>();
		for (ChoiceToken option : options)
		{
			choiceStrings.add(buildChoiceText(option, optionNumber++));
		}
		return joinOnSeparatorAndAppendToBuilder(choiceStrings, choiceMsgBuilder);
	}

	/**
	 * Return the options offered for a user choice.
	 */
	@SuppressWarnings("unchecked")
	static List<ChoiceToken> options(final AuthenticationResult authenticationResult) {
		final List<ChoiceToken> options = (List<ChoiceToken>) authenticationResult.getContextDataContainer().get(
				"authOptionsForUserChoice");
		// Fails with NullPointerException when the context lacks the "authOptionsForUserChoice"
		// entry; the cast is unchecked, so a wrong element type only shows when elements are used.
		Objects.requireNonNull(options, "Options for user choice are not set!");
		return options;
	}

	private static String buildChoiceText(ChoiceToken choice, final int choiceIndex)
	{
		// Falls back to the token id when the description is null or empty, giving for example "2)
		// " followed by the id.
		return String.format("%d) %s", choiceIndex, Strings.isNullOrEmpty(choice.getDesc()) ? choice.getId() : choice.getDesc());
	}

	private static String joinOnSeparatorAndAppendToBuilder(List<String> choices, StringBuilder builder)
	{
		// Items are appended right after the prefix with no separator before the first, so "Pick:"
		// with options A and B gives "Pick:1) A 2) B".
		return Joiner.on(CHOICE_SEPARATOR).appendTo(builder, choices).toString();
	}
}
