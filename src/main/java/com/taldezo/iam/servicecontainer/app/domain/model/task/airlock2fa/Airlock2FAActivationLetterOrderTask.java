/*
 * Background task that works through the open activation letter orders one by one. For each order
 * it asks the task service to create a letter, and it deletes the order only when that succeeds,
 * so an order whose letter fails is not deleted. An exception during creation is turned into the
 * EXCEPTION failure and does not end the loop. Before each order the task checks for a stop
 * request, and after each order it updates the progress; when it stops or finishes it logs the
 * number of letters created and the number of errors.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.airlock2fa;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrder;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterOrderService;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.app.domain.service.airlock2fa.Airlock2FAActivationLetterOrderTaskService;

import java.util.List;

public final class Airlock2FAActivationLetterOrderTask extends AbstractTask {
    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAActivationLetterOrderTask.class);
    private final Airlock2FAActivationLetterOrderService orderService;
    private final Airlock2FAActivationLetterOrderTaskService taskService;


    public Airlock2FAActivationLetterOrderTask(Airlock2FAActivationLetterOrderService orderService, Airlock2FAActivationLetterOrderTaskService taskService) {
        this.orderService = orderService;
        this.taskService = taskService;
    }

    @Override
    protected void executeInternal() {
        final List<Airlock2FAActivationLetterOrder> orders = orderService.listOpenOrders();
        LOG.info(String.format("Started processing %d activation letter orders.", orders.size()));

        var activationLetterCount = 0;
        var errorCount = 0;
        for (int i = 0; i < orders.size(); i++) {
            // check frequently whether the task execution is aborted
            if (checkShouldStop()) {
                // The total passed in is the full list size, not the number of orders handled
                // before the stop.
                log("Stopped processing activation letter orders.", orders.size(), activationLetterCount, errorCount);
                return;
            }

            final Airlock2FAActivationLetterOrder order = orders.get(i);
            // Any exception thrown by createActivationLetter becomes the EXCEPTION failure, so one
            // bad order cannot abort the rest.
            final var activationLetter = Result.result(() -> taskService.createActivationLetter(order),
                                                       __ -> Airlock2FAActivationLetterOrderTaskService.CreateLetterFailure.EXCEPTION);
            if (activationLetter.isFailure()) {
                ++errorCount;
                LOG.warn(LogTypes.SERVER_INFO_SYS, String.format("Error processing activation letter order with ID %s. Error: %s",
                                                                 LogUtil.quote(order.getId().asString()), activationLetter.getFailure().name()));
            } else {
                ++activationLetterCount;
                // Deletion runs only after a successful creation; if deletion returns false the
                // result is logged but the letter still counts as created.
                final boolean result = orderService.deleteOrder(order.getAccountId(), order.getId());
                logDeleteOrderResult(order, result);
            }

            // Multiplying before dividing keeps integer precision: with 3 orders the values are
            // 33, 66, 100. The loop body never runs on an empty list, so there is no division by
            // zero.
            setProgressPercentage(100 * (i + 1) / orders.size());
        }

        // Also covers the empty list, where the loop never sets progress.
        setProgressPercentage(100);
        log("Finished processing activation letter orders.", orders.size(), activationLetterCount, errorCount);
    }

    /**
     * Always logs the success count, and adds a warning only when at least one creation failed.
     */
    private static void log(String prefix, int size, int activationLetterCount, int errorCount) {
        LOG.info(prefix + String.format(" Successfully created %d of %d activation letters.", activationLetterCount, size));
        if (errorCount > 0) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, String.format("Failed to create %d activation letters.", errorCount));
        }
    }

    private void logDeleteOrderResult(Airlock2FAActivationLetterOrder order, boolean result) {
        if (result) {
            LOG.info(String.format("Successfully processed and removed activation letter order with ID %s", LogUtil.quote(order.getId().asString())));
        } else {
            LOG.warn(LogTypes.SERVER_INFO_SYS, String.format("Failed to remove activation letter order with ID %s", LogUtil.quote(order.getId().asString())));
        }
    }
}
