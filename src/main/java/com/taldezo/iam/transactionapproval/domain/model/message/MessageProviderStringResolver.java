/*
 * Builds message templates for the current locale from translation keys. It fills ${name}
 * variables with string values and turns ${name,...} variables into indexed parameters. Both steps
 * fetch values from MessageDataProvider and throw MessageFormattingException when a variable has
 * no value. The key itself has its plain variables resolved before lookup, so one key pattern can
 * select different resources.
 */
package com.taldezo.iam.transactionapproval.domain.model.message;

import com.taldezo.iam.base.misc.message.MessageFormattingException;
import com.taldezo.iam.base.misc.message.MessageTemplate;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageProviderStringResolver
{
	private final Provider<StringResourceProvider> stringResourceProvider;
	private final Provider<CurrentLocale> currentLocale;
	private final Provider<MessageDataProvider> valueProvider;
	/**
	 * Matches only the opening of a growable variable, up to the comma, so the format part after
	 * the comma stays in place.
	 */
	private final static Pattern GROWABLE_VARIABLE_PATTERN = Pattern.compile("\\$\\{([a-zA-Z][a-zA-Z0-9]*),");
	private final static Pattern TEMPLATE_VARIABLE_PATTERN = Pattern.compile("\\$\\{([a-zA-Z][a-zA-Z0-9]*)}");
	private final static String TOKEN_VARIABLE_EXTERN = "${TOKEN}";
	private final static String TOKEN_VARIABLE_INTERN = "$TOKEN$";

	@Inject
	public MessageProviderStringResolver(Provider<StringResourceProvider> stringResourceProviderProvider, Provider<CurrentLocale> locale,
		Provider<MessageDataProvider> valueProvider)
	{
		this.stringResourceProvider = stringResourceProviderProvider;
		this.currentLocale = locale;
		this.valueProvider = valueProvider;
	}

	/*
	 * Resolves the template for the key and turns growable variables (eg. ${name,...}) into
	 * indexed parameters of a com.taldezo.iam.base.misc.message.MessageTemplate.
	 */
	public MessageTemplate getMessageTemplateInGrowableFormat(String messageTranslationKey)
	{
		// Resolving the key first lets a key like msg.${type} pick a resource according to the
		// variable's value.
		String finalTemplateKey = replaceNonGrowableVariables(messageTranslationKey);
		String messageTemplate = getStringResourceForKey(finalTemplateKey)
			.map(this::replaceToken)
			.orElseThrow(() -> new MessageFormattingException("No message template found for key '" + finalTemplateKey + "'."));
		String messageTemplateWithFixValues = replaceNonGrowableVariables(messageTemplate);
		Matcher matcher = GROWABLE_VARIABLE_PATTERN.matcher(messageTemplateWithFixValues);
		StringBuilder builder = new StringBuilder();
		ArrayList<Object> values = new ArrayList<>();
		int index = 0;
		final MessageDataProvider data = valueProvider.get();
		while (matcher.find())
		{
			String variable = matcher.group(1);
			values.add(data.getValueForKey(variable).orElseThrow(missingParameterValue(variable)));
			// For example, "Pay ${amount,number}" becomes "Pay {0,number}" with the amount value
			// at index 0 of values, so each index stays in step with its list position.
			matcher.appendReplacement(builder, "{" + index + ",");
			index++;
		}
		matcher.appendTail(builder);
		return MessageTemplate.fromIndexedParameters(builder.toString(), values.toArray());
	}

	/*
	 * Replaces plain variables (eg. ${unqualifiedUsername}) with their string values; these
	 * can never be swapped with a growable, non-string value.
	 */
	String replaceNonGrowableVariables(String key)
	{
		Matcher matcher = TEMPLATE_VARIABLE_PATTERN.matcher(key);
		final MessageDataProvider data = valueProvider.get();
		StringBuilder stringBuilder = new StringBuilder();
		while (matcher.find())
		{
			final String variable = matcher.group(1);
			// The cast throws ClassCastException for a non-string value such as the Now date,
			// since such values belong in growable variables.
			final String value = data.getValueForKey(variable).map(String.class::cast).orElseThrow(missingParameterValue(variable));
			// quoteReplacement stops a $ or backslash in the value from being read as a group
			// reference.
			matcher.appendReplacement(stringBuilder, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(stringBuilder);
		return stringBuilder.toString();
	}

	private String replaceToken(String template)
	{
		return template.replace(TOKEN_VARIABLE_EXTERN, TOKEN_VARIABLE_INTERN);
	}

	public Optional<String> getStringResourceForKey(String key)
	{
		return stringResourceProvider.get().translateResourceKey(currentLocale.get().get(), key);
	}

	private Supplier<MessageFormattingException> missingParameterValue(String variable)
	{
		return () -> new MessageFormattingException("Cannot find value for variable \"" + variable + "\"");
	}
}
