/*
 * Creates the UCP operation 60 that opens a session, a 12-field operation whose slots are
 * addressed by the FIELD_ constants. createSessionManagement fills the account, type of number,
 * numbering plan, subtype, hex-coded password and version. The inherited encode() then frames the
 * message. The fields it leaves unset (NPWD, LADC, LTON, LNPI, OPID, RES1) stay null and are
 * encoded as empty fields.
 */
package com.taldezo.iam.core.misc.impl.sms.ucp;

/**
 * UCP Series 60 message ("Session Management and Provisioning Operations"); only the session management
 * operation that opens an authenticated session is supported.
 */
public class UcpSeries60Operation extends UcpMessage {

    public static final byte OP_SESSION_MANAGEMENT = 60;

    // position of fields in fields[], 0-based
    public static final int FIELD_OADC = 0; // Originator address (the account)
    public static final int FIELD_OTON = 1; // Originator type of number
    public static final int FIELD_ONPI = 2; // Originator numbering plan id
    public static final int FIELD_STYP = 3; // Subtype of operation
    public static final int FIELD_PWD = 4; // Password, IRA coded
    public static final int FIELD_NPWD = 5; // New password
    public static final int FIELD_VERS = 6; // Version number
    public static final int FIELD_LADC = 7; // Address for VSMSC list operation
    public static final int FIELD_LTON = 8; // Type of number list address
    public static final int FIELD_LNPI = 9; // Numbering plan id list address
    public static final int FIELD_OPID = 10; // Originator protocol identifier
    public static final int FIELD_RES1 = 11; // Reserved

    /**
     * These are written as decimal text by setField(int); for example, TON_ABBREVIATED becomes
     * "6". VERSION is written as the string "0100".
     */
    private static final int TON_ABBREVIATED = 6;
    private static final int NPI_PRIVATE = 5;
    private static final int STYP_OPEN_SESSION = 1;
    private static final String VERSION = "0100";

    protected UcpSeries60Operation(int ot) {
        // The count 12 matches the FIELD_ constants 0 to 11; OR is always 'O'.
        super(12, 'O', ot);
    }

    /**
     * Creates the operation that opens a session for the given account.
     */
    public static UcpSeries60Operation createSessionManagement(String username, String password) {
        UcpSeries60Operation result = new UcpSeries60Operation(OP_SESSION_MANAGEMENT);
        // Encoded as the transaction reference "00".
        result.setTrn(0);
        result.setField(FIELD_OADC, username);
        result.setField(FIELD_OTON, TON_ABBREVIATED);
        result.setField(FIELD_ONPI, NPI_PRIVATE);
        result.setField(FIELD_STYP, STYP_OPEN_SESSION);
        // The password goes through ISO-8859-1 bytes as upper case hex; for example, "ab" becomes
        // "6162".
        result.setField(FIELD_PWD, iraHexEncodeString(password));
        result.setField(FIELD_VERS, VERSION);
        return result;
    }
}
