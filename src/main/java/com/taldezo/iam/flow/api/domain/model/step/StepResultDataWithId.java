package com.taldezo.iam.flow.api.domain.model.step;

/**
 * Identifies the step result data. The id allows them to be handled by client and mobile app <br>
 * (e.g. choose one U2F device from the list to answer the challenge).
 * Steps returning StepResultData then give the user the possibility to choose one element (have the decision made
 * by the user), who then can continue the flow for this selected step.
 */
public interface StepResultDataWithId extends StepResultData {

    /**
     * @return Id of our step result data
     */
    String id();
}
