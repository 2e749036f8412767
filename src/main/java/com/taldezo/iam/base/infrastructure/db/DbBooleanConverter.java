package com.taldezo.iam.base.infrastructure.db;

/**
 * Converts between primitive boolean values and the byte values 1 and 0 used to store booleans in the database.
 */
public final class DbBooleanConverter {
    public static final byte TRUE = 1;
    public static final byte FALSE = 0;

    // static util class
    private DbBooleanConverter() {
        throw new AssertionError();
    }

    public static byte booleanToByte(boolean bool) {
        return bool ? TRUE : FALSE;
    }

    public static boolean byteToBoolean(byte b) {
        // Only exactly 1 maps to true; any other byte reads as false.
        return b == TRUE;
    }
}
