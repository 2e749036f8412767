package com.taldezo.iam.core.misc.token;

import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.util.DateRange;
import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Internal base class for all concrete token implementations. All token properties are read from and written to the underlying {@link TokenBean}.
 */
public abstract class AbstractToken implements Token
{
    /** the real data as the persistency layer understands it */
    private final TokenBean delegate;

    /** for doing date/datetime conversion to/from strings */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * FastDateFormat is thread-safe, so one shared instance serves all threads. The pattern keeps
     * milliseconds and a numeric zone offset such as +0100, so a formatted value parses back to
     * the same instant whatever the default time zone.
     */
    private static final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance(DATE_FORMAT, Locale.getDefault());

    /**
     * Base constructor. Takes the token properties that are stored in the token table in the database as raw data.
     *
     * @param delegate
     *            token persistency layer representation, must not be <code>null</code>
     */
    protected AbstractToken(final TokenBean delegate)
    {
        // Failing here means no accessor needs a null check. The field is final, so the delegate
        // stays non-null for the object's whole life.
        Objects.requireNonNull(delegate, "delegate is null");
        this.delegate = delegate;
    }

    /**
     * Base constructor. Takes the token properties that are stored in the token table in the database as raw data and checks for the given token type.
     *
     * @param delegate
     *            token persistency layer representation, must not be <code>null</code>
     * @param expectedTokenType
     *            token type to check the input delegate for
     *
     * @throws IllegalStateException
     *             if the input delegate has got an unexpected token type given
     */
    protected AbstractToken(final TokenBean delegate, final KnownTokenTypes expectedTokenType)
    {
        Objects.requireNonNull(delegate, "delegate is null");
        // The bean's type must equal the enum constant name exactly, including case. A null bean
        // type fails with IllegalStateException, and a null expected type throws
        // NullPointerException.
        Preconditions.checkState(Strings.CS.equals(delegate.getType(), expectedTokenType.getId()), "Unexpected token type. Expected: " + expectedTokenType + ", actual: "
                + delegate.getType());

        this.delegate = delegate;
    }

    @Override
    public String getId()
    {
        return this.delegate.getTokenId();
    }

    @Override
    public String getType()
    {
        return this.delegate.getType();
    }

    @Override
    public String getSerialId()
    {
        return this.delegate.getSerialId();
    }

    @Override
    public boolean isActive()
    {
        return this.delegate.isActive();
    }

    @Override
    public void setActive(final boolean newActive)
    {
        // Setting the current state again does nothing and leaves the activation date alone.
        if (newActive != isActive())
        {
            if (newActive)
            {
                // activate
                this.delegate.setActive(true);
                // Only the first activation stamps a date. Reactivating after a deactivation keeps
                // the original date unless resetActivationDate cleared it.
                if (getActivationDate() == null)
                {
                    this.delegate.setActivationDate(new Date());
                }
            }
            else
            {
                // deactivate
                this.delegate.setActive(false);
            }
        }
    }

    @Override
    public Date getActivationDate()
    {
        return this.delegate.getActivationDate();
    }

    @Override
    public void resetActivationDate()
    {
        // After this, the next switch from inactive to active stamps a new date.
        this.delegate.setActivationDate(null);
    }

    @Override
    public DateRange getValidityRange()
    {
        return this.delegate.getValidityRange();
    }

    @Override
    public void setValidityRange(final DateRange range)
    {
        this.delegate.setValidityRange(range);
    }

    /**
     * Checks whether this token is valid right now (i.e. the current time is contained in the token's validity range).
     *
     * @return see above
     */
    public boolean isValidNow()
    {
        final Date now = new Date();
        // Both ends of the range count as valid. The current time is taken once per call.
        return getValidityRange().isInInclusiveRange(now);
    }

    @Override
    public Date getGenerationDate()
    {
        return this.delegate.getGenerationDate();
    }

    @Override
    public void setGenerationDate(final Date date)
    {
        this.delegate.setGenerationDate(date);
    }

    @Override
    public Date getFirstUsageDate()
    {
        return this.delegate.getFirstUsageDate();
    }

    @Override
    public Date getLatestUsageDate()
    {
        return this.delegate.getLatestUsageDate();
    }

    @Override
    public int getTotalUsages()
    {
        return this.delegate.getTotalUsages();
    }

    @Override
    public void handleLatestUsage(final Date date)
    {
        this.delegate.handleLatestUsage(date);
    }

    /**
     * @return token specific data in the serialized form as the persistency layer knows it
     */
    protected String getTokenData()
    {
        // This is the raw serialized string; this class neither parses nor checks it.
        return this.delegate.getTokenData();
    }

    @Override
    public String getTrackingId()
    {
        return this.delegate.getTrackingId();
    }

    @Override
    public void setTrackingId(final String trackingId)
    {
        this.delegate.setTrackingId(trackingId);
    }

    @Override
    public String getObsoletesTokenId()
    {
        return this.delegate.getObsoletesTokenId();
    }

    /**
     * Updates the token specific data in the serialized form as the persistency layer knows it
     *
     * @param data
     *            serialized data
     */
    protected void setTokenData(final String data)
    {
        this.delegate.setTokenData(data);
    }

    @Override
    public boolean isAssigned(final String user)
    {
        return this.delegate.isAssigned(user);
    }

    @Override
    public boolean isAssigned()
    {
        return isAssigned(null);
    }

    @Override
    public Collection<TokenAssignment> getAssignments()
    {
        return this.delegate.getAssignments();
    }

    @Override
    public TokenAssignment getAssignmentForUser(final String user)
    {
        return this.delegate.getAssignmentForUser(user);
    }

    @Override
    public TokenBean getDelegate()
    {
        // All accessors read and write through this same bean, so changes made through the
        // returned object are changes to this token.
        return this.delegate;
    }

    @Override
    public String toString()
    {
        // Only the type and serial id go into the string; token data and generic data are left
        // out.
        return new ToStringBuilder(this).append("type", getType()).append("serialId", getSerialId()).toString();
    }

    // delegate helper method for enums
    /**
     * converts a enum value to a string as it can be stored in the token data DB. In case enumElement is <code>null</code>, this method returns <code>null</code>,
     * too.
     *
     * it is assumed that all enumkeys are unique within their enumclasses. please pay attention to that.
     *
     * @param enumElement
     *            enum element to serialize to a string, may be <code>null</code>
     * @return as described above
     *
     * @see #enumFromGenericDataValue(String, Class)
     */
    public static String enumToGenericDataValue(final Enum<?> enumElement)
    {
        // Stores the constant name, not the ordinal. Reordering constants keeps stored values
        // readable, but renaming one does not.
        return (enumElement == null) ? null : enumElement.name();
    }

    /**
     * converts a string value to a enum as it is retrieved by the token data DB.
     *
     * <p>
     * In case a <code>genericDataValue</code> is <code>{@link StringUtils#isBlank(CharSequence) blank}</code>, this method returns <code>null</code>, too.
     * </p>
     *
     * <p>
     * it is assumed that all enumkeys are unique within <code>enumClass</code>.
     * </p>
     *
     * @param <T>
     *            expected enum type
     * @param genericDataValue
     *            string to deserialize as <code>T</code>, may be <code>null</code>
     * @param enumClass
     *            type of the expected result
     * @return see above
     *
     * @see #enumToGenericDataValue(Enum)
     *
     * @throws IllegalArgumentException
     *             in case <code>genericDataValue</code> cannot be deserialized into <code>T</code>
     * @throws NullPointerException
     *             in case <code>enumClass</code> is <code>null</code>
     */
    public static <T extends Enum<T>> T enumFromGenericDataValue(final String genericDataValue, final Class<T> enumClass) throws IllegalArgumentException
    {
        // A whitespace-only value counts as blank and gives null. Anything else must match a
        // constant name exactly; surrounding spaces or a different case throw
        // IllegalArgumentException.
        if (StringUtils.isBlank(genericDataValue))
        {
            return null;
        }
        else
        {
            return Enum.valueOf(enumClass, genericDataValue);
        }
    }

    /**
     * converts a <code>Date</code> value to a string as it can be stored in the token data DB. In case value is <code>null</code>, this method returns
     * <code>null</code>, too.
     *
     * @param value
     *            value to convert
     * @return as stated above
     *
     * @see #dateFromGenericDataValue(String)
     */
    public static String dateToGenericDataValue(final Date value)
    {
        // The output follows DATE_FORMAT, the same format that dateFromGenericDataValue parses.
        return value == null ? null : FAST_DATE_FORMAT.format(value);
    }

    /**
     * converts a string value to Date as it is retrieved by the token data DB.
     *
     * <p>
     * In case a <code>genericDataValue</code> is <code>{@link StringUtils#isBlank(CharSequence) blank}</code>, this method returns <code>null</code>, too.
     * </p>
     *
     * @param genericDataValue
     *            string to convert
     * @return as stated above
     *
     * @see #dateToGenericDataValue(Date)
     *
     * @throws ParseException
     *             in case there is a problem with input value
     */
    public static Date dateFromGenericDataValue(final String genericDataValue) throws ParseException
    {
        // Blank gives null, and text not matching DATE_FORMAT throws ParseException. A value
        // written by dateToGenericDataValue reads back with its milliseconds intact.
        return StringUtils.isBlank(genericDataValue) ? null : FAST_DATE_FORMAT.parse(genericDataValue);
    }

    /**
     * Converts an <code>byte</code> array to a string as it can be stored in the token data DB. In case array is <code>null</code>, this method returns
     * <code>null</code>, too.
     *
     * @param array
     *            byte array to transform, may be <code>null</code>
     * @return see above
     *
     * @see #byteArrayFromGenericDataValue(String)
     */
    public static String byteArrayToGenericDataValue(final byte[] array)
    {
        // Bytes are decoded as UTF-8 and invalid sequences are replaced, so only arrays holding
        // valid UTF-8 text survive a round trip unchanged.
        return array == null ? null : new String(array, StandardCharsets.UTF_8);
    }

    /**
     * converts a string value to a byte array as it is retrieved by the token data DB.
     *
     * <p>
     * In case a <code>genericDataValue</code> is <code>{@link StringUtils#isBlank(CharSequence) blank}</code>, this method returns a byte array of size zero (NOT
     * <code>null</code>).
     * </p>
     *
     * @param genericDataValue
     *            string to deserialize as <code>byte []</code>, may be <code>null</code>
     * @return see above
     *
     * @see #byteArrayToGenericDataValue(byte[])
     */
    public static byte[] byteArrayFromGenericDataValue(final String genericDataValue)
    {
        // This is not symmetric with the writer: a stored null comes back as an empty array, not
        // null, and so does a whitespace-only string.
        return StringUtils.isBlank(genericDataValue) ? new byte[0] : genericDataValue.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Converts a single <code>Integer</code> value to a string as it can be stored in the token data DB. In case value is <code>null</code>, this method returns
     * <code>null</code>, too.
     *
     * @param value
     *            value to transform, may be <code>null</code>
     * @return see above
     *
     * @see #integerFromGenericDataValue(String)
     */
    public static String integerToGenericDataValue(final Integer value)
    {
        // Plain decimal form; for example, -42 becomes "-42".
        return value == null ? null : value.toString();
    }

    /**
     * converts a string value to a Integer as it is retrieved by the token data DB.
     *
     * <p>
     * In case a <code>genericDataValue</code> is <code>{@link StringUtils#isBlank(CharSequence) blank}</code>, this method returns <code>null</code>.
     * </p>
     *
     * @param genericDataValue
     *            string to deserialize as <code>Integer</code>, may be <code>null</code>
     * @return see above
     *
     * @see #integerToGenericDataValue(Integer)
     *
     * @throws NumberFormatException
     *             in case <code>genericDataValue</code> cannot be deserialized into an <code>int</code>.
     */
    public static Integer integerFromGenericDataValue(final String genericDataValue) throws NumberFormatException
    {
        // Spaces are not trimmed, so " 42" throws NumberFormatException. So does any value outside
        // the int range, such as "2147483648".
        return StringUtils.isBlank(genericDataValue) ? null : Integer.valueOf(Integer.parseInt(genericDataValue));
    }

    // delegate methods for TokenBean's generic data methods

    /**
     * Reads out the value from the first token specific generic data column (i.e. the first column not storing token properties common to all tokens). Implementing
     * classes should maintain clear semantics for their generic data columns, e.g. by having private constants "public static final int
     * GD_USERNAME_BYTEARR_COLUMN = 1;".
     *
     * @return see above
     */
    protected String getGenericDataElement1()
    {
        // Columns are numbered 1 to 12. Each getter and setter maps to the bean column of the same
        // number and passes the string through unchanged.
        return this.delegate.getGenericDataElement1();
    }

    /**
     * Updates the value of the first token specific generic data column. See {@link #getGenericDataElement1} for more information.
     *
     * @param value
     *            the value of the column
     */
    protected void setGenericDataElement1(final String value)
    {
        this.delegate.setGenericDataElement1(value);
    }

    /**
     * Reads out the value from the second token specific generic data column (i.e. the second column not storing token properties common to all tokens). Implementing
     * classes should maintain clear semantics for their generic data columns, e.g. by having private constants "public static final int
     * GD_USERNAME_BYTEARR_COLUMN = 1;".
     *
     * @return see above
     */
    protected String getGenericDataElement2()
    {
        return this.delegate.getGenericDataElement2();
    }

    /**
     * Updates the value of the second token specific generic data column. See {@link #getGenericDataElement1} for more information.
     *
     * @param value
     *            the value of the column
     */
    protected void setGenericDataElement2(final String value)
    {
        this.delegate.setGenericDataElement2(value);
    }

    /**
     * Reads out the value from the third token specific generic data column (i.e. the third column not storing token properties common to all tokens). Implementing
     * classes should maintain clear semantics for their generic data columns, e.g. by having private constants "public static final int
     * GD_USERNAME_BYTEARR_COLUMN = 1;".
     *
     * @return see above
     */
    protected String getGenericDataElement3()
    {
        return this.delegate.getGenericDataElement3();
    }

    /**
     * Updates the value of the third token specific generic data column. See {@link #getGenericDataElement1} for more information.
     *
     * @param value
     *            the value of the column
     */
    protected void setGenericDataElement3(final String value)
    {
        this.delegate.setGenericDataElement3(value);
    }

    /**
     * Reads out the value from the fourth token specific generic data column (i.e. the fourth column not storing token properties common to all tokens). Implementing
     * classes should maintain clear semantics for their generic data columns, e.g. by having private constants "public static final int
     * GD_USERNAME_BYTEARR_COLUMN = 1;".
     *
     * @return see above
     */
    protected String getGenericDataElement4()
    {
        return this.delegate.getGenericDataElement4();
    }

    /**
     * Updates the value of the fourth token specific generic data column. See {@link #getGenericDataElement1} for more information.
     *
     * @param value
     *            the value of the column
     */
    protected void setGenericDataElement4(final String value)
    {
        this.delegate.setGenericDataElement4(value);
    }

    /**
     * Reads out the value from the fifth token specific generic data column (i.e. the fifth column not storing token properties common to all tokens). Implementing
     * classes should maintain clear semantics for their generic data columns, e.g. by having private constants "public static final int
     * GD_USERNAME_BYTEARR_COLUMN = 1;".
     *
     * @return see above
     */
    protected String getGenericDataElement5()
    {
        return this.delegate.getGenericDataElement5();
    }

    /**
     * Updates the value of the fifth token specific generic data column. See {@link #getGenericDataElement1} for more information.
     *
     * @param value
     *            the value of the column
     */
    protected void setGenericDataElement5(final String value)
    {
        this.delegate.setGenericDataElement5(value);
    }

    /**
     * Reads out the value from the sixth token specific generic data column (i.e. the sixth column not storing token properties common to all tokens). Implementing
     * classes should maintain clear semantics for their generic data columns, e.g. by having private constants "public static final int
     * GD_USERNAME_BYTEARR_COLUMN = 1;".
     *
     * @return see above
     */
    protected String getGenericDataElement6()
    {
        return this.delegate.getGenericDataElement6();
    }

    /**
     * Updates the value of the sixth token specific generic data column. See {@link #getGenericDataElement1} for more information.
     *
     * @param value
     *            the value of the column
     */
    protected void setGenericDataElement6(final String value)
    {
        this.delegate.setGenericDataElement6(value);
    }

    /**
     * Reads out the value from the seventh token specific generic data column (i.e. the seventh column not storing token properties common to all tokens).
     * Implementing classes should maintain clear semantics for their generic data columns, e.g. by having private constants "public static final int
     * GD_USERNAME_BYTEARR_COLUMN = 1;".
     *
     * @return see above
     */
    protected String getGenericDataElement7()
    {
        return this.delegate.getGenericDataElement7();
    }

    /**
     * Updates the value of the seventh token specific generic data column. See {@link #getGenericDataElement1} for more information.
     *
     * @param value
     *            the value of the column
     */
    protected void setGenericDataElement7(final String value)
    {
        this.delegate.setGenericDataElement7(value);
    }

    /**
     * Reads out the value from the eighth token specific generic data column (i.e. the eighth column not storing token properties common to all tokens). Implementing
     * classes should maintain clear semantics for their generic data columns, e.g. by having private constants "public static final int
     * GD_USERNAME_BYTEARR_COLUMN = 1;".
     *
     * @return see above
     */
    protected String getGenericDataElement8()
    {
        return this.delegate.getGenericDataElement8();
    }

    /**
     * Updates the value of the eighth token specific generic data column. See {@link #getGenericDataElement1} for more information.
     *
     * @param value
     *            the value of the column
     */
    protected void setGenericDataElement8(final String value)
    {
        this.delegate.setGenericDataElement8(value);
    }

    /**
     * Reads out the value from the ninth token specific generic data column (i.e. the ninth column not storing token properties common to all tokens). Implementing
     * classes should maintain clear semantics for their generic data columns, e.g. by having private constants "public static final int
     * GD_USERNAME_BYTEARR_COLUMN = 1;".
     *
     * @return see above
     */
    protected String getGenericDataElement9()
    {
        return this.delegate.getGenericDataElement9();
    }

    /**
     * Updates the value of the ninth token specific generic data column. See {@link #getGenericDataElement1} for more information.
     *
     * @param value
     *            the value of the column
     */
    protected void setGenericDataElement9(final String value)
    {
        this.delegate.setGenericDataElement9(value);
    }

    /**
     * Reads out the value from the tenth token specific generic data column (i.e. the tenth column not storing token properties common to all tokens). Implementing
     * classes should maintain clear semantics for their generic data columns, e.g. by having private constants "public static final int
     * GD_USERNAME_BYTEARR_COLUMN = 1;".
     *
     * @return see above
     */
    protected String getGenericDataElement10()
    {
        return this.delegate.getGenericDataElement10();
    }

    /**
     * Updates the value of the tenth token specific generic data column. See {@link #getGenericDataElement1} for more information.
     *
     * @param value
     *            the value of the column
     */
    protected void setGenericDataElement10(final String value)
    {
        this.delegate.setGenericDataElement10(value);
    }

    /**
     * Reads out the value from the eleventh token specific generic data column (i.e. the eleventh column not storing token properties common to all tokens).
     * Implementing classes should maintain clear semantics for their generic data columns, e.g. by having private constants "public static final int
     * GD_USERNAME_BYTEARR_COLUMN = 1;".
     *
     * @return see above
     */
    protected String getGenericDataElement11()
    {
        return this.delegate.getGenericDataElement11();
    }

    /**
     * Updates the value of the eleventh token specific generic data column. See {@link #getGenericDataElement1} for more information.
     *
     * @param value
     *            the value of the column
     */
    protected void setGenericDataElement11(final String value)
    {
        this.delegate.setGenericDataElement11(value);
    }

    /**
     * Reads out the value from the twelfth token specific generic data column (i.e. the twelfth column not storing token properties common to all tokens). Implementing
     * classes should maintain clear semantics for their generic data columns, e.g. by having private constants "public static final int
     * GD_USERNAME_BYTEARR_COLUMN = 1;".
     *
     * @return see above
     */
    protected String getGenericDataElement12()
    {
        return this.delegate.getGenericDataElement12();
    }

    /**
     * Updates the value of the twelfth token specific generic data column. See {@link #getGenericDataElement1} for more information.
     *
     * @param value
     *            the value of the column
     */
    protected void setGenericDataElement12(final String value)
    {
        this.delegate.setGenericDataElement12(value);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The constructors reject a null delegate, so this is always 31 + delegate.hashCode().
        // Equal delegates therefore give equal hash codes, as equals requires.
        result = prime * result + ((this.delegate == null) ? 0 : this.delegate.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requires an exact class match, so two different token subclasses wrapping the same bean
        // are not equal.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final AbstractToken other = (AbstractToken) obj;
        // Equality rests only on the delegate bean, so two separately created wrappers of equal
        // beans are equal.
        if (this.delegate == null)
        {
            if (other.delegate != null)
            {
                return false;
            }
        }
        else if (!this.delegate.equals(other.delegate))
        {
            return false;
        }
        return true;
    }

}
