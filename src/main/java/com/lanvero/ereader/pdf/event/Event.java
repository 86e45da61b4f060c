/*
 * Generic event contract: dispatchOn delivers the event to a listener passed as Object.
 */
package com.lanvero.ereader.pdf.event;

public interface Event<T> {
    public void dispatchOn(Object listener);
}
