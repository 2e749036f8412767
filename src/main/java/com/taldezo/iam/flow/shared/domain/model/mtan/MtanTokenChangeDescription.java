package com.taldezo.iam.flow.shared.domain.model.mtan;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.data.OptionalString;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.Optional;

/**
 * Description of a token change. A Change may encompass a changed token label and/or a changed phone number, depending on
 * the flow
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Getter
public final class MtanTokenChangeDescription implements ChangeDescriptionFlowAttribute<MtanTokenChangeDescription> {

    private static final String EXISTING_TOKEN_KEY = "token";
    private static final String PHONE_NUMBER_KEY = "phone";
    private static final String LABEL_KEY = "label";

    private final Optional<SelectedMtanToken> existingToken;
    private final Optional<PhoneNumber> newPhoneNumber;
    /**
     * Absent (none) means the label is unchanged. A value of null, as set by removeLabel, means
     * the label is to be removed.
     */
    private final OptionalString newLabel;

    /**
     * Create a {@link MtanTokenChangeDescription} without any changed details
     *
     */
    public static MtanTokenChangeDescription emptyAttribute() {
        return emptyBuilder().build();
    }

    /**
     * Create a {@link MtanTokenChangeDescription} with just the existing token
     *
     * @param item The token before the change
     * @return an attribute for the given token
     */
    public static MtanTokenChangeDescription attributeForSelectedToken(SelectedMtanToken item) {
        return emptyBuilder().existingToken(Optional.of(item)).build();
    }

    /**
     * Create a {@link MtanTokenChangeDescription} with just the phone number
     *
     * @param phoneNumber The new phone number
     * @return an attribute for the given phone number
     */
    public static MtanTokenChangeDescription attributeWithPhoneNumber(PhoneNumber phoneNumber) {
        return emptyBuilder().newPhoneNumber(Optional.of(phoneNumber)).build();
    }

    /**
     * Create a {@link MtanTokenChangeDescription} with just the new
     * token label
     *
     * @param label The new token label
     * @return an attribute for the given label
     */
    public static MtanTokenChangeDescription attributeWithLabel(String label) {
        return emptyBuilder().newLabel(OptionalString.of(label)).build();
    }

    /**
     * Create a {@link MtanTokenChangeDescription} that indicates removing
     * the existing token label
     *
     * @return an attribute that stores removal of a token label
     */
    public static MtanTokenChangeDescription removeLabel() {
        // A null value is recorded on purpose and differs from none(): it marks removal, not "no
        // change".
        return emptyBuilder().newLabel(OptionalString.of(null)).build();
    }

    /**
     * Every field starts empty, so no factory method leaves a null Optional behind.
     */
    private static MtanTokenChangeDescriptionBuilder emptyBuilder() {
        return builder()
                .existingToken(Optional.empty())
                .newPhoneNumber(Optional.empty())
                .newLabel(OptionalString.none());
    }

    public String description() {
        return "mTAN Token Change";
    }

    @Override
    public MtanTokenChangeDescription mergeWith(MtanTokenChangeDescription newAttribute) {
        // Where the newer attribute has a value, it wins; otherwise the earlier value is kept.
        // Repeated merges therefore gather changes from several steps.
        Optional<SelectedMtanToken> newExistingToken = newAttribute.getExistingToken().or(this::getExistingToken);
        Optional<PhoneNumber> newPhoneNumber = newAttribute.getNewPhoneNumber().or(this::getNewPhoneNumber);
        // The label is taken from the newer attribute only when its hasValue() is true.
        OptionalString newLabel = newAttribute.getNewLabel().hasValue() ? newAttribute.getNewLabel() : this.getNewLabel();

        return new MtanTokenChangeDescription(newExistingToken, newPhoneNumber, newLabel);
    }

    /**
     * Absent token and phone keys are not written at all. The label is always written, through the
     * same MapificationUtils pair that demapify reads back.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(EXISTING_TOKEN_KEY, this.existingToken.map(SelectedMtanToken::mapify))
                .putIfPresent(PHONE_NUMBER_KEY, this.newPhoneNumber.map(PhoneNumber::getValue))
                .put(LABEL_KEY, MapificationUtils.mapifyOptionalString(this.newLabel))
                .build();
    }

    /**
     * The keys must match mapify exactly, or stored descriptions will lose fields when read back.
     */
    public static MtanTokenChangeDescription demapify(MapifiedValues values) {
        return new MtanTokenChangeDescription(
                values.demapifyOptional(EXISTING_TOKEN_KEY, SelectedMtanToken::demapify),
                values.<String>getOptional(PHONE_NUMBER_KEY).map(PhoneNumber::phoneNumber),
                MapificationUtils.demapifyOptionalString(values.getValues(LABEL_KEY))
        );
    }
}
