package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The root element of a version 2 import file, wrapping several commands.
 */
@Getter
public class Commands {

    /** The command elements, in document order. */
    private List<Command> commands = new ArrayList<>();
}
