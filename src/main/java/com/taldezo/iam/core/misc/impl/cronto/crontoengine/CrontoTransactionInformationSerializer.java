/*
 * Converts transaction information to and from one string. When amount, currency and amount label
 * are all absent, the string is just the details text. Otherwise it is the "#TX:" prefix followed
 * by amount, currency, label and details, separated by pipes, with each absent field written as a
 * marker string. deserialize reverses this, and it reads any string without the prefix back as a
 * plain message.
 */
package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

final class CrontoTransactionInformationSerializer {

    private static final String TRX_PREFIX = "#TX:";
    /**
     * Stands in for an absent optional field. A present value equal to this marker reads back as
     * absent.
     */
    private static final String ENCODED_NULL = "---null---";

    static String serialize(CrontoTransactionInformation message) {
        // The prefixed form is used as soon as any one of the three optionals is present. For
        // example, amount "10" alone gives "#TX:10|---null---|---null---|details".
        if (message.getAmount().isEmpty() && message.getCurrency().isEmpty() && message.getAmountLabel().isEmpty()) {
            return message.getDetails();
        } else {
            return String.format("#TX:%s|%s|%s|%s", encodeNull(message.getAmount()),
                    encodeNull(message.getCurrency()), encodeNull(message.getAmountLabel()), message.getDetails());
        }
    }

    static CrontoTransactionInformation deserialize(String encodedData) {
        // Null or empty input both yield a simple message with empty details.
        if (StringUtils.isEmpty(encodedData)) {
            return CrontoTransactionInformation.simpleMessage("");

        } else if (!encodedData.startsWith(TRX_PREFIX)) {
            return CrontoTransactionInformation.simpleMessage(encodedData);

        } else {
            String msg = Strings.CS.removeStart(encodedData, TRX_PREFIX);
            // The limit of 4 keeps any pipes inside the details intact, because details come last.
            // Input with fewer than three pipes after the prefix gives fewer than four parts, and
            // indexing then throws ArrayIndexOutOfBoundsException.
            final String[] parts = msg.split("\\|", 4);
            return CrontoTransactionInformation.builder()
                    .details(parts[3])
                    .amount(decodeNull(parts[0]))
                    .currency(decodeNull(parts[1]))
                    .amountLabel(decodeNull(parts[2]))
                    .build();
        }
    }

    private static String encodeNull(Optional<String> string) {
        return string.isPresent() ? string.get() : ENCODED_NULL;
    }

    private static Optional<String> decodeNull(String toDecode) {
        return toDecode.equals(ENCODED_NULL) ? Optional.empty() : Optional.of(toDecode);
    }

    /**
     * Throwing here makes even reflective instantiation fail, so only the static methods are
     * usable.
     */
    private CrontoTransactionInformationSerializer() {
        throw new AssertionError("utility class");
    }
}
