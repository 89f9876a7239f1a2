/*
 * Passes two arguments to every listener in the inherited listeners collection that is an
 * EventListenerT2, skipping listeners of any other kind.
 */
package com.landetor.plugin.events;

import com.landetor.plugin.events.listeners.BaseEventListener;
import com.landetor.plugin.events.listeners.EventListenerT2;

public class EventT2<T1, T2> extends BaseEvent {
    public void doAction(T1 param1, T2 param2) {
        for (BaseEventListener l : listeners) {
            if (l instanceof EventListenerT2) {
                ((EventListenerT2) l).doAction(param1, param2);
            }
        }
    }
}
