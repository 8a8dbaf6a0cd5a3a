/*
 * Outcomes of one renderer action. Each method receives the raw ActionInvocation, so a listener
 * can tell actions apart, and onFailure takes a numeric code and a message.
 */
package com.lornerel.lib.screening.listener;

import org.fourthline.cling.model.action.ActionInvocation;

/** Result of an action sent to the renderer; called on the main thread. */
@SuppressWarnings("rawtypes")
public interface DLNAControlCallback {
    void onSuccess(ActionInvocation invocation);

    void onReceived(ActionInvocation invocation, Object... extra);

    void onFailure(ActionInvocation invocation, int errorCode, String errorMsg);
}
