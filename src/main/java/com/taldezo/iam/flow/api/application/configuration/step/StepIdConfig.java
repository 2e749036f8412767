/*
 * Plugin configuration holding a raw step ID string that is limited by its property annotation and
 * read back as a StepId value object.
 */
package com.taldezo.iam.flow.api.application.configuration.step;

import static lombok.AccessLevel.PUBLIC;

import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Identifier for a flow step.", displayName = "Step ID")
@AllArgsConstructor
@NoArgsConstructor(access = PUBLIC, force = true)
@Builder
public final class StepIdConfig {

    public static final String ID_FIELD = "id";

    public static final String ID_DISPLAY_NAME = "ID";

    /**
     * The character set matches ApplicationId and FlowId, and the maximum length is taken from
     * StepId, so the two limits cannot drift apart.
     */
    @StringProperty(displayName = ID_DISPLAY_NAME, description = "The ID of the flow step. It must be unique within a flow.",
                    optional = false, maxLength = StepId.STEP_ID_MAX_LENGTH, validationRegex = "[a-z0-9_-]+")
    private String id;

    /**
     * Wraps the stored string in a new StepId on every call, so the only getter returns the domain
     * type rather than the string.
     */
    public StepId getId() {
        return new StepId(id);
    }

}
