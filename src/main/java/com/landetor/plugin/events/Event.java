/*
 * Fires an event without arguments: doAction calls each added EventListener in the order added.
 */
package com.landetor.plugin.events;

import com.landetor.plugin.events.listeners.BaseEventListener;
import com.landetor.plugin.events.listeners.EventListener;

public class Event extends BaseEvent {
    public void doAction() {
        for (BaseEventListener l : listeners) {
            // Listeners of the one- or two-argument kinds share the list but are skipped here
            // without error.
            if (l instanceof EventListener) {
                ((EventListener) l).doAction();
            }
        }
    }
}
