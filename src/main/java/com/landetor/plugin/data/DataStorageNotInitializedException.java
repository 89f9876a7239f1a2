/*
 * Checked exception whose message says DataStorage.init has not yet been called.
 */
package com.landetor.plugin.data;

public class DataStorageNotInitializedException extends Exception {
    public DataStorageNotInitializedException() {
        super("DataStorage.init was not called");
    }
}
