/*
 * Configuration bean holding the set of allowed characters as one string, filled through the
 * plugin property, the builder or the all-args constructor and read through the generated getter.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@Plugin(displayName = Alphabet.ALPHABET_DISPLAY_NAME,
        description = "An alphabet defined by a list of characters.")
@NoArgsConstructor
@AllArgsConstructor
public class Alphabet {

    public static final String ALPHABET_DISPLAY_NAME = "Alphabet";

    /**
     * Required and at least one character long; duplicates are accepted but skew a uniform random
     * pick.
     */
    @StringProperty(optional = false,
            description = "The allowed characters in the alphabet.<p>"
                    + "<b>NOTE:</b> When used for random string generation, repeating characters will be generated with higher "
                    + "probability. Usually, a uniform distribution of characters is desired. Therefore, repeating characters "
                    + "should be avoided in these use cases.</p> ",
            exampleValues = "abcde", minLength = 1)
    private String characters;

    /**
     * Property name as a string for configuration lookups; it must stay equal to the field name.
     */
    public static final String CHARACTERS_FIELD = "characters";

}
