/*
 * String transformer that rewrites its input only when the configured pattern matches the whole
 * string. A non-matching input comes back unchanged as a plain value. A matching input comes back
 * with the replacement applied, wrapped as stop or value depending on
 * stopAfterSuccessfulTransformation.
 */
package com.taldezo.iam.common.domain.model.location.transform;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.location.transform.StringTransformer;
import com.taldezo.iam.common.api.domain.model.location.transform.TransformationResult;
import com.taldezo.iam.common.application.configuration.location.transform.RegexStringTransformerConfig;

import jakarta.inject.Inject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;

@LogicForConfig( RegexStringTransformerConfig.class )
@Builder
public class RegexStringTransformer implements StringTransformer {

	private final Pattern pattern;
	private final String replacement;
	private final boolean stopAfterSuccessfulTransformation;

	@Inject
	public RegexStringTransformer( Pattern pattern, String replacement, boolean stopAfterSuccessfulTransformation ) {
		this.pattern = pattern;
		this.replacement = replacement;
		this.stopAfterSuccessfulTransformation = stopAfterSuccessfulTransformation;
	}

	@Override
	public TransformationResult<String> transform( String input ) {
		Matcher matcher = pattern.matcher( input );
		// matches() needs the entire input to match, so pattern "user-(\d+)" rejects "xuser-42"
		// while accepting "user-42".
		if ( !matcher.matches() ) {
			return buildMismatchResult( input );
		}

		return buildMatchingResult( matcher );
	}

	private TransformationResult<String> buildMismatchResult( String input ) {
		return TransformationResult.value( input );
	}

	private TransformationResult<String> buildMatchingResult( Matcher matcher ) {
		// The replacement may use group references; with pattern "user-(\d+)" and replacement
		// "u$1", the input "user-42" becomes "u42".
		String value = matcher.replaceAll( replacement );
		// The flag decides only the wrapper: stop when set, plain value otherwise.
		if ( stopAfterSuccessfulTransformation ) {
			return TransformationResult.stop( value );
		}

		return TransformationResult.value( value );
	}

}
