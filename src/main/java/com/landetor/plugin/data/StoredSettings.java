/*
 * Reads and writes string settings in the "settings" node of DataStorage. Each setter saves the
 * whole storage at once. Every method throws DataStorageNotInitializedException until
 * DataStorage.init has run.
 */
package com.landetor.plugin.data;

public class StoredSettings {

    public static final String GOW_SETTINGS_KEY = "settings";
    public static final String SERVER_KEY = "server";
    public static final String GAME_KEY = "gameKey";
    public static final String IDFA_KEY = "advertisingID";

    /**
     * required is true, so this returns a cached node, or an empty node when nothing is stored
     * yet.
     */
    public static DataNode getSettings() throws DataStorageNotInitializedException {
        return DataStorage.getDataNode(GOW_SETTINGS_KEY, true);
    }

    public static String getGameKey() throws DataStorageNotInitializedException {
        return getSettings().getString(GAME_KEY);
    }

    public static void setGameKey(String gowGameKey) throws DataStorageNotInitializedException {
        DataNode settings = getSettings();
        settings.set(GAME_KEY, gowGameKey);
        // Saves every cached node, not only the settings node.
        DataStorage.save();
    }

    public static String getAdvertisingID() throws DataStorageNotInitializedException {
        return getSettings().getString(IDFA_KEY);
    }

    public static void setAdvertisingID(String advertisingID) throws DataStorageNotInitializedException {
        DataNode settings = getSettings();
        settings.set(IDFA_KEY, advertisingID);
        DataStorage.save();
    }


    public static String getServer()throws DataStorageNotInitializedException {
        return getSettings().getString(SERVER_KEY);
    }

    /**
     * Passing null removes the stored server, since a null put removes the key.
     */
    public static void setServer( String serverURL) throws DataStorageNotInitializedException {
        DataNode settings = getSettings();
        settings.set(SERVER_KEY, serverURL);
        DataStorage.save();
    }
}
