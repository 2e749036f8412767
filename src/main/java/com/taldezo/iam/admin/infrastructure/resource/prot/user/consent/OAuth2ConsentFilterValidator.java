/*
 * Checks the JSON:API filter parameter of a consent query and pulls an authorization server ID out
 * of it. The filter is parsed once, and three independent checks run over all conditions in every
 * disjunction: at most one condition, only the equals operator, and only the property
 * authorizationServerId. Each check adds at most one error, and every check always runs, so a
 * single request can report up to three errors. If no check fails, the caller gets a result
 * holding the optional ID; otherwise it gets a ready 400 response carrying an ErrorDocument.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.consent;

import ch.ergon.restal.jsonapi.document.error.ErrorData;
import ch.ergon.restal.jsonapi.document.error.ErrorDocument;
import ch.ergon.restal.jsonapi.parameter.FilterParameter;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.infrastructure.error.GenericRestErrorCode;
import com.taldezo.iam.base.infrastructure.transfer.response.ValidationErrorMetadata;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public final class OAuth2ConsentFilterValidator {

	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ConsentFilterValidator.class);

	/**
	 * Example: a filter with authorizationServerId equal to "s1" gives a result of Optional
	 * containing "s1". An empty filter gives an empty Optional. Two conditions, one of which uses
	 * an unknown property, give a 400 with two errors.
	 */
	public static Result<Optional<AuthorizationServerId>, Response> validateFilterAndExtractAsId(FilterParameter filter) {
		List<FilterParameter.Disjunction> disjunctions = filter.parse();
		List<ErrorData> errors = new ArrayList<>();
		verifyAtMostOneConditions(disjunctions).ifPresent(errors::add);
		verifyOnlyEqualConditions(disjunctions).ifPresent(errors::add);
		verifyNoUnknownProperties(disjunctions).ifPresent(errors::add);

		if (errors.isEmpty()) {
			// This line is only reached after the one-condition check has passed, so the extracted
			// value is unambiguous.
			return Result.result(getAuthorizationServerValueFromFilter(disjunctions));
		} else {
			ErrorDocument document = new ErrorDocument();
			document.setErrors(errors);
			return Result.failure(Response.status(Response.Status.BAD_REQUEST).entity(document).build());
		}
	}

	/**
	 * All conditions of all disjunctions are flattened and the first value is taken. This is
	 * correct only because the caller has already ensured there is at most one condition.
	 */
	private static Optional<AuthorizationServerId> getAuthorizationServerValueFromFilter(List<FilterParameter.Disjunction> disjunctions) {
		return disjunctions
				.stream()
				.flatMap(it -> it.getConditions().stream())
				.map(FilterParameter.Condition::getValue)
				.map(AuthorizationServerId::authorizationServerId)
				.findFirst();
	}

	private static Optional<ErrorData> verifyAtMostOneConditions(List<FilterParameter.Disjunction> disjunctions) {
		// Conditions are counted across every disjunction, so "a OR b" counts as two and fails.
		// Zero conditions passes.
		if (disjunctions.stream().map(FilterParameter.Disjunction::getConditions).mapToLong(List::size).sum() > 1) {
			logInvalidFilter("at most one filter value allowed");
			return Optional.of(createErrorData(GenericError.WRONG_FORMAT, null));
		}

		return Optional.empty();
	}

	/**
	 * Only the first non-equals operator is reported, so several bad operators still produce one
	 * error.
	 */
	private static Optional<ErrorData> verifyOnlyEqualConditions(List<FilterParameter.Disjunction> disjunctions) {
		return disjunctions
				.stream()
				.map(FilterParameter.Disjunction::getConditions)
				.flatMap(Collection::stream)
				.map(FilterParameter.Condition::getOperator)
				.filter(Predicate.not(FilterParameter.Operator.EQUALS::equals))
				.findFirst()
				.map(operator -> {
					logInvalidFilter("only equals filter operator allowed");
					return createErrorData(GenericError.WRONG_FORMAT, null);
				});

	}

	/**
	 * Only the first unknown property is reported, and its name goes into the error parameters
	 * under "name".
	 */
	private static Optional<ErrorData> verifyNoUnknownProperties(List<FilterParameter.Disjunction> disjunctions) {
		return disjunctions
				.stream()
				.map(FilterParameter.Disjunction::getConditions)
				.flatMap(Collection::stream)
				.map(FilterParameter.Condition::getProperty)
				.filter(Predicate.not("authorizationServerId"::equals))
				.findFirst()
				.map(property -> {
					// The property comes from the request, so it is quoted through
					// LogUtil.logSafeQuote before it is logged.
					logInvalidFilter(String.format("unknown filter property %s", LogUtil.logSafeQuote(property)));
					return createErrorData(GenericError.WRONG_FORMAT, createParametersMap(property));
				});
	}

	/**
	 * Every error shares the code VALIDATION_FAILED, the source parameter "filter" and the detail
	 * WRONG_FORMAT. Only the unknown-property error passes parameters; the others pass null.
	 */
	private static ErrorData createErrorData(GenericError detail, Map<String, Object> parameters) {
		return ErrorData
				.builder()
				.code(GenericRestErrorCode.VALIDATION_FAILED.name())
				.source(createSource())
				.meta(createMetadata(detail, parameters))
				.build();
	}

	private static ErrorData.Source createSource() {
		ErrorData.Source source = new ErrorData.Source();
		source.setParameter("filter");
		return source;
	}

	private static ValidationErrorMetadata createMetadata(GenericError detail, Map<String, Object> parameters) {
		ValidationErrorMetadata metadata = new ValidationErrorMetadata();
		metadata.setDetail(detail.getId());
		metadata.setParameters(parameters);

		return metadata;
	}

	private static Map<String, Object> createParametersMap(String parameterName) {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("name", parameterName);

		return parameters;
	}

	private static void logInvalidFilter(String reason) {
		LOG.info(String.format("Invalid OAuth 2.0 consent filter: %s", reason));
	}

	/**
	 * The private constructor stops the class from being instantiated, since it offers only static
	 * methods.
	 */
	@SuppressFBWarnings(justification = "generated code")
	private OAuth2ConsentFilterValidator() {
	}
}
