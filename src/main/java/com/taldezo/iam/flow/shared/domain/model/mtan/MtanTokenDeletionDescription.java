/*
 * Records which mTAN token a flow is to delete, and round-trips it through mapified values under
 * one key. Merging keeps only the newer description, because a deletion targets a single token.
 */
package com.taldezo.iam.flow.shared.domain.model.mtan;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Description of an mTAN token deletion
 *
 */
@AllArgsConstructor
@Getter
public final class MtanTokenDeletionDescription implements ChangeDescriptionFlowAttribute<MtanTokenDeletionDescription> {

    /**
     * demapify reads back the same key that mapify writes, so renaming it breaks reading values
     * that are already stored.
     */
    private static final String SELECTED_TOKEN_KEY = "id";

    private final SelectedMtanToken tokenToBeDeleted;

    @Override
    public MtanTokenDeletionDescription mergeWith(MtanTokenDeletionDescription newAttribute) {
        // The newer description replaces the earlier one completely, and no fields are combined.
        return newAttribute;
    }

    public String description() {
        return "mTAN Number Deletion";
    }

    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues().put(SELECTED_TOKEN_KEY, tokenToBeDeleted.mapify()).build();
    }

    public static MtanTokenDeletionDescription demapify(MapifiedValues values) {
        return new MtanTokenDeletionDescription(values.demapifyValue(SELECTED_TOKEN_KEY, SelectedMtanToken::demapify));
    }
}
