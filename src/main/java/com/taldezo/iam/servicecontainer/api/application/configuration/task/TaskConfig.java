package com.taldezo.iam.servicecontainer.api.application.configuration.task;

import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;

/**
 * Common interface for all task configurations.
 *
 */
public interface TaskConfig {
	/**
	 * Resolves the referenced task logic.
	 *
	 * @return The task logic.
	 */
	Task getLogic();
}
