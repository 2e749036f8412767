package com.taldezo.iam.flow.shared.domain.model.message;

import com.taldezo.iam.base.misc.message.GrowableMessageFormat;
import com.taldezo.iam.base.misc.message.MessageTemplate;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Message template with values which will be encoded first before inserting into the message. This is required to make sure that typography
 * characters in user input are not transformed by the message format.
 * <p>
 * This class uses a little trick to mark the inserted values with markers, and uses these markers to decide which parts of the string
 * have to be encoded. The markers are subsequently removed.
 *
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressFBWarnings(value = "REDOS", justification = "Patterns do not contain nested repetitions")
public final class EncodingMessageTemplate {

	/**
	 * Matches format variables.
	 */
	private static final Pattern MESSAGE_FORMAT_VARIABLE = Pattern.compile("");

	private static final String MARKER_LEFT = "", MARKER_RIGHT = "";
	private static final Pattern MARKERS_PATTERN = Pattern.compile(Pattern.quote(MARKER_LEFT) + "" + Pattern.quote(MARKER_RIGHT));

	/**
	 * Template string where all variable segments are enclosed by markers to make the positions of variables findable after resolving all
	 * variables.
	 */
	private final String templateWithMarkers;
	/**
	 * Values of the message.
	 */
	private final Object[] values;
	private final int extraChars;
	private final Function<String, String> encoder;

	/**
	 * Creates an {@link EncodingMessageTemplate}.
	 *
	 * @param original original message template
	 * @param encoder  additional encoder for the values
	 * @return new {@link EncodingMessageTemplate}
	 */
	public static EncodingMessageTemplate encodingMessageTemplate(final MessageTemplate original, final Function<String, String> encoder) {
		final String withMarkers = addMarkers(original.getTemplate());
		final int extraChars = withMarkers.length() - original.getTemplate().length();
		return new EncodingMessageTemplate(withMarkers, original.getValues(), extraChars, encoder);
	}

	/**
	 * Formats a growable message up to a maximum length. The values will be properly encoded.
	 *
	 * @param maxLength maximum length of the result
	 * @return formatted message
	 */
	public Optional<String> formatGrowableMessage(final int maxLength) {
		final GrowableMessageFormat messageFormat = new GrowableMessageFormat(templateWithMarkers, maxLength + extraChars);
		return messageFormat.formatMaximalString(values).map(this::removeMarkersAndEncode);
	}

	/**
	 * Formats the message without bound on the length. The values will be properly encoded.
	 *
	 * @return formatted message
	 */
	public String formatMessage() {
		final GrowableMessageFormat messageFormat = new GrowableMessageFormat(templateWithMarkers, Integer.MAX_VALUE);
		return messageFormat.formatMaximalString(values).map(this::removeMarkersAndEncode).orElseThrow();
	}

	/**
	 * Removes the markers and encodes all encoded parts.
	 *
	 * @param message message with markers
	 * @return final message
	 */
	private String removeMarkersAndEncode(final String message) {
		final Matcher matcher = MARKERS_PATTERN.matcher(message);
		final StringBuilder builder = new StringBuilder();
		while (matcher.find()) {
			final String variable = matcher.group(1);
			matcher.appendReplacement(builder, Matcher.quoteReplacement(encoder.apply(variable)));
		}
		matcher.appendTail(builder);
		return builder.toString();
	}

	/**
	 * Adds markers to the a message format.
	 *
	 * @param template message
	 * @return message with markers
	 */
	private static String addMarkers(final String template) {
		return MESSAGE_FORMAT_VARIABLE.matcher(template).replaceAll("");
	}

}
