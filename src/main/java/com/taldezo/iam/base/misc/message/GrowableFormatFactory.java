/*
 * Builds GrowableFormat objects for the "left", "right" and "mid" format names that
 * GrowableMessageFormat registers with ExtendedMessageFormat. "left" keeps only the start of an
 * argument, "right" only the end, and "mid" keeps both ends. A missing or empty argument string
 * sets one character for each kept side. The class keeps no state, so the single instance from
 * getInstance is shared by all three registry keys, and names it does not know get null.
 */
package com.taldezo.iam.base.misc.message;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.Format;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.FormatFactory;

/**
 * Creates {@link GrowableFormat}s for abbreviated message arguments.
 * Supported format names are "left", "right" and "mid".
 *
 * Usage:<br>
 *
 * <code>{0,left,10}</code>, <code>{0,right,10}</code> or <code>{0,mid,10,5}</code>,
 * where the numbers are the minimum lengths to display.
 */
public final class GrowableFormatFactory implements FormatFactory {

    public static final String LEFT_ALIGNED_FORMAT_IDENTIFIER = "left";

    public static final String RIGHT_ALIGNED_FORMAT_IDENTIFIER = "right";

    public static final String MID_ABBREV_FORMAT_IDENTIFIER = "mid";

    private static final ELogger LOG = ELoggerFactory.getLogger(GrowableFormatFactory.class);
    private static final GrowableFormatFactory INSTANCE = new GrowableFormatFactory();

    public static GrowableFormatFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Format getFormat(final String name, final String arguments, final Locale locale) {
        // Every parseInt call sits inside this try, so a bad number is logged with its format name
        // and arguments and then rethrown unchanged. The IllegalArgumentException for a wrong
        // "mid" argument count is not a NumberFormatException, so it passes without being logged.
        try {
            if (LEFT_ALIGNED_FORMAT_IDENTIFIER.equals(name)) {
                if (arguments == null || "".equals(arguments)) {
                    return new GrowableFormat(1, 0);
                }
                // parseInt does not trim, so " 10" throws. GrowableFormat turns values below 1
                // into 0.
                return new GrowableFormat(Integer.parseInt(arguments), 0);
            } else if (RIGHT_ALIGNED_FORMAT_IDENTIFIER.equals(name)) {
                if (arguments == null || "".equals(arguments)) {
                    return new GrowableFormat(0, 1);
                }
                return new GrowableFormat(0, Integer.parseInt(arguments));
            } else if (MID_ABBREV_FORMAT_IDENTIFIER.equals(name)) {
                if (arguments == null || "".equals(arguments)) {
                    return new GrowableFormat(1, 1);
                }
                // StringUtils.split drops empty tokens, so "10,5" gives left 10 and right 5,
                // "10,,5" is still accepted as two values, and "10," gives one value and is
                // rejected.
                final String[] args = StringUtils.split(arguments, ',');
                if (args.length != 2) {
                    throw new IllegalArgumentException("invalid arguments for 'mid': " + arguments);
                }
                return new GrowableFormat(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
            }
            return null;
        } catch (final NumberFormatException e) {
            LOG.error(LogTypes.CONFIGURATION_ERROR, "Invalid abbreviated message format number for \"" + name + "\": \"" + arguments + "\"", e);
            throw e;
        }
    }

    /**
     * The private constructor keeps INSTANCE as the only instance.
     */
    @SuppressFBWarnings(justification = "generated code")
    private GrowableFormatFactory() {
    }
}
