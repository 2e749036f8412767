/*
 * Immutable settings for one user synchronization. They hold the source and target stores, the
 * attribute mappings, switches for which user operations and imports to run, an optional sync
 * flag, the transformation service and whether errors should halt the run. Lombok makes the fields
 * private final with getters and generates a builder.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.sync;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.user.sync.ContextDataAttributeMappingConfig;
import com.taldezo.iam.servicecontainer.app.domain.service.task.ContextDataTransformationService;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import java.util.List;
import java.util.Optional;

/**
 * Immutable configuration values for user synchronization.
 */
@Value
@Builder
@AllArgsConstructor
public class UserSyncTaskConfigValues {

	UserStore sourceUserStore;
	UserStore targetUserStore;
	@Singular
	List<ContextDataAttributeMappingConfig> attributeMappings;
	boolean importRoles;
	boolean importAuthMethod;
	boolean insertUsers;
	boolean updateUsers;
	boolean deleteUsers;
	Optional<String> syncFlag;
	ContextDataTransformationService transformationService;
	boolean continueOnErrors;

}
