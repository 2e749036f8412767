package com.taldezo.iam.base.misc.message;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.ExtendedMessageFormat;
import org.apache.commons.text.FormatFactory;

/**
 * Wrapper for {@link org.apache.commons.text.ExtendedMessageFormat}.
 * Only message formats which can be abbreviated will be affected by maxAllowedStringLength during formatting.
 */
public class GrowableMessageFormat {

    private static final Map<String, FormatFactory> FORMAT_MAP = new HashMap<>();

    private static final ELogger LOG = ELoggerFactory.getLogger(GrowableMessageFormat.class);

    static {
        FORMAT_MAP.put(GrowableFormatFactory.LEFT_ALIGNED_FORMAT_IDENTIFIER, GrowableFormatFactory.getInstance());
        FORMAT_MAP.put(GrowableFormatFactory.RIGHT_ALIGNED_FORMAT_IDENTIFIER, GrowableFormatFactory.getInstance());
        FORMAT_MAP.put(GrowableFormatFactory.MID_ABBREV_FORMAT_IDENTIFIER, GrowableFormatFactory.getInstance());
    }

    private final ExtendedMessageFormat messageFormat;
    private final int maxAllowedStringLength;

    public GrowableMessageFormat(final String pattern, final int maxLength) {
        this.messageFormat = new ExtendedMessageFormat(pattern, FORMAT_MAP);
        this.maxAllowedStringLength = maxLength;
    }

    /**
     * Formats the string with the configured {@link ExtendedMessageFormat} and grows the abbreviated arguments
     * as far as the specified limit allows.
     *
     * @param arguments use this message parameters in the format
     * @return the formatted string, or empty if even the minimal message is longer than the allowed maximum length
     */
    public Optional<String> formatMaximalString(final Object[] arguments) {
        final String currentMessage = StringUtils.trim(this.messageFormat.format(arguments));
        if (currentMessage.length() > this.maxAllowedStringLength) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Minimal possible size of pattern \"" + this.messageFormat.toPattern() + "\" (" + currentMessage.length() + ") longer than allowed maximum length: "
                + this.maxAllowedStringLength);
            return Optional.empty();
        } else if (currentMessage.length() == this.maxAllowedStringLength) {
            return Optional.of(currentMessage);
        }

        final List<GrowableFormat> growableFormats = new ArrayList<>();
        for (final Format f : this.messageFormat.getFormats()) {
            if (f instanceof GrowableFormat) {
                final GrowableFormat gf = (GrowableFormat) f;
                if (gf.canGrow()) {
                    growableFormats.add(gf);
                }
            }
        }
        if (growableFormats.isEmpty()) {
            return Optional.of(currentMessage);
        }

        final int allowedSizeToGrow = this.maxAllowedStringLength - currentMessage.length();
        final int[] growArray = divideAllowedSizeToGrowAmongFormats(allowedSizeToGrow, growableFormats.size());

        // fill each GrowableFormat with the corresponding growth
        for (int i = 0; i < growableFormats.size(); i++) {
            growableFormats.get(i).growBy(growArray[i]);
        }

        return this.formatMaximalString(arguments);
    }

    /**
     * Divides the allowed growth among the formats.
     * Returns an int[] list of the amount every format grows by.
     */
    private int[] divideAllowedSizeToGrowAmongFormats(final int allowedSizeToGrow, final int numberOfGrowableFormats) {
        final int sizeToGrowPerFormat = (int) Math.floor(allowedSizeToGrow / (double) numberOfGrowableFormats);

        // Eg. numberOfGrowableFormats=3. Then allowed size to grow assigned to each format is initially:
        // list=[1, 1, 1]
        final int[] list = new int[numberOfGrowableFormats];
        Arrays.fill(list, sizeToGrowPerFormat);

        // Allot remaining char among the formats.
        // Eg. allowedSizeToGrow=5. remainder=2 => size to grow per format after return is: list=[2, 2, 1]
        final int remainder = allowedSizeToGrow % numberOfGrowableFormats;
        for (int i = 0; i < remainder; i++) {
            list[i]++;
        }

        return list;
    }
}
