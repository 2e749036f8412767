package com.taldezo.iam.admin.domain.model;

import java.util.List;

/** Settings of the backend used by the frontend. */
public record AdminappSettings(
            boolean recoveryMode,
            String skin,
            String instanceTag,
            String afterLogoutUrl,
            String defaultLanguage,
            List<String> validLanguages
        ) {

}
