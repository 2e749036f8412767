package com.taldezo.iam.flow.api.domain.model.session;

import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;

import java.util.Optional;
import java.util.Set;

/**
 * The state of one work instance of a flow.
 * This state is initialized with the empty set of tags at the beginning of a flow.
 * Tags are added consecutively through a flow's event handler chain.
 * Finally, the tags are properly authenticated and used to create a user.
 */
public interface FlowSession {
    
    /**
     * Returns Optional of step session for current step or empty optional when not present
     */
    Optional<StepSession> getCurrentStepSession();

    /**
     * Add red flag to current session. This way some runtime condition can be
     * forced upon the session. Implementations should interpret it according to the flag type.
     */
    void raiseRedFlag(RedFlag redFlag);

    /**
     * Remove red flag. This force session to remove data
     * granted during step that raised corresponding red flag.
     */
    void takeDownRedFlag(RedFlag redFlag);

    /**
     * Returned as a Set, so the result never contains equal flags twice. Callers should not assume
     * the set can be modified, or that it follows later raiseRedFlag or takeDownRedFlag calls.
     */
    Set<RedFlag> getRedFlags();

    /**
     * Names of tags that have been collected up to now.
     * <ul>
     * <li>Start of flow has no tags.</li>
     * <li>Most authentication flows start with authenticating and continue with authorizing user.</li>
     * <li>Examples for start flows with no user are: Registration and Password reset.</li>
     * <li>A currently authenticating user is identified by {@link com.taldezo.iam.flow.impl.domain.model.tag.PrimaryUserId}.</li>
     * </ul>
     *
     * @return names of current tags related to user that is being authenticated
     */
    @Deprecated(forRemoval = true, since = "8.4")
    Set<TagName> getAllFlowTagNames();

    /**
     * Flow access to transient feature-specific data.
     *
     * @return repository for session attributes that are bound to given flow session.
     */
    FlowAttributeRepository flowAttributes();
}
