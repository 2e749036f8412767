package com.taldezo.iam.admin.application.service.user;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ContextDataAdminServices manages all actions related to context data of users.
 */
public interface ContextDataAdminService {

  /**
   * Filters out all invisible {@link ContextDataItem}.
   *
   * @param persistentContextData from the persistence layer.
   * @return A map with all visible field names and their according values.
   */
  Map<String, Object> filterAndTransformContextData(Map<String, Object> persistentContextData);

  /**
   * Validates that the names of the context data can be used for filtering.
   *
   * @param contextDataNames the names of the context data to validate.
   * @return valid or a list failures if the name describes not any context data.
   */
  ValidationResult validateContextDataFilterNames(List<String> contextDataNames);

  /**
   * Validates that the names of the context data can be used for sorting.
   *
   * @param contextDataNames the names of the context data to validate.
   * @return valid or a list failures if the name describes not any sortable context data.
   */
  ValidationResult validateSortableContextDataNames(List<String> contextDataNames);

  /**
   * Validate and update the existing values in {@code persistentData} with the new ones in {@code changedData}.
   *
   * @param persistentData The existing data that is modified, must not be {@code null}.
   * @param changedData    The new values, must not be {@code null}.
   * @return The updated Map with the new values, never {@code null}.
   * @throws ViolationException if the update is not valid.
   */
  Map<String, Object> updateContextData(Map<String, Object> persistentData, Map<String, Object> changedData);

  /**
   * Publishes context data change events and email address change events if needed.
   *
   * @param userId The user id whose context data changed.
   * @param oldContextData The old context data.
   * @param newContextData The new context data.
   * @param affectedFields The affected context data field names.
   */
  void publishContextDataChangeEvents(UserId userId,
                                      Map<String, Object> oldContextData,
                                      Map<String, Object> newContextData,
                                      Set<String> affectedFields);

  /**
   * Creates context data of a new managed user based on the passed input values.
   *
   * @param createContextData input context data, not {@code null}.
   * @return creates {@link ContextData} never {@code null}.
   * @throws ViolationException if the created user is not valid.
   */
  ContextData createContextData(Map<String, Object> createContextData);

  /**
   * Validates given changes on a user.
   *
   * @param persistentData The existing data that is modified, not {@code null}.
   * @param changedData    The new values, not {@code null}.
   * @return The validation result, never {@code null}.
   */
  ValidationResult validateContextDataUpdate(Map<String, Object> persistentData, Map<String, Object> changedData);
}
