/*
 * Jackson writes the entries of getAdditionalAttributes as top-level JSON properties through
 * @JsonAnyGetter.
 */
package com.taldezo.iam.flow.api.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

import java.util.Map;

public interface FlowResultData {
    @JsonAnyGetter
    Map<String, Object> getAdditionalAttributes();
}
