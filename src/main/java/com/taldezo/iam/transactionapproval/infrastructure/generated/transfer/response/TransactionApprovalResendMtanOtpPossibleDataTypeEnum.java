/*
 * Single resource type that the resend mTAN OTP information resource object sets as its type
 * default.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

public enum TransactionApprovalResendMtanOtpPossibleDataTypeEnum {
    TYPE("transaction-approval.mtan.otp.resend.information");

    private final String type;

    TransactionApprovalResendMtanOtpPossibleDataTypeEnum(String type) {
        this.type = type;
    }

    /**
     * Returns the type string instead of the constant name.
     */
    @Override
    public String toString() {
        return type;
    }
}
