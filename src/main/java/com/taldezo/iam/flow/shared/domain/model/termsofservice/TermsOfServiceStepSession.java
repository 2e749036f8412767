/*
 * Holds the state of the terms-of-service step between calls: the tags shown at retrieval and
 * whether retrieve has run. mapify and demapify convert this state to and from MapifiedValues
 * under the same two keys.
 */
package com.taldezo.iam.flow.shared.domain.model.termsofservice;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.domain.model.termsofservice.TermsOfServiceTag;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
@AllArgsConstructor
public class TermsOfServiceStepSession implements StepSession {

    private static final String RETRIEVED_TAGS_KEY = "retrievedTags";
    private static final String RETRIEVE_CALLED_KEY = "retrieveCalled";

    /**
     * Lombok's NonNull makes the generated constructors reject a null set, so callers can add tags
     * without a null check.
     */
    @NonNull
    private final Set<TermsOfServiceTag> retrievedTags;

    private boolean retrieveCalled;

    public TermsOfServiceStepSession() {
        this.retrievedTags = new HashSet<>();
    }

    /**
     * Tags are stored as a list of their names. Their order follows HashSet iteration, which is
     * not specified.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
            .put(RETRIEVED_TAGS_KEY, retrievedTags.stream().map(TermsOfServiceTag::getName).toList())
            .put(RETRIEVE_CALLED_KEY, retrieveCalled)
            .build();
    }

    /**
     * Rebuilds the tags from the stored names, collecting them into a set. The flag is read back
     * under its own key.
     */
    public static TermsOfServiceStepSession demapify(MapifiedValues values) {
        return new TermsOfServiceStepSession(values.<String>getList(RETRIEVED_TAGS_KEY).stream()
            .map(TermsOfServiceTag::new)
            .collect(Collectors.toSet()),
            values.get(RETRIEVE_CALLED_KEY));
    }
}
