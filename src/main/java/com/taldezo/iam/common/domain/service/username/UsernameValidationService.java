package com.taldezo.iam.common.domain.service.username;

import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

public interface UsernameValidationService {

    /**
     * Allows 1 to 100 characters from ASCII letters, digits and @ . _ + -. For example, "a.b@c"
     * passes and "a b" fails because of the space.
     */
    String DEFAULT_USERNAME_FILTER_PATTERN = "[a-zA-Z0-9@._+-]{1,100}";

    /**
     * Check if the given username is valid.
     *
     * @return true if the username is valid, false otherwise
     */
    boolean isValid(ProvidedUsername username);

    /**
     * @return a ValidationInfo object containing information about the validation logic
     */
    ValidationInfo getValidationInfo();
}
