/*
 * Callback that takes one typed argument and returns nothing.
 */
package com.landetor.plugin.utils.actions;

public interface ActionT1<T> {
    void doAction(T param);
}
