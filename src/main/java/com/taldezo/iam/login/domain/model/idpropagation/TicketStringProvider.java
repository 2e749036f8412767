/*
 * Builds an encoded ticket string from a value map. Each configured TicketKeyValue picks one map
 * entry by its value selector and becomes a ticket key with one or more string values. The ticket
 * expires a configured duration after getValue runs. Encoding uses the configured TicketEncoder
 * with the charset's name, and encoder failures surface as FailureException. The value map is
 * fetched fresh on each call.
 */
package com.taldezo.iam.login.domain.model.idpropagation;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.TicketKeyValue;
import com.taldezo.iam.flow.shared.application.configuration.TicketStringProviderConfig;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.nio.charset.Charset;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@LogicForConfig(TicketStringProviderConfig.class)
public final class TicketStringProvider implements ValueProvider<String> {

    private final ValueMapProvider valuesProvider;
    private final List<TicketKeyValue> keyValues;
    private final Duration validity;
    private final Charset encodingCharset;
    private final TicketEncoder encoder;

    @Inject
    public TicketStringProvider(ValueMapProvider valuesProvider, List<TicketKeyValue> keyValues, Duration validity, Charset encodingCharset, TicketEncoder encoder) {
        this.valuesProvider = valuesProvider;
        this.keyValues = keyValues;
        this.validity = validity;
        this.encodingCharset = encodingCharset;
        this.encoder = encoder;
    }

    @Nullable
    @Override
    public String getValue() {
        Map<String, Object> values = valuesProvider.provideValueMap();
        Ticket.TicketBuilder ticket = Ticket.builder()
                                            .expiryDate(Instant.now().plus(validity));
        // Entries dropped by omit-if-empty are filtered out, and the rest are added in keyValues
        // order.
        keyValues.stream()
                 .map(kv -> createKeyMultiValue(kv, values))
                 .filter(Optional::isPresent)
                 .map(Optional::get)
                 .forEach(ticket::keyMultiValue);
        return encodeTicket(ticket.build());
    }

    private String encodeTicket(Ticket ticket) {
        try {
            return encoder.encode(ticket, encodingCharset.name());
        } catch (TicketEncodingException e) {
            // Wraps the checked encoding exception so that getValue declares no checked exception.
            throw new FailureException(e);
        }
    }

    private static Optional<KeyMultiValue> createKeyMultiValue(TicketKeyValue config, Map<String, Object> values) {
        // A selector absent from the map yields null, which the scalar branch turns into an empty
        // string.
        Object valueObject = values.get(config.getValueSelector());
        // A list becomes a multi-valued key, and null elements become empty strings: [a, null]
        // gives "a" and "". An empty list with omit-if-empty off produces the key with zero
        // values.
        if (valueObject instanceof List<?> objectList) {
            if (config.isOmitIfEmpty() && objectList.isEmpty()) {
                return Optional.empty();
            }
            List<String> stringList = objectList.stream().map(objectElement -> Objects.toString(objectElement, "")).collect(Collectors.toList());
            return Optional.of(KeyMultiValue.kmv(config.getTicketKey(), stringList.toArray(String[]::new)));
        } else {
            // Any non-list value uses its toString, and null becomes "". With omit-if-empty on, a
            // missing or empty value drops the key; otherwise the key is sent with one empty
            // value.
            String value = Objects.toString(valueObject, "");
            if (config.isOmitIfEmpty() && StringUtils.isEmpty(value)) {
                return Optional.empty();
            }
            return Optional.of(KeyMultiValue.kmv(config.getTicketKey(), new String[]{value}));
        }
    }
}
