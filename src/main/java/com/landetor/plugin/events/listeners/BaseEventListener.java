/*
 * Marker type shared by every listener kind, so BaseEvent can keep listeners of any arity in one
 * list.
 */
package com.landetor.plugin.events.listeners;

public interface BaseEventListener {
}
