/*
 * Checks a maintenance message's name in three steps and returns the first error found. The name
 * must be present, must match a fixed character pattern, and in CREATE mode must not already
 * belong to a stored message. The persister is consulted only in that last step, so UPDATE mode
 * never touches storage.
 */
package com.taldezo.iam.admin.application.service.maintenancemessage.validation;

import com.taldezo.iam.admin.domain.model.maintenancemessage.MaintenanceMessage;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessagePersister;
import com.google.common.base.Strings;

import lombok.Builder;

import java.util.regex.Pattern;

import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.singleError;
import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.valid;

@Builder
public class MaintenanceMessageNameValidator implements Validator<MaintenanceMessage> {

    /**
     * CREATE adds the uniqueness lookup; UPDATE skips it so a message can keep its own existing
     * name.
     */
    public enum ValidatorMode {CREATE, UPDATE}

    private MaintenanceMessagePersister persister;
    /**
     * Only the value CREATE triggers the lookup; UPDATE or an unset mode both skip it.
     */
    private ValidatorMode mode;

    @Override
    public ValidationResult validate(MaintenanceMessage mm) {

        if (Strings.isNullOrEmpty(mm.getName())) {
            return singleError("name", GenericError.REQUIRED);
        }

        // Allows 3 to 25 ASCII letters, digits, underscores or hyphens; e.g. "ab" and "news item"
        // fail, "news-1" passes.
        if (!Pattern.matches("[a-zA-Z_0-9-]{3,25}", mm.getName())) {
            return singleError("name", GenericError.WRONG_FORMAT);
        }

        // The cheap format checks run first, so a malformed name never causes a persister query.
        if((mode == MaintenanceMessageNameValidator.ValidatorMode.CREATE) && messageWithNameAlreadyExists(mm.getName())) {
            return singleError("name", GenericError.NOT_UNIQUE);
        }

        return valid();
    }

    /**
     * Existence is inferred from whether the lookup throws: a return means taken,
     * NotFoundException means free, and any other PersisterException aborts validation as a
     * FailureException.
     */
    private boolean messageWithNameAlreadyExists(String name) {
        boolean exists = false;
        try {
            // The returned message is ignored; only the absence of an exception matters.
            persister.getMaintenanceMessageByName(name);
            exists = true;
        } catch (NotFoundException e) {
            // persister throws this exception if a message with this
            // name does not exist, so we ignore it
        } catch (PersisterException e) {
            throw new FailureException(e);
        }
        return exists;
    }
}
