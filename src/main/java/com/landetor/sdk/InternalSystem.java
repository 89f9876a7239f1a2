/*
 * Collects internal error reports in a lazily created singleton and sends each one through
 * RequestBuilder. Init supplies the storage used for sending. Notify merges repeats of the same
 * caller and exception into one command, bumps its count and resends it.
 */
package com.landetor.sdk;

import com.landetor.sdk.protocol.commands.InternalInfoCommand;
import com.landetor.sdk.util.DataStorage;
import com.landetor.sdk.util.RequestBuilder;
import com.landetor.sdk.util.net.HTTP;
import com.landetor.sdk.util.net.HTTPAsyncTask;
import com.landetor.sdk.util.net.HTTPListener;

import java.util.HashMap;

public class InternalSystem implements HTTPListener {
    public static final String PRIORITY_CRITICAL = "critical";
    public static final String PRIORITY_ERROR = "error";
    public static final String PRIORITY_INFO = "info";

    private static InternalSystem instance=null;
    private DataStorage storage;
    private HTTP http = new HTTP();
    HashMap < String, InternalInfoCommand > commands = new HashMap<String,InternalInfoCommand>();

    /**
     * Creates the shared instance on first use; the static methods reach all state through it.
     */
    static private InternalSystem I() {
        if (instance == null)
            instance = new InternalSystem();

        return instance;
    }

    public static void Init(DataStorage storage)
    {
        I().storage = storage;
    }

    public static void Notify(String caller_class,String caller_method,Exception exception,String tag,String message)
    {
        I();
        // Gives a key such as "Parser::run::java.io.IOException: eof"; because the exception's
        // text is part of it, the same type with a different message makes a separate command.
        String command_id = caller_class + "::" + caller_method+"::"+exception;

        if (instance.commands.containsKey(command_id))
        {
            instance.commands.get(command_id).IncCount();
        }
        else
        {
            InternalInfoCommand command = new InternalInfoCommand(caller_class, caller_method, exception, tag, message);
            instance.commands.put(command_id, command);
        }

       // Sent on every call, new or repeat, with this instance as listener; storage stays null if
       // Init was never called.
       RequestBuilder.SendInternal(instance.http, instance.storage,instance.commands.get(command_id),instance);
    }


    @Override
    public void OnResponse(HTTPAsyncTask task, boolean error, String data) {
    }

    public void Save()
    {
    }

    public void Load()
    {
    }


}
