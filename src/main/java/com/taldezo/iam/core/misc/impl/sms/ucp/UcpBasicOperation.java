package com.taldezo.iam.core.misc.impl.sms.ucp;

/**
 * UCP Basic Operation.
 */

public class UcpBasicOperation extends UcpMessage {
    public static final byte OP_CALL_INPUT = 01; // CIN
    public static final byte OP_MT_ALERT = 31;

    // position of above constants in fields[], 0-based
    public static final int FIELD_ADC = 0; // address
    public static final int FIELD_PID = 1; // provider identifier


    /**
     * Every basic operation is built with OR 'O'; the caller chooses the field count.
     */
    protected UcpBasicOperation(int numFields, int ot) {
        super(numFields, 'O', ot); // all Basic Operations have OR = 'O'
    }

    /**
     * MT alert with two fields, transaction reference 0 and a fixed provider identifier.
     */
    public static UcpBasicOperation createMtAlert(String adc) {
        UcpBasicOperation result = new UcpBasicOperation(2, OP_MT_ALERT);
        result.setTrn(0);
        result.setOr('O');
        result.setField(FIELD_ADC, adc);
        result.setField(FIELD_PID, "0539"); // TODO: don't hardcode this

        return result;
    }
}
