/*
 * Wraps a serial id string as a CrontoAccountId and returns it unchanged from getId, null
 * included.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.core.misc.cronto.CrontoAccountId;

public class VascoCrontoAccountId implements CrontoAccountId
{
    private final String serialId;

    public VascoCrontoAccountId( String serialId )
    {
        this.serialId = serialId;
    }

    @Override
    public String getId()
    {
        return serialId;
    }
}
