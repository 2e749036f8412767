package com.taldezo.iam.flow.shared.domain.model.mtan;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.mtan.MtanNumberId;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

/**
 * An object representing a user's selected mTAN token. It stores the token's id,
 * phone number and optional label. The token's id allows to identify which mTAN token was selected,
 * for example when sending another mTAN token via a different phone number.
 */
@Getter
@Builder
@AllArgsConstructor
@SuppressWarnings("squid:S2973")
public final class SelectedMtanToken implements ChangeDescriptionFlowAttribute<SelectedMtanToken> {

    /**
     * These keys define the stored form; renaming one breaks demapify for values already mapified
     * under the old key.
     */
    private static final String MTAN_NUMBER_ID_KEY	= "mtan";
    private static final String PHONE_NUMBER_KEY  	= "phone";
    private static final String LABEL_KEY		  	= "label";

    @NonNull private final MtanNumberId tokenId;
    @NonNull private final PhoneNumber phoneNumber;
    /**
     * Holds an empty Optional when there is no label; the field itself is never null.
     */
    @NonNull private final Optional<String> label;

    @Override
    public SelectedMtanToken mergeWith(SelectedMtanToken newAttribute) {
        // A newer selection replaces the old one entirely; nothing is combined.
        return newAttribute;
    }

    @Override
    public String description() {
        return "Selected mTAN Token";
    }

    public MapifiedValues mapify() {
        // The label key is written only when a label is present; demapify reads it back as an
        // empty Optional.
        return MapifiedValuesBuilder.mapifiedValues()
                      .put(MTAN_NUMBER_ID_KEY, tokenId.getId())
                      .put(PHONE_NUMBER_KEY, phoneNumber.getValue())
                      .putIfPresent(LABEL_KEY, label)
                      .build();
    }

    public static SelectedMtanToken demapify(MapifiedValues values) {
        // Must use the same keys as mapify for a round trip to give an equal token.
        return new SelectedMtanToken(new MtanNumberId(values.get(MTAN_NUMBER_ID_KEY)), PhoneNumber.phoneNumber(values.get(PHONE_NUMBER_KEY)),
                values.getOptional(LABEL_KEY));
    }

}
