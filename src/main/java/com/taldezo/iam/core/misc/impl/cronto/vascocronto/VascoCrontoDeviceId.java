/*
 * Device id made of an account id and a sequence number joined by "-". It is either parsed from
 * the combined string or built from its two parts. The combined string serves as display id,
 * internal id and toString. Lombok equality compares all three fields.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode
public final class VascoCrontoDeviceId implements CrontoDeviceId
{
    private static final String SEQ_NUM_SEPARATOR = "-";
    private final String deviceId;
    private final String accountId;
    private final Optional<Integer> sequenceNum;

    public VascoCrontoDeviceId( @NonNull String deviceId )
    {
        this.deviceId = deviceId;
        this.sequenceNum = extractSequenceNum( deviceId );
        this.accountId = extractAccountId( deviceId );
    }

    public VascoCrontoDeviceId( String accountId, int sequenceNum )
    {
        this.accountId = accountId;
        this.sequenceNum = Optional.of( sequenceNum );
        // For example, ("ACC1", 3) gives "ACC1-3", which the string constructor parses back to the
        // same parts.
        this.deviceId = accountId + SEQ_NUM_SEPARATOR + sequenceNum;
    }

    @Override
    public String getDisplayId()
    {
        return deviceId;
    }

    @Override
    public String getInternalId()
    {
        return deviceId;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public Optional<Integer> getSequenceNum()
    {
        return sequenceNum;
    }

    /**
     * Returns false for any other CrontoDeviceId type, for null, and for an empty display id.
     */
    public static boolean isValid( CrontoDeviceId id )
    {
        if( !( id instanceof VascoCrontoDeviceId ) )
        {
            return false;
        }
        return StringUtils.isNotEmpty( ( (VascoCrontoDeviceId) id ).getDisplayId() );
    }

    @Override
    public String toString()
    {
        return deviceId;
    }

    private static Optional<Integer> extractSequenceNum( String deviceIdWithAccountId )
    {
        if( deviceIdWithAccountId == null )
        {
            return Optional.empty();
        }

        final String sequenceNum = StringUtils.substringAfter( deviceIdWithAccountId, SEQ_NUM_SEPARATOR );
        try
        {
            return Optional.of( Integer.parseInt( sequenceNum ) );
        }
        catch( NumberFormatException e )
        {
            return Optional.empty();
        }
    }

    private static String extractAccountId( String deviceIdWithAccountId )
    {
        if( deviceIdWithAccountId == null )
        {
            return null;
        }

        return StringUtils.substringBefore( deviceIdWithAccountId, SEQ_NUM_SEPARATOR );
    }
}
