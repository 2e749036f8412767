/*
 * Checked exception that carries only a message string.
 */
package com.taldezo.iam.core.misc.impl.cronto;

public class CrontoOtpWrongException extends Exception {

    public CrontoOtpWrongException(String msg) {
        super(msg);
    }

}
