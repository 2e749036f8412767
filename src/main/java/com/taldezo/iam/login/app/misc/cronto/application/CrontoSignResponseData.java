/*
 * Bean for a CrontoSign reply: a return code, an optional message and an optional transaction
 * list, turned into JSON by the CrontoSign formatter. The shorter package-private constructors
 * leave the omitted fields null.
 */
package com.taldezo.iam.login.app.misc.cronto.application;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@ToString
@EqualsAndHashCode
public final class CrontoSignResponseData {
    private int returnCode;
    private String message;
    private List<CrontoSignTransactionData> transactionList;

    CrontoSignResponseData(int returnCode) {
        this(returnCode, null);
    }

    CrontoSignResponseData(int returnCode, String message) {
        this(returnCode, message, null);
    }
}
