/*
 * Passes one argument to every listener in the inherited listeners collection that is an
 * EventListenerT1, skipping listeners of any other kind.
 */
package com.landetor.plugin.events;

import com.landetor.plugin.events.listeners.BaseEventListener;
import com.landetor.plugin.events.listeners.EventListenerT1;

public class EventT1<T> extends BaseEvent {
    public void doAction(T param) {
        for (BaseEventListener l : listeners) {
            if (l instanceof EventListenerT1) {
                ((EventListenerT1) l).doAction(param);
            }
        }
    }
}
