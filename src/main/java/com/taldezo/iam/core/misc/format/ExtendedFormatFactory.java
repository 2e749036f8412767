package com.taldezo.iam.core.misc.format;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;

import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.text.ExtendedMessageFormat;
import org.apache.commons.text.FormatFactory;

/**
 * A factory for MessageFormat that adds two additional formats, one to (optionally) insert a
 * linebreak character, and one to (optionally) add any other string after a nonempty value.
 */
@SuppressWarnings("CPD-START")
public final class ExtendedFormatFactory {

  private static final ELogger LOG = ELoggerFactory.getLogger(ExtendedFormatFactory.class);

  /** Enum with the one or two additional formats that are added to the {@link MessageFormat}. */
  public enum ExtendedFormatType implements FormatFactory {
    /** Inserts a line-break character after all nonempty values. */
    ADD_LINE_BREAK("addLineBreak") {
      @Override
      public Format getFormat(String arguments, Locale locale) {
        return new InsertLineBreakFormat();
      }
    },
    /**
     * Inserts a string after a nonempty value (e.g. "<code>{theName,addString,": "}</code>" to
     * insert ": " after the value of "theName", if it is nonempty)
     */
    ADD_STRING("addString") {
      @Override
      public Format getFormat(String arguments, Locale locale) {
        if (StringUtils.isNotEmpty(arguments)) {
          // Quotes are stripped only if the argument both starts and ends with one. The length
          // check keeps a lone `"` from counting as both. Example: `": "` (with its quotes)
          // becomes `: ` (colon, space).
          if (arguments.length() >= 2 // may be surrounded by quotes
              && Strings.CS.startsWith(arguments, "\"")
              && Strings.CS.endsWith(arguments, "\"")) {
            arguments = StringUtils.substring(arguments, 1, -1);
          }
          return new InsertStringAfterNonemptyVariableFormat(arguments);
        } else {
          LOG.warn(
              LogTypes.PLUGIN_INFO,
              "MessageFormat \""
                  + ADD_STRING
                  + "\" used without parameters; correct usage is:"
                  + " ${var,"
                  + ADD_STRING
                  + ",string-to-append}");
          // This element gets no custom format, so it is left to ExtendedMessageFormat's own
          // handling of the pattern.
          return null;
        }
      }
    };

    private final String identifier;

    ExtendedFormatType(String identifier) {
      this.identifier = identifier;
    }

    /** Identifier for this format. */
    public String getIdentifier() {
      return identifier;
    }

    /** Create the Format according to the arguments and locale. */
    public abstract Format getFormat(final String arguments, final Locale locale);

    @Override // from FormatFactory
    public final Format getFormat(String name, String arguments, Locale locale) {

      // FORMAT_MAP keys each constant by its own identifier, so a mismatch means this factory was
      // registered under another name.
      if (!Strings.CS.equals(name, identifier)) {
        throw new IllegalStateException(
            "Format with wrong name \"name\" was requested from ExtendedFormat"
                + " \""
                + identifier
                + "\" - configuration error?");
      }

      return getFormat(arguments, locale);
    }
  }

  /**
   * Maps each identifier to its constant. Collectors.toMap throws on a duplicate identifier, so
   * identifiers must stay unique or class initialization fails.
   */
  private static final Map<String, FormatFactory> FORMAT_MAP =
      Stream.of(ExtendedFormatType.values())
          .collect(Collectors.toMap(ExtendedFormatType::getIdentifier, Function.identity()));

  private ExtendedFormatFactory() {
    // hidden
  }

  /**
   * Get a MessageFormat with the ${var,addLineBreak} and ${var,addString,string-to-append} format
   * elements added.
   */
  public static MessageFormat getMessageFormat(String pattern, Locale locale)
      throws IllegalArgumentException {
    // A malformed pattern surfaces as IllegalArgumentException, which callers convert into their
    // own exception.
    return new ExtendedMessageFormat(pattern, locale, FORMAT_MAP);
  }

  /**
   * Inserts a string after a nonempty value (see {@link ExtendedFormatType#ADD_STRING}), added for
   * convenience.
   */
  private static class InsertLineBreakFormat extends InsertStringAfterNonemptyVariableFormat {
    public InsertLineBreakFormat() {
      // Same as addString with a fixed "\n" suffix.
      super("\n");
    }
  }

  /** Inserts a string after a nonempty value (see {@link ExtendedFormatType#ADD_STRING}). */
  private static class InsertStringAfterNonemptyVariableFormat extends Format {

    private final String stringToInsert;

    /** @param stringToInsert string to insert after a nonempty value */
    public InsertStringAfterNonemptyVariableFormat(String stringToInsert) {
      this.stringToInsert = stringToInsert;
    }

    @Override // from Format
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {

      // Null and whitespace-only values produce nothing, not even the suffix. A non-blank value is
      // appended untrimmed, e.g. "a" with ": " gives "a: ".
      if (obj == null || StringUtils.isBlank(obj.toString())) {
        // ignore empty values
      } else {
        // append the value and the string
        toAppendTo.append(obj.toString());
        toAppendTo.append(stringToInsert);
      }

      return toAppendTo;
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) throws UnsupportedOperationException {
      // These formats only render output; parsing text back is rejected.
      throw new UnsupportedOperationException("parseObject not supported");
    }
  }
}
