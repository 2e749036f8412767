/*
 * Generates random secret strings from a pattern supplied at construction, leaving pattern parsing
 * and string building to StringGeneratorHelper. If the helper rejects the pattern, the constructor
 * throws an unchecked StringGeneratorRuntimeException.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.security.util.SeededSecureRandom;
import com.google.common.annotations.VisibleForTesting;

import java.security.SecureRandom;
import java.util.Collections;

public class SimpleStringGenerator implements SecretStringGenerator {

    private static final SecureRandom RANDOM = SeededSecureRandom.getInstance();
    private final StringGeneratorHelper helper;

    public SimpleStringGenerator(String pattern) {
        try {
            helper = new StringGeneratorHelper(Collections.emptyMap(), pattern);
        }
        catch (InitializeException e) {
            throw new StringGeneratorRuntimeException(e);
        }

    }

    @Override
    public String createString(AuthUserBean userBean) {
        // The user bean is ignored, so the output depends only on the pattern and the shared
        // SecureRandom's nextInt values.
        return createStringInternal(RANDOM::nextInt);
    }

    @VisibleForTesting
    String createStringInternal(StringGeneratorHelper.RandomIntProvider random) {
        return helper.constructMatch(random);
    }

}
