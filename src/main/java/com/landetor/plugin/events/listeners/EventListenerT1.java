/*
 * Listener taking one typed argument, such as the Bitmap or null that CacheManager.Download hands
 * on.
 */
package com.landetor.plugin.events.listeners;

public interface EventListenerT1<T> extends BaseEventListener {
    void doAction(T param);
}
