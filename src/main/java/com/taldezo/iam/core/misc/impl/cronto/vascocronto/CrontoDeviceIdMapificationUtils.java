/*
 * Converts Cronto device ids to and from MapifiedValues so they can be stored and rebuilt later.
 * The map holds the concrete class name under "class" and the id string under "id".
 * mapifyCrontoDeviceId picks the writer by runtime type, and demapifyCrontoDeviceId reads the
 * class name back to pick the matching reader, so both sides depend on the same keys and class
 * names. Only CrontoEngineDeviceId and VascoCrontoDeviceId are handled. Any other type, a null id,
 * or a missing or unknown class entry throws UnsupportedOperationException.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineDeviceId;

public final class CrontoDeviceIdMapificationUtils
{
    /**
     * The stored value is compared with Class.getName(), so renaming or moving either id class
     * leaves previously stored maps unreadable.
     */
    private static final String CLASS_KEY = "class";
    private static final String DEVICE_ID_KEY = "id";

    public static MapifiedValues mapifyCrontoDeviceId( CrontoDeviceId deviceId )
    {
        if( deviceId instanceof CrontoEngineDeviceId )
        {
            final CrontoEngineDeviceId crontoEngineDeviceId = (CrontoEngineDeviceId) deviceId;
            return mapifyCrontoEngineDeviceId( crontoEngineDeviceId );
        }

        if( deviceId instanceof VascoCrontoDeviceId )
        {
            final VascoCrontoDeviceId vascoCrontoDeviceId = (VascoCrontoDeviceId) deviceId;
            return mapifyVascoCrontoDeviceId( vascoCrontoDeviceId );
        }
        else
        {
            throw new UnsupportedOperationException();
        }
    }

    public static CrontoDeviceId demapifyCrontoDeviceId( MapifiedValues values )
    {
        final String clazz = (String) values.get( CLASS_KEY );

        if( CrontoEngineDeviceId.class.getName()
            .equals( clazz ) )
        {
            return demapifyCrontoEngineDeviceId( values );
        }

        if( VascoCrontoDeviceId.class.getName()
            .equals( clazz ) )
        {
            return demapifyVascoCrontoDeviceId( values );
        }
        else
        {
            throw new UnsupportedOperationException();
        }
    }

    private static MapifiedValues mapifyCrontoEngineDeviceId( CrontoEngineDeviceId deviceId )
    {
        return MapifiedValuesBuilder.mapifiedValues()
            .put( CLASS_KEY, CrontoEngineDeviceId.class.getName() )
            .put( DEVICE_ID_KEY, deviceId.getInternalId() )
            .build();
    }

    private static CrontoEngineDeviceId demapifyCrontoEngineDeviceId( MapifiedValues values )
    {
        // The engine id is written with getInternalId and read back with parseFromString, so a
        // round trip holds only while those two agree on the string form.
        return CrontoEngineDeviceId.parseFromString( (String) values.get( DEVICE_ID_KEY ) );
    }

    private static MapifiedValues mapifyVascoCrontoDeviceId( VascoCrontoDeviceId deviceId )
    {
        return MapifiedValuesBuilder.mapifiedValues()
            .put( CLASS_KEY, VascoCrontoDeviceId.class.getName() )
            .put( DEVICE_ID_KEY, deviceId.toString() )
            .build();
    }

    private static VascoCrontoDeviceId demapifyVascoCrontoDeviceId( MapifiedValues values )
    {
        // The single-string constructor splits the stored toString form again, so "ACC1-3" comes
        // back as account "ACC1" with sequence 3.
        return values.<String, VascoCrontoDeviceId>simpleValue( DEVICE_ID_KEY, VascoCrontoDeviceId::new );
    }

}
