/*
 * Listener taking two typed arguments, for events that report a pair of values.
 */
package com.landetor.plugin.events.listeners;

public interface EventListenerT2<T1, T2> extends BaseEventListener {
    void doAction(T1 param1, T2 param2);
}
