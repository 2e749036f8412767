/*
 * Turns a list of extra info entries into one encrypted string.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import java.util.List;

public interface ExtraInfoEncryption {
    String encrypt(List<ExtraInfo> extraInfos);
}
