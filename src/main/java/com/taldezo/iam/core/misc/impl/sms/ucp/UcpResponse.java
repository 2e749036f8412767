/*
 * UCP response message (OR 'R'). Field 0 holds the ACK/NACK marker; static factories build
 * positive replies for call-input and series-50 operations.
 */
package com.taldezo.iam.core.misc.impl.sms.ucp;

public class UcpResponse extends UcpMessage {

    // position of fields in fields[], 0-based
    public static final int FIELD_ACK_NACK = 0; // ACK ('A') or NACK


    public UcpResponse(int numFields, int ot) {
        super(numFields, 'R', ot);
    }


    public boolean isAck() {
        // Only an exact "A" counts as ACK; a null or unset field yields false.
        return "A".equals(getField(FIELD_ACK_NACK));
    }

    public static UcpResponse createPositiveCallInputResponse(int trn) {
        UcpResponse response = new UcpResponse(2, UcpBasicOperation.OP_CALL_INPUT);
        response.setTrn(trn);
        response.setField(FIELD_ACK_NACK, 'A');

        return response;
    }

    public static UcpResponse createPositiveSeries50Response(int trn, int ot) {
        // Series-50 replies use three fields. Only the ACK field is set here; the others keep the
        // default from UcpMessage.
        UcpResponse response = new UcpResponse(3, ot);
        response.setTrn(trn);
        response.setField(FIELD_ACK_NACK, 'A');

        return response;
    }
}
