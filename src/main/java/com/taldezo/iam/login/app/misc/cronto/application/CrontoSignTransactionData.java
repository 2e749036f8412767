/*
 * One transaction entry in a CrontoSign JSON reply: its identifier, name and message text. The
 * CrontoSign formatter fills it through the builder from a pending transaction.
 */
package com.taldezo.iam.login.app.misc.cronto.application;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public final class CrontoSignTransactionData {
    private String transactionID;
    private String transactionName;
    private String transactionMessage;
}
