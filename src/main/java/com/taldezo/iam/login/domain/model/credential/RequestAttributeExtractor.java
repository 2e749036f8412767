package com.taldezo.iam.login.domain.model.credential;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.application.configuration.HttpParameterSpec;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Extract parameters from the main HTTP request or its HTTP headers, validate them and transfer them as credential attributes.
 *
 */
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class RequestAttributeExtractor {

    private static final ELogger LOG = ELoggerFactory.getLogger(RequestAttributeExtractor.class);

    public enum AttributeType {
        HEADER,
        BODY
    }

    /**
     * Get all configured attributes from the original request, without validating their values.<br/>
     * Only POST requests yield attributes.
     * <p>
     * Ex: The request contains a hidden param :<br>
     * {@code <input type="hidden" name="A1" value="V"/>}<br>
     * So the attribute key "A1" with the attribute value "V" will be extracted.
     *
     * @param request the servlet request from which to derive the attributes.
     * @param type    the attribute type
     * @return the attributes key and value pairs
     */
    public Map<String, String> extractAllAttributes(HttpServletRequest request, AttributeType type) {
        // Only POST yields values; any other method returns an empty map.
        return extractAttributes(request.getMethod(), getValueProvider(request, type), type, false);
    }

    /**
     * Get all valid attributes from the original request.
     */
    public Map<String, String> extractAllValidAttributes(HttpServletRequest request, AttributeType type) {
        return extractAttributes(request.getMethod(), getValueProvider(request, type), type, true);
    }

    public Map<String, String> extractAllValidAttributes(Map<String, String> attributes) {
        // The map is treated as a POST body, so BODY specs apply and the method check always
        // passes.
        return extractAttributes("POST", attributesValueProvider(attributes), AttributeType.BODY, true);
    }

    public Set<String> collectUnexpectedParameters(Map<String, String> attributes, AttributeType type) {
        Set<String> paramNames = getSpecForType(type).stream()
                .map(HttpParameterSpec::getAttributeName)
                .collect(Collectors.toSet());

        // With no spec for this type, every given key counts as unexpected. The map's own key set
        // view is returned, not a copy.
        if (paramNames.isEmpty()) {
            return attributes.keySet();
        }

        return attributes.entrySet().stream()
                .filter(param -> !paramNames.contains(param.getKey()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Validates the given map of parameters against the configuration.<br>
     * For each defined parameter that is present in the map, validate the value. Other parameters are not validated.
     *
     * @param attributes the attributes to verify
     * @param type       the attribute type
     * @return a validation result holding a ValidatorError for each attribute with an invalid value.
     */
    public ValidationResult validateAttributes(Map<String, String> attributes, AttributeType type) {
        // With no spec, nothing is checked, even for keys that are present.
        if (getSpecForType(type).isEmpty()) {
            return ValidationResult.valid();
        }

        List<ValidatorError> errors = new ArrayList<>();
        getSpecForType(type).forEach(paramSpec -> {
            // Only configured names present in the map are checked. A present key with a null
            // value, too long a trimmed value, or a pattern mismatch yields an error.
            if (attributes.containsKey(paramSpec.getAttributeName()) && getValue(paramSpec, attributesValueProvider(attributes), true).isEmpty()) {
                errors.add(ValidatorError.validatorError(paramSpec.getAttributeName(), GenericError.INVALID_VALUE));
            }
        });

        return errors.isEmpty() ? ValidationResult.valid() : ValidationResult.invalid(errors);
    }

    private Map<String, String> extractAttributes(String requestMethod, AttributeValueProvider valueProvider, AttributeType type, boolean validOnly) {
        final Map<String, String> attributes = new HashMap<>();
        // The comparison is case sensitive, so "post" yields no attributes.
        if ("POST".equals(requestMethod)) {
            getSpecForType(type).forEach(headerSpec -> getValue(headerSpec, valueProvider, validOnly).ifPresent(value -> attributes.put(headerSpec.getAttributeName(), value)));
        }
        return attributes;
    }

    private AttributeValueProvider getValueProvider(HttpServletRequest request, AttributeType type) {
        if (type.equals(AttributeType.HEADER)) {
            return valueProvider("HTTP header", request::getHeader);
        } else if (type.equals(AttributeType.BODY)) {
            return valueProvider("HTTP parameter", request::getParameter);
        }
        throw new ViolationException("Unsupported attribute type: " + type);
    }

    private AttributeValueProvider attributesValueProvider(Map<String, String> attributes) {
        return valueProvider("attribute", attributes::get);
    }

    /**
     * Initial attribute extraction from request with copy as credential attributes.
     */
    public void addExternalCredentialAttributes(HttpServletRequest request, Credential credential) {
        // Headers are set after body values, so when both specs use the same name the header value
        // is set second.
        extractAllValidAttributes(request, AttributeType.BODY).entrySet().forEach(attribute -> credential.setAttribute(attribute.getKey(), attribute.getValue()));
        extractAllValidAttributes(request, AttributeType.HEADER).entrySet().forEach(attribute -> credential.setAttribute(attribute.getKey(), attribute.getValue()));
    }

    private Optional<String> getValue(HttpParameterSpec paramSpec, AttributeValueProvider provider, boolean validOnly) {
        String name = paramSpec.getAttributeName();
        Optional<String> value = provider.getValue(name);

        if (value.isPresent()) {
            if (validOnly) {
                if (isValueValid(paramSpec, value.get())) {
                    LOG.debug("Accepting valid " + provider.getDescription() + " attribute: \"" + name + "\" = \"" + value.get() + "\"");
                    return value;
                }
                LOG.debug("Rejecting invalid " + provider.getDescription() + " attribute: \"" + name + "\" = \"" + value.get() + "\"");
                return Optional.empty();
            }
            LOG.debug("Accepting " + provider.getDescription() + " attribute: \"" + name + "\" = \"" + value.get() + "\"");
            return value;
        }
        return Optional.empty();
    }

    private boolean isValueValid(HttpParameterSpec paramSpec, String value) {
        return valueIsNotTooLong(paramSpec, value) && valueConformsToValidationPattern(paramSpec, value);
    }

    private boolean valueConformsToValidationPattern(HttpParameterSpec paramSpec, String value) {
        // An absent pattern accepts any value. matches() requires the whole value to match, not
        // just a substring.
        return paramSpec.getValueValidatorPattern().isEmpty() || paramSpec.getValueValidatorPattern().get().matcher(value).matches();
    }

    private boolean valueIsNotTooLong(HttpParameterSpec paramSpec, String value) {
        // Length is counted after trimming, in UTF-16 chars. For example, a maximum of 5 accepts "
        // abcde " because it becomes "abcde".
        return value.length() <= paramSpec.getMaxValueLength();
    }

    private AttributeValueProvider valueProvider(final String description, final Function<String, String> valueProvider) {
        return new AttributeValueProvider() {
            @Override
            public Optional<String> getValue(String key) {
                String value = valueProvider.apply(key);
                // Null means absent. A whitespace-only value becomes "" and stays present, so it
                // passes unless the pattern rejects it.
                return Optional.ofNullable(value).map(StringUtils::trimToEmpty);
            }

            @Override
            public String getDescription() {
                return description;
            }
        };
    }

    private interface AttributeValueProvider {
        Optional<String> getValue(String key);

        String getDescription();
    }

    private List<HttpParameterSpec> getSpecForType(AttributeType type) {
        if (type.equals(AttributeType.HEADER)) {
            return headerParameterSpec;
        } else if (type.equals(AttributeType.BODY)) {
            return bodyParameterSpec;
        }
        throw new ViolationException("Unsupported attribute type: " + type);
    }

    /**
     * Convenient method to build an attribute extractor without any specifications which can be fulfilled later on.
     *
     * @return an extractor with empty attributes specifications
     */
    public static RequestAttributeExtractorBuilder builder() {
        // Starts from the no-arg instance so both spec lists default to empty lists. A plain
        // Lombok builder ignores field initializers and would leave them null.
        return new RequestAttributeExtractor().toBuilder();
    }

    /**
     * This default applies only through the no-arg constructor. The all-args constructor stores
     * whatever is passed, including null.
     */
    private List<HttpParameterSpec> bodyParameterSpec = Collections.emptyList();

    private List<HttpParameterSpec> headerParameterSpec = Collections.emptyList();
}
