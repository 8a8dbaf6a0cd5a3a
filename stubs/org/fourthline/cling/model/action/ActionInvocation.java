package org.fourthline.cling.model.action;

import org.fourthline.cling.model.meta.Service;

/**
 * Stand-in for Cling's ActionInvocation (Cling is not on Maven Central): the UPnP action that the
 * screening lib sent.
 */
public class ActionInvocation<S extends Service> {
    private final String actionName;

    /**
     * Built from a bare action name here, unlike Cling, whose ActionInvocation is built from an
     * Action model object.
     */
    public ActionInvocation(String actionName) {
        this.actionName = actionName;
    }

    public String getActionName() {
        return actionName;
    }
}
