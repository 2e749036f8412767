package com.taldezo.iam.base.misc.message;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link Format} that abbreviates its argument and can be grown by
 * {@link GrowableMessageFormat#formatMaximalString(Object[])}.
 */
public class GrowableFormat extends Format {

    private static final String ABBREVIATION_STR = "..";
    private final int minSizeLeft;
    private final int minSizeRight;
    private int growBy;
    private boolean canGrow;

    /**
     * Creates a new GrowableFormat based on the given size
     *
     * @param minSizeLeft  Minimum characters to be shown on the left, or 0 to only use the right part.
     * @param minSizeRight Minimum characters to be shown on the right, or 0 to only use the left part.
     */
    public GrowableFormat(final int minSizeLeft, final int minSizeRight) {
        this.minSizeLeft = minSizeLeft < 1 ? 0 : minSizeLeft;
        this.minSizeRight = minSizeRight < 1 ? 0 : minSizeRight;
    }

    /**
     * Parse format is not supported.
     */
    @Override
    public Object parseObject(final String source, final ParsePosition pos) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("parseObject not supported");
    }

    /**
     * Increase the maximum allowed format size of the abbreviated string
     *
     * @param chars the amount of added characters
     */
    public void growBy(final int chars) {
        this.growBy += chars;
    }

    /**
     * @return true if more characters may be added to this format
     */
    public boolean canGrow() {
        return this.canGrow;
    }

    /**
     * Format abbreviated string based on the current size. This method
     * is typically called by {@link org.apache.commons.text.ExtendedMessageFormat}.
     */
    @Override
    public StringBuffer format(final Object obj, final StringBuffer toAppendTo, final FieldPosition pos) {
        final String input = obj == null ? null : obj.toString();
        return toAppendTo.append(abbreviate(input));
    }

    private String abbreviate(final String str) {
        this.canGrow = true;
        if (str == null) {
            this.canGrow = false;
            return "null";
        }
        if (this.minSizeRight == 0) {
            if (str.length() <= this.minSizeLeft + ABBREVIATION_STR.length() + this.growBy) {
                this.canGrow = false;
                return str;
            }
            return StringUtils.left(str, this.minSizeLeft + this.growBy) + ABBREVIATION_STR;
        }
        if (this.minSizeLeft == 0) {
            if (str.length() <= this.minSizeRight + ABBREVIATION_STR.length() + this.growBy) {
                this.canGrow = false;
                return str;
            }
            return ABBREVIATION_STR + StringUtils.right(str, this.minSizeRight + this.growBy);
        }

        if (str.length() <= this.minSizeRight + this.minSizeLeft + ABBREVIATION_STR.length() + this.growBy) {
            this.canGrow = false;
            return str;
        }

        final double half = this.growBy / 2.0;
        final int leftGrowBy = (int) Math.ceil(half);
        final int rightGrowBy = (int) Math.floor(half);

        return StringUtils.left(str, this.minSizeLeft + leftGrowBy) + ABBREVIATION_STR + StringUtils.right(str, this.minSizeRight + rightGrowBy);
    }
}
