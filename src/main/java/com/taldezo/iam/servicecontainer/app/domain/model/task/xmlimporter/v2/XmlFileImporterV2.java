/*
 * Imports a file whose root element holds any number of commands. The file is parsed with the V2
 * digester. A result that is not a Commands object is logged and reported as
 * XmlFileImporterException. Otherwise one statistics object, sized by the total number of users
 * across all commands, is shared while each command is passed in document order to the handler. A
 * repeated command id stops the run with an exception, an XmlFileImportAbort is logged and ends
 * the run normally, and the statistics are logged however the loop ends.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.v2;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter.XmlFileImportAbort;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter.XmlFileImporterTask;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.Command;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.CommandHandlerStatistics;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.Commands;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.XmlFileImportCommandHandler;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.XmlFileImporter;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.XmlFileImporterException;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class XmlFileImporterV2 implements XmlFileImporter {

    public static final ELogger LOG = ELoggerFactory.getLogger(XmlFileImporterV2.class);

    private final XmlFileImportCommandHandler xmlFileImportCommandHandler;

    public XmlFileImporterV2(XmlFileImporterTask.ConfigBean config, AtomicBoolean askedToStop) {
        this.xmlFileImportCommandHandler = new XmlFileImportCommandHandler(config, askedToStop);
    }

    @Override
    public void processCommandFile(File file) throws XmlFileImporterException {
        // Created per call, so ids only need to be unique within one file.
        final List<String> seenCommandIds = new ArrayList<>();
        XStream digester = new XMLFileDigesterProviderV2().createDigester();

        // Parse errors from XStream are not caught here and propagate to the caller.
        Object object = digester.fromXML(file);

        if (object instanceof Commands) {
            final Commands commands = (Commands) object;

            // The statistics total is the sum of users over all commands; for example, commands
            // with 3 and 2 users give 5.
            CommandHandlerStatistics statistics = new CommandHandlerStatistics(
                    commands.getCommands().stream().mapToInt(c -> c.getUsers().size()).sum());

            try {
                for (Command cmd : commands.getCommands()) {

                    // ensure only one command with same id is used at once
                    if (seenCommandIds.contains(cmd.getId())) {
                        throw new XmlFileImporterException("More than one command found with id " + cmd.getId());
                    }
                    seenCommandIds.add(cmd.getId());

                    xmlFileImportCommandHandler.handleCommand(cmd, statistics);
                }
            } catch (XmlFileImportAbort a) {
                // The abort is swallowed, so the method returns normally and the remaining
                // commands are skipped.
                LOG.warn(LogTypes.SERVER_INFO_SYS, String.format("XML import aborted: %s", a.getMessage()));

            } finally {
                // Runs after normal completion, after an abort, and when a duplicate id or any
                // other exception leaves the loop.
                statistics.log();
            }
        } else {
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "File \"" + file.getAbsolutePath() + "\" does not contain a valid commands element.");
            throw new XmlFileImporterException("File \"" + file.getAbsolutePath() + "\" does not contain a valid commands element.");
        }
    }
}
