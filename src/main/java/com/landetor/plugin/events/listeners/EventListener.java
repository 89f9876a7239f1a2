/*
 * Listener for events without arguments; Event.doAction calls only listeners of this kind.
 */
package com.landetor.plugin.events.listeners;

public interface EventListener extends BaseEventListener {
    void doAction();
}
