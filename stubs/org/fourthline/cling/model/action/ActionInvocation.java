package org.fourthline.cling.model.action;

import org.fourthline.cling.model.meta.Service;

import java.util.Map;

/**
 * Stand-in for Cling's ActionInvocation (Cling is not on Maven Central): the UPnP action that the
 * screening lib sent, with the output arguments the renderer answered.
 */
public class ActionInvocation<S extends Service> {
    private final String actionName;
    private final Map<String, String> output;

    public ActionInvocation(String actionName, Map<String, String> output) {
        this.actionName = actionName;
        this.output = output;
    }

    public String getActionName() {
        return actionName;
    }

    /** The named output argument of the answer, or null. */
    public String getOutput(String name) {
        return output.get(name);
    }
}
