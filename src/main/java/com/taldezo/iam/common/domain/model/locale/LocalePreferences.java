/*
 * Chooses a Locale from a caller's language preferences, limited to allowedLocales and falling
 * back to defaultLocale. Each method turns its input into a LanguageRange priority list and lets
 * Locale.lookup pick the first allowed locale that matches. The methods differ in the form of
 * their input and in how they report failure.
 */
package com.taldezo.iam.common.domain.model.locale;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Locale;
import java.util.Locale.LanguageRange;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
public class LocalePreferences {

	private static final ELogger LOG = ELoggerFactory.getLogger( LocalePreferences.class );

	Locale defaultLocale;
	List<Locale> allowedLocales;

	/**
	 * Looks up the best matching available Locale from the provided HTTP Accept-Language Header.
	 *
	 * @param acceptLanguage the HTTP Accept-Language Header
	 * @return the best matching available Locale or defaultLocale
	 */
	public Locale forAcceptLanguage( String acceptLanguage ) {
		if ( StringUtils.isNotBlank( acceptLanguage ) ) {
			try {
				List<LanguageRange> range = LanguageRange.parse( acceptLanguage );
				// Locale.lookup returns null when no range matches an allowed locale, which leads
				// to the default below.
				Locale locale = Locale.lookup( range, allowedLocales );
				if ( locale != null ) {
					return locale;
				}
			}
			catch ( IllegalArgumentException e ) {
				LOG.debug( "Failed to parse Accept-Language header (" + acceptLanguage + "): " + e.getMessage() );
			}
		}

		return defaultLocale;
	}

	public Locale forLanguagesInOrder( List<String> tags ) {
		List<LanguageRange> ranges = tags.stream()
				.map( LanguageRange::new )
				.collect( Collectors.toList() );
		return Optional.ofNullable( Locale.lookup( ranges, allowedLocales ) )
				.orElse( defaultLocale );
	}

	@SuppressFBWarnings( "DCN_NULLPOINTER_EXCEPTION" )
	public Optional<Locale> forLanguageWithoutDefault( String language ) {
		try {
			return Optional.ofNullable(
				Locale.lookup(
					List.of( new LanguageRange( language ) ),
					allowedLocales
				)
			);
		}
		catch ( IllegalArgumentException | NullPointerException e ) {
			// A null language gives NullPointerException and a malformed one gives
			// IllegalArgumentException; both, like no match, yield empty instead of the default.
			return Optional.empty();
		}
	}

}
