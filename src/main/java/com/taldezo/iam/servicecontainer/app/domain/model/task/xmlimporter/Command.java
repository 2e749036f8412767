package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A command element of an import file: its id names the operation (see
 * {@link XmlFileImportCommandHandler#CMD_UPDATE_USERS} and
 * {@link XmlFileImportCommandHandler#CMD_DELETE_USERS}), applied to the users it holds.
 */
@Getter
public class Command {

    /** Read from the id attribute of the command element. */
    private String id;

    /** The user_info elements of the command, in document order. */
    private List<UserInformation> users = new ArrayList<>();
}
