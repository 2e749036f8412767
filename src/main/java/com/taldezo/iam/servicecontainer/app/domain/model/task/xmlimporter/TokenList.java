package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A tokenlist element of a user: tokens of one type, imported by the {@link TokenImportHandler}
 * configured for that type.
 */
@Getter
public class TokenList {

    /** Read from the type attribute; selects the token import handler. */
    private String type;

    /** The token elements, each one a map of its attributes. */
    private List<XMLInfo> tokens = new ArrayList<>();
}
