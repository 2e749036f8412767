/*
 * Exposes the transaction-approval message attributes as a read-only map for value lookups. When
 * the injected Optional is empty, it logs a configuration error and returns an empty map.
 * Otherwise it returns a copy of the stored attributes, so callers cannot change them through the
 * result.
 */
package com.taldezo.iam.transactionapproval.domain.model.parameter;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.transactionapproval.application.configuration.parameter.TransactionApprovalParametersValueMapProviderConfig;
import com.taldezo.iam.transactionapproval.domain.model.flow.TransactionApprovalMessageAttributes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import java.util.Map;
import java.util.Optional;

/**
 * The {@link TransactionApprovalParametersValueMapProvider} takes the attributes from the
 * {@link TransactionApprovalMessageAttributes} and returns them as a map.
 */
@LogicForConfig(TransactionApprovalParametersValueMapProviderConfig.class)
@AllArgsConstructor(onConstructor = @__(@Inject))
@NoArgsConstructor(onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public class TransactionApprovalParametersValueMapProvider implements ValueMapProvider {

    private static final ELogger LOG = ELoggerFactory.getLogger(TransactionApprovalParametersValueMapProvider.class);

    private Optional<TransactionApprovalMessageAttributes> messageAttributes;

    @Override
    public Map<String, Object> provideValueMap() {
        // A missing attribute is treated as a flow configuration problem: it is logged as a
        // warning and yields an empty map rather than an exception.
        if (messageAttributes.isEmpty()) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "No TransactionApprovalMessageAttributes present." +
                    " Make sure there is a TransactionApprovalParameterStep configured in the flow.");
            return Map.of();
        }
        // Map.copyOf returns an unmodifiable snapshot and throws NullPointerException if any key
        // or value is null.
        return Map.copyOf(messageAttributes.get().getAttributes());
    }
}
