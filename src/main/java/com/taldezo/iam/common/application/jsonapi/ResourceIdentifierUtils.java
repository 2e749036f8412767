/*
 * Derives a resource id from an object's hash code read as unsigned: null gives "0", and a hash of
 * -1 gives "4294967295".
 */
package com.taldezo.iam.common.application.jsonapi;

import java.util.Objects;

public final class ResourceIdentifierUtils {

    private ResourceIdentifierUtils() {}

    public static String getIdFor(Object obj) {
        return Integer.toUnsignedString(Objects.hashCode(obj));
    }
}
