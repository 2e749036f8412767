package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;
import com.vasco.message.exception.SecureMessagingSDKException;
import com.vasco.message.model.FormattedText;
import com.vasco.message.model.KeyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;

/**
 * Utils methods for building the vasco cronto content.
 */
public class VascoCrontoUtils {

    private static final String TEXT_FORMAT_TAG_PREFIX = "{";

    private static final String TEXT_FORMAT_TAG_SUFFIX = "}";

    private static final char TEXT_FORMAT_TAG_ESCAPE_CHAR = '\\';

    /**
     * details has the form "title&key=value&...". The first segment is the title (see
     * extractTitle) and is skipped unless details starts with '&'. The amount line, if any, is
     * always appended last.
     */
    public KeyValue[] extractMessageKeyValues(String details, String amount, String currency, String amountLabel) {
        // Empty tokens are dropped, so a leading '&' leaves no empty first element, and "a=1&&b=2"
        // gives two lines.
        String[] lines = StringUtils.split(details, "&");
        List<KeyValue> body = new ArrayList<>();

        // Start from index 0, if the details starts with '&' and with 1 if it doesn't start with '&'
        int start = Strings.CS.startsWith(details, "&") ? 0 : 1;

        for (int i = start; i < lines.length; i++) {
            // Splitting happens before URL decoding, so encoded '&' and '=' survive as text. For
            // "a=b=c" the value is only "b", and a segment without '=' gets an empty value.
            String[] pair = StringUtils.split(lines[i], "=");
            FormattedText key = formatText(CrontoUtils.urlDecode(pair[0]));
            FormattedText value = pair.length > 1 ? formatText(CrontoUtils.urlDecode(pair[1])) : formatText(null);
            body.add(new KeyValue(key, value));
        }

        // Added only for a non-blank amount, with the label defaulting to "Amount". For amount
        // "100.00" and currency "CHF" the value is "100.00 CHF".
        if (StringUtils.isNotBlank(amount)) {
            FormattedText amountKey = formatText(StringUtils.isBlank(amountLabel) ?
                    "Amount" : CrontoUtils.urlDecode(amountLabel));
            FormattedText amountValue = formatText(CrontoUtils.urlDecode(amount + " " + currency));
            body.add(new KeyValue(amountKey, amountValue));
        }

        return body.toArray(new KeyValue[0]);
    }

    /**
     * The title is the first '&' segment. It is empty when details begins with '&'.
     */
    public FormattedText extractTitle(String details) {
        if (Strings.CS.startsWith(details, "&")) {
            return formatText("");
        }
        String[] lines = StringUtils.split(details, "&");

        if (lines.length == 0) {
            return formatText("");
        }
        return formatText(CrontoUtils.urlDecode(lines[0]));
    }

    /**
     * pattern is the tag name matched against the upper-cased key. constant is the character
     * handed to FormattedText.
     */
    private enum TextColor {
        DEFAULT("DEFAULT_COLOR", ' '),
        RED("RED", 'R'),
        BLUE("BLUE", 'B'),
        GREEN("GREEN", 'G'),
        BLACK("BLACK", 'K');

        @Getter
        private final String pattern;

        @Getter
        private final char constant;

        TextColor(final String pattern, final char constant) {
            this.pattern = pattern;
            this.constant = constant;
        }
    }

    private enum TextAlignment {
        DEFAULT("DEFAULT_TEXT_ALIGNMENT", ' '),
        LEFT("LEFT", 'L'),
        CENTER("CENTER", 'C'),
        RIGHT("RIGHT", 'D');

        @Getter
        private final String pattern;

        @Getter
        private final char constant;

        TextAlignment(final String pattern, final char constant) {
            this.pattern = pattern;
            this.constant = constant;
        }
    }

    private static class TextHighlighting {

        private static final String BOLD_PATTERN = "BOLD";

        private static final String ITALIC_PATTERN = "ITALIC";

        private static final String INVERSE_PATTERN = "INVERSE";

        @Getter
        private boolean isBold = false;

        @Getter
        private boolean isItalic = false;

        @Getter
        private boolean isInverse = false;

        /**
         * Tries to set one of the highlighting styles based the given {@code pattern} string.
         *
         * @param pattern the highlighting pattern as an upper case string
         * @return {@code true} if the given {@code pattern} corresponds to one of the highlighting options, otherwise {@code false}
         */
        public boolean trySetHighlightingPattern(String pattern) {
            if (BOLD_PATTERN.equals(pattern)) {
                this.isBold = true;
                return true;
            }
            if (ITALIC_PATTERN.equals(pattern)) {
                this.isItalic = true;
                return true;
            }
            if (INVERSE_PATTERN.equals(pattern)) {
                this.isInverse = true;
                return true;
            }
            return false;
        }

    }

    /**
     * Each recognised tag sets the format of the whole text, not just the text after it. For color
     * and alignment the last tag wins, while highlighting flags accumulate, so "{BOLD}{ITALIC}"
     * gives both.
     */
    private static class TextFormatTagParser implements StringLookup {

        /**
         * Can be overwritten by the parser when it finds a color tag.
         */
        private TextColor textColor = TextColor.DEFAULT;

        /**
         * Can be overwritten by the parser when it finds a text align tag.
         */
        private TextAlignment textAlignment = TextAlignment.DEFAULT;

        /**
         * Can be overwritten by the parser when it finds a text highlighting tag.
         */
        private final TextHighlighting textHighlighting = new TextHighlighting();

        @Override
        public String lookup(String key) {

            // Returning null tells StringSubstitutor to leave the tag unresolved, so it stays in
            // the text as written.
            if (key == null) {
                return null;
            }

            // Upper-casing the key makes tags case-insensitive: "{red}" behaves like "{RED}".
            String keyUpper = key.toUpperCase(Locale.GERMAN);

            Optional<TextColor> colorForKey = Arrays.stream(TextColor.values())
                    .filter(c -> c.pattern.equals(keyUpper))
                    .findAny();
            if (colorForKey.isPresent()) {
                // color tags must be removed from the text
                textColor = colorForKey.get();
                return "";
            }

            Optional<TextAlignment> textAlignmentForKey = Arrays.stream(TextAlignment.values())
                    .filter(t -> t.pattern.equals(keyUpper))
                    .findAny();
            if (textAlignmentForKey.isPresent()) {
                // text align tags must be removed from the text
                textAlignment = textAlignmentForKey.get();
                return "";
            }

            // check remaining pattern (text highlighting)
            if (textHighlighting.trySetHighlightingPattern(keyUpper)) {
                // for highlighting tags, an empty string must be returned
                return "";
            }

            // key was not recognised, keep it as is
            return null;
        }

        /**
         * Creates a {@link FormattedText} from the given {@code text} with additional formatting applied accordingly.
         *
         * @param text the text to apply the formatting to
         * @return the formatted text as a {@link FormattedText}
         * @throws SecureMessagingSDKException if {@link FormattedText} cannot be instantiated
         */
        public FormattedText applyFormat(String text) throws SecureMessagingSDKException {
            // The whole text is upper-cased, so the resulting FormattedText never contains
            // lower-case letters.
            return new FormattedText(text.toUpperCase(Locale.GERMAN),
                    textHighlighting.isBold(),
                    textHighlighting.isItalic(),
                    textHighlighting.isInverse(),
                    textColor.getConstant(),
                    textAlignment.getConstant());
        }

    }

    /**
     * Creates a {@link FormattedText} based on the given {@code text} where the following tags are supported:
     * <ul>
     *     <li><strong>text bolding:</strong> {@code {BOLD} <some text> "}"</li>
     *     <li><strong>text italic:</strong> {@code {ITALIC} <some text> "}"</li>
     *     <li><strong>text inverse:</strong> {@code {INVERSE} <some text>} "}"</li>
     *     <li><strong>text color:</strong> {@code {RED} <some text> "}"</li>
     *     <li>{@code {BLUE} <some text> "}"</li>
     *     <li>{@code {GREEN} <some text> "}"</li>
     *     <li>{@code {BLACK} <some text> "}"</li>
     *     <li><strong>text alignment:</strong> {@code {LEFT} <some text> "}"</li>
     *     <li>{@code {CENTER} <some text> "}"</li>
     *     <li>{@code {RIGHT} <some text> "}"</li>
     * </ul>
     * If an unknown tag is found, the tag will be left as is in the text.
     *
     * @param text a String which may contain formatting tags
     * @return a {@link FormattedText}
     * @throws FailureException if {@link FormattedText} cannot be instantiated
     */
    private static FormattedText formatText(String text) {
        // With '{' and '}' as delimiters and '\' as escape, "\{RED}x" keeps "{RED}" as literal
        // text. "{bold}{red}Total" becomes bold red "TOTAL".
        try {
            if (StringUtils.isEmpty(text)) {
                // Null or empty text yields a default FormattedText without any parsing.
                return new FormattedText();
            }

            // A new parser is made on every call because it holds the style state collected from
            // one text.
            TextFormatTagParser tagParser = new TextFormatTagParser();

            // define custom parser with enabling tag escaping
            StringSubstitutor substitutor = new StringSubstitutor(tagParser, TEXT_FORMAT_TAG_PREFIX, TEXT_FORMAT_TAG_SUFFIX,
                    TEXT_FORMAT_TAG_ESCAPE_CHAR);
            String parsedText = substitutor.replace(text);
            return tagParser.applyFormat(parsedText);
        } catch (SecureMessagingSDKException e) {
            throw new FailureException("Failed to format text: " + e.getMessage(), e);
        }
    }

}
