package com.taldezo.iam.flow.api.application.configuration.step;

/**
 * Marks steps that are neither interactive nor trackable, i.e. they are not used to collect user input
 * and an error in these steps is never counted towards a tag's error volume
 */
public interface NonInteractiveStepConfig {

}
