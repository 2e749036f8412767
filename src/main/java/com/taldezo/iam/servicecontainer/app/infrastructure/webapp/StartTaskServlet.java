/*
 * Lets a caller on the same machine start a scheduled task by name with a GET. doGet answers 403
 * to any other caller. Otherwise it asks each TaskSchedulerService of the server in turn to
 * execute the task named in the task parameter. It answers 200 at the first service that accepts
 * it, and 404 if none does or the name is blank.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp;

import com.taldezo.iam.servicecontainer.app.application.configuration.Server;
import com.taldezo.iam.servicecontainer.app.application.configuration.Service;
import com.taldezo.iam.servicecontainer.app.application.configuration.TaskSchedulerService;
import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StartTaskServlet extends HttpServlet {

    /**
     * The match is exact on the string, so other loopback forms such as ::1 are accepted only by
     * isFromLoopbackInterface.
     */
    private static final List<String> ALLOWED_HOSTS = new ArrayList<>(Arrays.asList("localhost", "127.0.0.1"));

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        if (!isRequestValid(request)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        boolean startResult = startTask(request);
        response.setStatus(startResult ? HttpServletResponse.SC_OK : HttpServletResponse.SC_NOT_FOUND);
    }

    private boolean startTask(HttpServletRequest request) {
        String taskName = request.getParameter("task");
        if (StringUtils.isNotBlank(taskName)) {
            // Services are tried in the order the server lists them, and the loop stops at the
            // first scheduler that returns true.
            for (Service service : getServer().getServices()) {
                if (service instanceof TaskSchedulerService) {
                    boolean startResult = ((TaskSchedulerService) service).executeTask(taskName);
                    if (startResult) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isRequestValid(HttpServletRequest request) {
        // getRemoteAddr gives the plain IP of the caller, which is matched against the listed forms.
        return ALLOWED_HOSTS.contains(request.getRemoteAddr()) || isFromLoopbackInterface(request);
    }

    private static boolean isFromLoopbackInterface(HttpServletRequest request) {
        try {
            return Arrays.stream(InetAddress.getAllByName(request.getRemoteAddr()))
                    .anyMatch(InetAddress::isLoopbackAddress);
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Package-visible so a test can override it in place of the static Server.get lookup.
     */
    @VisibleForTesting
    Server getServer() {
        return Server.get();
    }
}
