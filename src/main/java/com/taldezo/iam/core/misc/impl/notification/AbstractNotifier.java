package com.taldezo.iam.core.misc.impl.notification;

import com.taldezo.iam.core.misc.format.ExtendedMessageFormatReplacer;
import com.taldezo.iam.core.misc.format.FormatterException;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.Strings;

/**
 * Base for notifiers that fill message templates from a variable bean and from user context data.
 */
public abstract class AbstractNotifier {

	/**
	 * Replaces the variables defined by the notifierVariableBean and the placeholders from the contextDataMap.
	 *
	 * @param notifierVariableBean bean holding variables and replacement values. May be null.
	 * @param contextDataMap attribute map, will be used to replace placeholders. May be null.
	 * @param locale used to format dates, times and numbers. May be null.
	 * @return message with replaced variables. Might return null if the message is null.
	 * @throws FormatterException problems with reading or formatting the context data
	 */
	protected String replaceVariables(String message, AbstractNotifierVariableBean notifierVariableBean, Map<String, Object> contextDataMap,
			Locale locale) throws FormatterException {
		// Order matters here. Bean values are inserted first, so any text they bring in is also
		// scanned for context data placeholders.
		message = replaceNotifierVariableBeanVariables(message, notifierVariableBean);
		message = replaceContextDataVariables(message, contextDataMap, locale);

		return message;
	}

	/**
	 * @param contextDataMap attribute map, will be used to replace placeholders. May be null.
	 * @param locale used to format dates, times and numbers. May be null.
	 * @return message where placeholders are replaced by context data attributes
	 * @throws FormatterException problems with reading or formatting the context data
	 */
	protected String replaceContextDataVariables(String message, Map<String, Object> contextDataMap, Locale locale) throws FormatterException {
		// With no map or no locale, the message is returned unchanged and its placeholders stay in
		// the text.
		if (contextDataMap != null && locale != null) {
			message = ExtendedMessageFormatReplacer.replacePlaceholders(message, contextDataMap, locale);
		}

		return message;
	}

	protected String replaceNotifierVariableBeanVariables(final String message, final AbstractNotifierVariableBean notifierVariableBean) {
		if (notifierVariableBean != null) {
			String replacedMessage = message;
			for (NotifierVariableInterface variable : notifierVariableBean.getVariables()) {
				// Case-sensitive literal replacement of every occurrence. For example, key
				// "$USERNAME$" with value "alice" turns "Hi $USERNAME$" into "Hi alice". A
				// variable with a null value leaves its key in the text, and a null message stays
				// null.
				replacedMessage = Strings.CS.replace(replacedMessage, variable.getKey(), notifierVariableBean.getValue(variable));
			}

			return replacedMessage;
		}

		return message;
	}
}
