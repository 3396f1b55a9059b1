/*
 * Bridges TestNG callbacks to the agent's payload builders: each callback builds a JSON event with
 * ObservabilityUtilityMethods and send posts it. Before a test method runs, a fresh id is set on
 * its result and stored against the current thread, and only then is the start event built.
 * onFinish reports excluded methods, then posts a log line and stops the build.
 */
package com.browserstack;

import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.ObservabilityUtilityMethods;

import java.util.UUID;

import org.json.simple.JSONObject;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.ITestContext;
import org.testng.ITestListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * The user's side of observability, which this agent does not hold: a TestNG listener that hands
 * each result to the agent's payload builders and sends the events.
 */
public class ObservingListener implements IInvokedMethodListener, ITestListener {
    /**
     * The request's event name is the event's own event_type field; String.valueOf turns a missing
     * field into the text null. The auth value is the first entry of getTestOpsAuth().
     */
    static void send(JSONObject event) {
        ObservabilityUtilityMethods.requestToTestOpsV2("POST", String.valueOf(event.get("event_type")),
                ObservabilityUtilityMethods.getTestOpsAuth().get(0), "api/v1/batch", event.toJSONString(), true);
    }

    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult result) {
        // Test methods get a start event built from their result; any other invoked method, such
        // as the @BeforeMethod hook, is sent as a hook start with no result.
        if (method.isTestMethod()) {
            // A new UUID on every invocation, so each data-provider row gets its own id.
            String id = UUID.randomUUID().toString();
            result.setAttribute("testAnalyticsId", id);
            CurrentTestMap.getCurrentTestMap().put((int) Thread.currentThread().getId(), id);
            send(ObservabilityUtilityMethods.populateTestDataForBSTestOps(result, method, "TestRunStarted"));
        } else {
            send(ObservabilityUtilityMethods.populateTestDataForBSTestOps(null, method, "HookRunStarted"));
        }
    }

    @Override
    public void onTestSuccess(ITestResult result) {
        // Success and failure send the same TestRunFinished event name and differ only in the
        // callback.
        send(ObservabilityUtilityMethods.populateTestDataForBSTestOps(result, null, "TestRunFinished"));
    }

    @Override
    public void onTestFailure(ITestResult result) {
        send(ObservabilityUtilityMethods.populateTestDataForBSTestOps(result, null, "TestRunFinished"));
    }

    @Override
    public void onTestSkipped(ITestResult result) {
        send(ObservabilityUtilityMethods.populateTestDataForBSTestOps(result, null, "TestRunSkipped"));
    }

    @Override
    public void onFinish(ITestContext context) {
        for (ITestNGMethod method : context.getExcludedMethods()) {
            send(ObservabilityUtilityMethods.reportDisabledTests(context, method));
        }
        // Entry 0 of getTestOpsAuth() is the token for both requests, and entry 1 is the build id
        // placed in the stop path.
        String jwt = ObservabilityUtilityMethods.getTestOpsAuth().get(0);
        ObservabilityUtilityMethods.requestToTestOps("POST", "LogCreated", jwt, "api/v1/logs", "[{\"kind\":\"TEST_LOG\",\"message\":\"suite done\"}]");
        ObservabilityUtilityMethods.requestToTestOpsV2("PUT", "stopBuildUpstream", jwt,
                "api/v1/builds/" + ObservabilityUtilityMethods.getTestOpsAuth().get(1) + "/stop", "{\"stop_time\":\"now\"}", false);
    }
}
