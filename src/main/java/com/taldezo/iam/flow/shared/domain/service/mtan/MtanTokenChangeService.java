/*
 * Tracks a user's pending edits to an mTAN phone number and label during a flow, keeping them in a
 * MtanTokenChangeDescription flow attribute. canHandle and handleItemChange route item keys to a
 * number or label handler; each handler checks for an unchanged resubmission, validates with the
 * item definition and merges the change into the attribute. validateAllData re-checks the
 * accumulated attribute, and getItemInfos builds display data from it. The attribute is created
 * lazily: when a SelectedMtanToken attribute exists, a description prefilled from that token is
 * stored; otherwise an empty one is returned without being stored.
 */
package com.taldezo.iam.flow.shared.domain.service.mtan;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.domain.model.item.mtan.MtanLabelItemDefinition;
import com.taldezo.iam.flow.shared.domain.model.item.mtan.MtanNumberItemDefinition;
import com.taldezo.iam.flow.shared.domain.model.item.mtan.MtanNumberItems;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanTokenChangeDescription;
import com.taldezo.iam.flow.shared.domain.model.mtan.SelectedMtanToken;
import com.taldezo.iam.flow.shared.domain.service.user.EditableStringItemChangeService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.val;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Item change service for editing a user's mTAN tokens.
 * <p>
 * Keeps track of changes in a flow session attribute of type {@link MtanTokenChangeDescription}.
 */
public final class MtanTokenChangeService implements EditableStringItemChangeService {

    private final MtanNumberItems mtanNumberItems;
    private final Provider<FlowAttributeRepository> attributes;

    @Inject
    public MtanTokenChangeService(MtanNumberItems mtanNumberItems,
                                  Provider<FlowAttributeRepository> attributes) {
        this.mtanNumberItems = mtanNumberItems;
        this.attributes = attributes;
    }

    @Override
    public boolean canHandle(String key) {
        return mtanNumberItems.hasNumberForKey(key) || mtanNumberItems.hasLabelForKey(key);
    }

    @Override
    public ValidationResult handleItemChange(String key, Optional<Object> value) {
        if (mtanNumberItems.hasNumberForKey(key)) {
            // Numbers are trimmed to null, so a blank entry arrives as an empty Optional. Labels
            // below are not trimmed, so surrounding whitespace reaches label validation unchanged.
            return handleNumberChange(mtanNumberItems.getNumberItem().orElseThrow(), value.map(Object::toString).map(StringUtils::trimToNull));
        } else if (mtanNumberItems.hasLabelForKey(key)) {
            return handleLabelChange(mtanNumberItems.getLabelItem().orElseThrow(), value.map(Object::toString));
        } else {
            // This branch is reached only when canHandle would return false for the key, so
            // callers are expected to check canHandle first.
            throw new FailureException("Should not be here because service cannot handle key " + LogUtil.quote(key));
        }
    }

    private ValidationResult handleNumberChange(MtanNumberItemDefinition itemDefinition,
                                                Optional<String> value) {
        // Resubmitting the current number (after normalization) is accepted without validation and
        // records no change, unless another number was entered before; then it is recorded again.
        if (value.isPresent() && isExistingPhoneNumber(value.get())
                && getOrInitializeFlowAttribute().getNewPhoneNumber().isEmpty()) {
            return ValidationResult.valid(); // no change
        }
        // An empty value skips the resubmit check and is passed to validation. If validation
        // accepts it, nothing is written, so any number entered earlier stays in the attribute.
        ValidationResult validationResult = itemDefinition.validate(value);
        if (!validationResult.isValid()) {
            return validationResult;
        }
        if (value.isPresent()) {
            // The normalized form is stored, so later comparisons, validateAllData and
            // getItemInfos all see the normalized number rather than the raw input.
            attributes.get().putOrMergeAttribute(MtanTokenChangeDescription.attributeWithPhoneNumber(itemDefinition.getNormalizedPhoneNumber(value.get())));
        }
        return ValidationResult.valid();
    }

    /**
     * Compares (normalized) number with existing number for this user
     */
    private boolean isExistingPhoneNumber(String value) {
        val attribute = getOrInitializeFlowAttribute();
        Optional<String> existingPhoneNumber = existingPhoneNumber(attribute);
        if (existingPhoneNumber.isEmpty()) {
            return false;
        }
        // Both sides are normalized before the case-sensitive comparison, so formatting that the
        // number item normalizes away does not count as a change. When no number item is
        // configured, normalize returns its input and the raw strings are compared.
        return Strings.CS.equals(normalize(value), normalize(existingPhoneNumber.get()));
    }

    private ValidationResult handleLabelChange(MtanLabelItemDefinition itemDefinition,
                                               Optional<String> value) {
        // The label is compared exactly, without normalization, against the existing token's label
        // only, not against a pending new label.
        if (value.isPresent() && isExistingLabel(value.get())) {
            return ValidationResult.valid(); // no change
        }
        ValidationResult validationResult = itemDefinition.validate(value);
        if (!validationResult.isValid()) {
            return validationResult;
        }
        MtanTokenChangeDescription change = value.map(MtanTokenChangeDescription::attributeWithLabel)
                                           .orElse(MtanTokenChangeDescription.removeLabel()); // value is null/empty => remove label
        attributes.get().putOrMergeAttribute(change);
        return ValidationResult.valid();
    }

    private boolean isExistingLabel(String label) {
        val change = getOrInitializeFlowAttribute();
        return existingLabel(change)
                 .map(currentLabel -> Strings.CS.equals(label, currentLabel))
                 .orElse(false);
    }

    @Override
    public ValidationResult validateAllData() {
        final MtanTokenChangeDescription attribute = getOrInitializeFlowAttribute();
        ValidationResult validationResult = ValidationResult.valid();
        // The pending number is always validated when a number item exists, so an attribute with
        // no new number is validated as an empty value. Results accumulate through mergeWith on
        // the single instance created above.
        mtanNumberItems.getNumberItem().ifPresent(item -> validationResult.mergeWith(item.validate(attribute.getNewPhoneNumber().map(PhoneNumber::getValue))));
        // Label validation runs only when a new label was recorded in this flow, so an untouched
        // existing label is never re-validated here.
        if (attribute.getNewLabel().hasValue()) {
            mtanNumberItems.getLabelItem().ifPresent(item -> validationResult.mergeWith(item.validate(Optional.ofNullable(attribute.getNewLabel().value()))));
        }
        return validationResult;
    }

    private MtanTokenChangeDescription getOrInitializeFlowAttribute() {
        // When no token is selected and nothing has been recorded yet, every call builds a fresh
        // empty description, because initializeNewFlowAttribute does not store it.
        return attributes.get().tryGetAttribute(MtanTokenChangeDescription.class).orElseGet(this::initializeNewFlowAttribute);
    }

    private MtanTokenChangeDescription initializeNewFlowAttribute() {
        val selectedToken = attributes.get().tryGetAttribute(SelectedMtanToken.class);
        if (selectedToken.isPresent()) {
            // a token was selected: prefill with its data
            return storeNewAttribute(MtanTokenChangeDescription.attributeForSelectedToken(selectedToken.get()));
        }
        // no token was selected
        return MtanTokenChangeDescription.emptyAttribute();
    }

    /**
     * Storing the prefilled description means later lookups find it instead of rebuilding it from
     * the selected token.
     */
    private MtanTokenChangeDescription storeNewAttribute(MtanTokenChangeDescription newAttribute) {
        attributes.get().putOrMergeAttribute(newAttribute);
        return newAttribute;
    }

    @Override
    public List<UserDataItemInfo<String>> getItemInfos() {
        List<UserDataItemInfo<String>> list = new ArrayList<>();
        final MtanTokenChangeDescription currentChange = getOrInitializeFlowAttribute();
        // The number info comes first and the label info second, and each is added only when its
        // item is configured. This gives a list of zero, one or two entries.
        mtanNumberItems.getNumberItem().ifPresent(item -> list.add(item.getItemInfo(phoneNumberForItemInfo(currentChange))));
        mtanNumberItems.getLabelItem().ifPresent(item -> list.add(item.getItemInfo(currentLabel(currentChange))));
        return list;
    }

    /**
     * A newly entered number is shown as stored. The existing token's number is first normalized
     * and then masked, so it is not displayed in full.
     */
    private Optional<String> phoneNumberForItemInfo(MtanTokenChangeDescription currentChange) {
        return currentChange.getNewPhoneNumber().map(PhoneNumber::getValue)
                 .or(() -> existingPhoneNumber(currentChange).map(this::normalize).map(this::mask));
    }

    private Optional<String> existingPhoneNumber(MtanTokenChangeDescription currentChange) {
        return currentChange.getExistingToken().map(SelectedMtanToken::getPhoneNumber).map(PhoneNumber::getValue);
    }

    private Optional<String> existingLabel(MtanTokenChangeDescription currentChange) {
        return currentChange.getExistingToken().flatMap(SelectedMtanToken::getLabel);
    }

    private String mask(String number) {
        // Without a number item there is no masking rule, and the number is returned unchanged.
        return mtanNumberItems.getNumberItem().map(item -> item.maskNumber(number)).orElse(number);
    }

    private String normalize(String number) {
        return mtanNumberItems.getNumberItem().map(item -> item.tryNormalizingNumber(number)).orElse(number);
    }

    private Optional<String> currentLabel(MtanTokenChangeDescription currentChange) {
        if (currentChange.getNewLabel().hasValue()) {
            // prefer new label, if any
            return Optional.ofNullable(currentChange.getNewLabel().value());
        }
        return currentChange.getExistingToken().flatMap(SelectedMtanToken::getLabel);
    }
}
