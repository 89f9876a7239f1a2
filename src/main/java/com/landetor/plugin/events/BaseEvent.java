/*
 * Holds an event's listeners in the order they were added; duplicates are kept, so a listener
 * added twice is called twice.
 */
package com.landetor.plugin.events;

import com.landetor.plugin.events.listeners.BaseEventListener;

import java.util.ArrayList;
import java.util.List;

public class BaseEvent {
    protected List<BaseEventListener> listeners = new ArrayList<BaseEventListener>();

    public void addListener(BaseEventListener listener) {
        listeners.add(listener);
    }
}
