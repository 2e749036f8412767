/*
 * Builds the key/value entries that one ticket element adds to a ticket, either from a collection
 * of additional values or from an authenticated user's name, roles and context data. Every
 * selected value is passed through the subclass's transformValue. Each public entry point picks
 * items by valueRef in a private helper. Only when mandatory is set, it then checks the
 * transformed result in performExistenceCheck before returning it. The configured fields
 * ticketKey, valueRef and mandatory are shared by both paths and are only read by them.
 */
package com.taldezo.iam.core.misc.util.ticket.service;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.TicketServiceException;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is the abstract base class for ticket elements added to tickets. It offers the possibility for an optional
 * value transformation.
 *
 * <p>With this class it is possible to create part of a ticket from additional values and/or the Authentee.
 *
 * @implNote "Mandatory" means, the transformed value must be set (non-empty) or the ticket creation fails, no ticket
 *   exists and an error must be thrown.
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor
public abstract class TransformedTicketElement implements TicketElement {

    @StringProperty(description =
              "This property defines the <i>key</i> used to put the value in the ticket."
            + " <p>Note that for the special valueRef <code>" + "@all-context-data" + "</code>, the "
            + "value of this property is ignored because the keys of the context data "
            + "entries are used.</p>",
            exampleValues = {"username", "roles", "lang", "authentication-method"},
            optional = false)
    private String ticketKey;

    /**
     * Either one of the @-prefixed selectors handled in the two internal methods, or a plain key
     * looked up in the additional values or in the context data.
     */
    @StringProperty(description =
              "This property specifies the context data key to use as value."
            + "<br/>"
            + "Some keys have special meanings to add the username, the roles or all additional values.",
            exampleValues = {"@username", "@roles", "@all-additional-values",
                             "givenname", "surname", "country", "email", "company", "language", "authMethod"},
            optional = false,
            displayName = "Value Reference")
    private String valueRef;

    /**
     * Checked only after transformation, so a transformValue that turns a present value into an
     * empty string still makes a mandatory element fail.
     */
    @BooleanProperty(description =
              "Enforces that the value of the corresponding key is set and has only non-empty values. Depending on "
            + "the valueRef this enforces after the transformation:"
            + "<ul>"
            + "<li>@username: only non empty usernames are allowed</li>"
            + "<li>@roles: at least one role must is assigned</li>"
            + "<li> context data key: the corresponding context data must exist and all values of the key must be non-empty</li>"
            + "<li>@all-context-data: the values of all context data must be non-empty</li>"
            + "<li>@all-additional-values: all additional data must have at least one value and all values must be non-empty<li>"
            + " additional value key : the selected additional data must exist, have at least one value and all values must be non-empty"
            + "</ul> "
            + "In case of violations, the ticket cannot be created and an exception, which will result in a technical error in most cases, is created.",
            optional = true, defaultValue = "false")
    private boolean mandatory;


    @Override
    public List<KeyMultiValue> calculateAdditionalValueItems(Collection<KeyMultiValue> additionalValues) throws TicketServiceException {
        // Selection and transformation come first so that the check judges the values exactly as
        // they will appear in the ticket.
        List<KeyMultiValue> items = calculateAdditionalValueItemsInternal(additionalValues);
        if (mandatory) {
            performExistenceCheck(items);
        }
        return items;
    }

    private List<KeyMultiValue> calculateAdditionalValueItemsInternal(Collection<KeyMultiValue> additionalValues) {
        // A blank reference yields no items; if mandatory is set, the check then throws, because a
        // blank value is not one of the two references that permit an empty list.
        if (StringUtils.isBlank(valueRef)) {
            return Collections.emptyList();
        }

        // Every additional value is passed on under its own key with each of its values
        // transformed; an empty input collection gives an empty list, which the mandatory check
        // accepts for this reference.
        if ("@all-additional-values".equals(valueRef)) {
            return additionalValues.stream()
                    .map(kmv ->
                            new KeyMultiValue(kmv.getKey(), transformValues(kmv.getValues())))
                    .toList();
        }

        // Any other reference is treated as one additional value key; for example valueRef "email"
        // with no "email" entry yields no item and, when mandatory, an exception.
        Optional<KeyMultiValue> selectedAdditionalValue = extractValueWithKeyAndTransformValue(additionalValues);
        return selectedAdditionalValue
                .map(List::of)
                .orElseGet(Collections::emptyList);
    }

    private Optional<KeyMultiValue> extractValueWithKeyAndTransformValue(Collection<KeyMultiValue> additionalValues) {
        Optional<KeyMultiValue> item =
                searchForKey(valueRef, additionalValues);
        // The found entry is re-keyed to ticketKey, so source key "email" with ticketKey "mail" is
        // emitted as "mail".
        return item.map(keyMultiValue ->
                new KeyMultiValue(ticketKey, transformValues(keyMultiValue.getValues())));
    }

    private Optional<KeyMultiValue> searchForKey(String key, Collection<KeyMultiValue> additionalValues) {
        // Keys are compared null-safely with Objects.equals; when several entries share the key,
        // only the first in the collection's iteration order is used.
        return additionalValues.stream()
                .filter(value -> Objects.equals(key, value.getKey()))
                .findFirst();
    }


    @Override
    public Collection<KeyMultiValue> calculateTicketContentItems(Authentee authentee) throws TicketServiceException {
        List<KeyMultiValue> items = calculateTicketContentItemsInternal(authentee);
        if (mandatory) {
            performExistenceCheck(items);
        }
        return items;
    }

    private List<KeyMultiValue> calculateTicketContentItemsInternal(Authentee authentee) {
        if (StringUtils.isBlank(valueRef)) {
            return Collections.emptyList();
        }

        List<KeyMultiValue> list;
        switch(valueRef) {
            case "@username":
                // The user name becomes a single-value item under ticketKey.
                list = List.of(new KeyMultiValue(ticketKey, transformValue(authentee.getName())));
                break;
            case "@roles":
                // Each granted role name is transformed separately and kept as one value of the
                // same item.
                list = List.of(new KeyMultiValue(ticketKey, transformValues(authentee.getGrantedRoleNames())));
                break;
            case "@all-context-data":
                list = transformAllContextDataAndCreateItems(authentee);
                break;
            default:
                // Plain references here consult only the context data; a key that is not present
                // yields no item.
                Optional<KeyMultiValue> selectedContextData =
                        extractContextDataElement(authentee);
                list = selectedContextData
                        .map(List::of)
                        .orElseGet(Collections::emptyList);
                break;
        }
        return list;
    }

    private List<KeyMultiValue> transformAllContextDataAndCreateItems(Authentee authentee) {
        return authentee.getContextDataContainer()
                .entrySet().stream()
                .map(e ->
                         new KeyMultiValue(e.getKey(), transformValuesWithValueDetection(e.getValue())))
                .toList();
    }

    private Optional<KeyMultiValue> extractContextDataElement(Authentee authentee) {
        Map<String, Object> contextDataContainer =
                authentee.getContextDataContainer();
        // containsKey is used instead of a null check on get, so a key that is present with a null
        // value still produces an item, holding one empty string.
        if (contextDataContainer.containsKey(valueRef)) {
            String[] transformedValue =
                    transformValuesWithValueDetection(contextDataContainer.get(valueRef));
            return Optional.of(new KeyMultiValue(ticketKey, transformedValue));
        }
        return Optional.empty();
    }

    /**
     * Collections are flattened to one value per element via toString, e.g. List.of("de", "en")
     * becomes two transformed values, and any other object becomes one transformed value. Null
     * becomes a single empty string that skips transformValue, so a mandatory element rejects it.
     */
    private String[] transformValuesWithValueDetection(Object value) {
        if (value == null) {
            return new String[] {""};
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).stream()
                    .map(Object::toString)
                    .map(this::transformValue)
                    .toArray(String[]::new);
        }
        return new String[] {transformValue(value.toString())};
    }

    private void performExistenceCheck(List<KeyMultiValue> items) throws TicketServiceException {
        // Empty item lists pass only for the two "all" references; a missing single key or a blank
        // reference fails here.
        if (items.isEmpty() && !valueTypeAllowsEmptyListsWhenMandatory()) {
            throw new TicketServiceException("No ticket key added: " +LogUtil.quote(ticketKey));
        }
        // Each item needs at least one value, and StringUtils.isEmpty rejects both null and empty
        // strings, so roles ["admin", ""] fail on the second value.
        for (KeyMultiValue item : items) {
            if (item.getNumberOfValues() == 0) {
                throw new TicketServiceException("Found no values at mandatory ticket key " + LogUtil.quote(item.getKey()));
            }
            for (String value : item.getValues()) {
                if (StringUtils.isEmpty(value)) {
                    throw new TicketServiceException("Found empty value at mandatory ticket key " + LogUtil.quote(item.getKey()));
                }
            }
        }
    }

    private boolean valueTypeAllowsEmptyListsWhenMandatory() {
        return "@all-context-data".equals(valueRef) || "@all-additional-values".equals(valueRef);
    }

    protected abstract String transformValue(@Nullable String inputValue);

    private String[] transformValues(String[] inputValues) {
        return Arrays.stream(inputValues)
                .map(this::transformValue)
                .toArray(String[]::new);
    }

}
