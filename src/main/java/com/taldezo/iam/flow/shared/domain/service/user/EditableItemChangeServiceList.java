package com.taldezo.iam.flow.shared.domain.service.user;

/** List of handlers for changes to editable items. */
public interface EditableItemChangeServiceList extends EditableItemChangeService<Object> {}
