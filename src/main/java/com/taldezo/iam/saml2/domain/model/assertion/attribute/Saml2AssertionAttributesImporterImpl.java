/*
 * Copies configured assertion attributes into the flow as single string values under their
 * configured keys in a GenericStringsSessionAttribute. importInFlow first builds a key-to-value
 * map through importAttributes, which walks each configured import, reduces a multi-valued
 * attribute to one value, skips blank or absent values, and throws for a missing mandatory
 * attribute or for a key already filled in the same pass. Only a non-empty result is saved: the
 * existing container, or a new empty one, gets the entries added and is put or merged back into
 * the repository. Both Providers are resolved on each call.
 */
package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.api.domain.model.session.GenericStringsSessionAttribute;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.taldezo.iam.saml2.domain.model.sp.Saml2Attributes;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class Saml2AssertionAttributesImporterImpl implements Saml2AssertionAttributesImporter {

    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2AssertionAttributesImporterImpl.class);

    private final Provider<Collection<? extends Saml2AssertionAttributeImport>> attributesToImport;
    private final Provider<FlowAttributeRepository> flowAttributeRepository;

    @Inject
    Saml2AssertionAttributesImporterImpl(Provider<Collection<? extends Saml2AssertionAttributeImport>> attributesToImport,
                                         Provider<FlowAttributeRepository> flowAttributeRepository) {
        this.attributesToImport = attributesToImport;
        this.flowAttributeRepository = flowAttributeRepository;
    }

    @Override
    public void importInFlow(Saml2Attributes attributesFromAssertion) {
        Map<String, String> importedAttributes = importAttributes(attributesFromAssertion);
        // Returning here means the repository is never touched when nothing was imported, so no
        // empty container is stored.
        if (importedAttributes.isEmpty()) {
            return;
        }
        save(retrieveContainer().withAdditionalEntries(importedAttributes));
    }

    private GenericStringsSessionAttribute retrieveContainer() {
        return flowAttributeRepository.get().tryGetAttribute(GenericStringsSessionAttribute.class)
                .orElseGet(GenericStringsSessionAttribute::new);
    }

    private void save(GenericStringsSessionAttribute container) {
        flowAttributeRepository.get().putOrMergeAttribute(container);
    }

    private Map<String, String> importAttributes(Saml2Attributes attributesFromAssertion) {
        Map<String, String> importedAttributes = new HashMap<>();

        attributesToImport.get().forEach(attributeToImport -> {
            // A blank chosen value counts as absent: for values ["x", " "] the last entry " " is
            // picked and then filtered out, even though "x" was not blank.
            Optional<String> value = attributesFromAssertion.getMultiValueAttribute(attributeToImport.attributeName())
                    .map(values -> determineSingleValue(values, attributeToImport.attributeName()))
                    .filter(StringUtils::isNotBlank);
            // Because saving happens only after importAttributes returns, this exception leaves
            // the flow unchanged even if earlier imports in the loop already succeeded.
            if (attributeToImport.mandatory() && value.isEmpty()) {
                throw new ViolationException("Cannot import SAML 2.0 assertion attribute %s. Attribute is configured as mandatory but either attribute is absent or no value was provided."
                        .formatted(logSafeQuote(attributeToImport.attributeName())));
            }
            value.ifPresentOrElse(v -> putAttribute(importedAttributes, attributeToImport, v),
                    () -> logAbsentValue(attributeToImport.attributeName()));
        });

        // Returns an unmodifiable copy; an empty map tells importInFlow that there is nothing to
        // save.
        return Map.copyOf(importedAttributes);
    }

    private String determineSingleValue(List<String> values, String attributeName) {
        if (values.size() == 1) {
            return values.getFirst();
        }

        // For two or more values the last one wins, e.g. ["a", "b"] yields "b"; an empty list
        // reaches getLast, which throws NoSuchElementException.
        String value = values.getLast();
        LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Trying to import the multi-valued SAML2 attribute \"%s\" with values %s as single value. Only importing the last value: %s"
                .formatted(attributeName,
                        values.stream().map(LogUtil::logSafeQuote).toList(),
                        logSafeQuote(value)));
        return value;
    }

    private void putAttribute(Map<String, String> importedAttributes, Saml2AssertionAttributeImport attributeToImport, String value) {
        // Map.put returns the value already stored for the key, which is non-null only when an
        // earlier import in this pass targeted the same key; e.g. two imports with different
        // attribute names but the key "email", both present in the assertion, make the second one
        // throw, and the whole import is discarded.
        Optional<String> previousValue = Optional.ofNullable(importedAttributes.put(attributeToImport.key(), value));
        if (previousValue.isPresent()) {
            LOG.debug("Cannot import SAML 2.0 assertion attribute %s under the key %s as it already mapped a value %s"
                    .formatted(logSafeQuote(attributeToImport.attributeName()), logSafeQuote(attributeToImport.key()), logSafeQuote(previousValue.get())));
            throw new FailureException("Cannot import SAML 2.0 assertion attribute %s under the key %s as it already mapped a value"
                    .formatted(logSafeQuote(attributeToImport.attributeName()), logSafeQuote(attributeToImport.key())));
        }
    }

    private void logAbsentValue(String attributeName) {
        LOG.debug("Skipping import of SAML 2.0 assertion attribute %s as attribute is either absent or value is blank.".formatted(attributeName));
    }

}
