package com.taldezo.iam.flow.shared.application.configuration.step.user.data;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.List;

/** Represents a set of definitions for the user data items which can be set for non-interactive processing.  */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Getter
public class NonInteractiveUserDataItems {

    /**
     * The builder stores the list reference as given. If it is never set, it stays null.
     */
    private List<NonInteractiveUserDataItemDefinition> definitions;
}
