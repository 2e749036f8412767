package com.taldezo.iam.flow.shared.domain.service.user;

/** Service handling string editable items. */
public interface EditableStringItemChangeService extends EditableItemChangeService<String> {}
