package org.fourthline.cling.model.meta;

/**
 * Stand-in for Cling's UPnP service model (Cling is not on Maven Central). The screening lib names
 * it only as the type parameter of {@link org.fourthline.cling.model.action.ActionInvocation}.
 */
public abstract class Service<D, S extends Service> {
}
