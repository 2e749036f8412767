package com.taldezo.iam.oauth2.domain.model;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;

import lombok.RequiredArgsConstructor;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static lombok.AccessLevel.PRIVATE;

/**
 * Wrapper class for a language as defined by {@link LangTag}
 *
 */
@RequiredArgsConstructor(access = PRIVATE)
public class OAuth2Language {

    /**
     * Set only through the factory, so an instance always holds a successfully parsed tag.
     */
    private final LangTag langTag;

    /**
     * Parse a language from its String representation as accepted by {@link LangTag}.
     *
     * @param languageTag
     *            a string representing a language tag
     * @return an OAuth2Language object encapsulating the language tag String
     * @throws FailureException
     *             if the given languageTag string cannot be parsed
     */
    public static OAuth2Language oAuth2Language(final String languageTag) {
        try {
            // A parse failure surfaces as FailureException. The rejected input is quoted in a
            // log-safe form because it is not a valid tag.
            return new OAuth2Language(LangTag.parse(languageTag));
        } catch (LangTagException e) {
            throw new FailureException("Invalid language " + logSafeQuote(languageTag), e);
        }
    }

    public String asLanguageTagString() {
        // toString returns the same text, so either can be used when writing the tag out.
        return langTag.toString();
    }

    @Override
    public String toString() {
        return asLanguageTagString();
    }
}
