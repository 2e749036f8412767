/*
 * Runs a demo service that logs an increasing counter every three seconds until a stop is
 * requested. run marks the service as running, loops with an interruptible sleep, clears the stop
 * request on exit and marks it as stopped. Before plug-in deactivation, handlePluginUnloading
 * calls pleaseStop so the loop can end. The GUI uses the generic service presenter.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.base.misc.concurrent.ThreadUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.servicecontainer.app.application.service.AbstractService;
import com.taldezo.iam.servicecontainer.app.infrastructure.server.ManagableViaGUI;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.GenericServicePresenter;

import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description =
    "A demo service that writes a log line from time to time."
        + "<p>There are no configuration properties.</p>"
)
@Builder
@NoArgsConstructor
public class DemoServiceConfig extends AbstractService implements ManagableViaGUI {

    private static final ELogger LOG = ELoggerFactory.getLogger(DemoServiceConfig.class);


    @Override
    public String getName() {
        return "Demo Service";
    }

    @Override
    public String getThreadName() {
        return "DemoService";
    }


    /**
     * The do-while logs and sleeps at least once before the stop flag is checked, so a stop
     * requested in that time takes effect only after one pass.
     */
    @Override
    public void run() {
        setRunning(true);
        LOG.info("Service " + getName() + " is starting to run");
        int counter = 0;
        do {
            LOG.info("Service " + getName() + " is counting: " + (counter++));
            ThreadUtils.sleepInterruptibly(3L, TimeUnit.SECONDS);
        } while (!isStopping());
        // Resets the stop request after the loop so that a later run starts with a cleared flag.
        setPleaseStopToFalse();
        LOG.info("Service " + getName() + " has stopped.");
        setRunning(false);
    }

    /**
     * Asks the running loop to stop before the plug-in is unloaded; the loop exits on its next
     * isStopping check.
     */
    @BeforePluginDeactivation
    public void handlePluginUnloading() {
        pleaseStop();
    }


    @Override
    public Class<GenericServicePresenter> getPresenterClass() {
        return GenericServicePresenter.class;
    }


}
