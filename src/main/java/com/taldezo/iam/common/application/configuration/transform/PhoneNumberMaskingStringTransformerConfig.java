/*
 * Holds the settings for phone number masking: a single count of digits to leave visible, read
 * through the Lombok getter and set through the builder or the all-arguments constructor.
 */
package com.taldezo.iam.common.application.configuration.transform;

import com.taldezo.iam.common.api.application.configuration.transform.StringTransformerConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Defines the PhoneNumberMaskingStringTransformer, which masks the string representation of a phone number and
 * returns the masked string.
 */
@Plugin(
        description =
            "Applies phone number masking to the input string. Example: with visible digits set to 3, " +
                "\"+41 79 123 45 67\" becomes \"+** ** *** *5 67\"."
)
@Getter
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class PhoneNumberMaskingStringTransformerConfig implements StringTransformerConfig {

    /**
     * Framework metadata declares 3 as the default and 0 as the minimum, but Java construction
     * through the builder or no-args constructor leaves this field 0 unless it is set, which means
     * every digit is masked; the example "+41 79 123 45 67" with 3 keeps only the last three
     * digits, "5 67".
     */
    @IntegerProperty(
            description =
                "<p>Defines the number of phone number digits visible in the masked string.</p>\n" +
                    "<p>If the value is zero, all digits are masked, if it is large enough, all digits are visible.\n" +
                    "Example: if set to 3, \"+41 79 123 45 67\" becomes \"+** ** *** *5 67\".</p>",
            optional = true,
            minValue = 0,
            exampleValues = {0, 3, 100},
            defaultValue = 3
    )
    private int visibleDigits;
}
