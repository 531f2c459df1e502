/*
 * Splits the intents property on whitespace into ACTION or ACTION=value commands. Each command
 * goes out through AppHost.send and is settled before the next, so the output keeps a strict
 * order.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: creates AudioCacheService under Robolectric and sends it the intents given in the
 * system property "intents" (ACTION=value ..., in order), printing each local AudioCache broadcast
 * with its extras as it arrives. Run it with mvn -q test -Dtest=AudioCacheRunner -Dintents="...".
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRunner
{
    @Test
    public void run() throws Exception
    {
        AppHost host = new AppHost(AudioCacheRunner::print);

        for (String command : System.getProperty("intents", "START").trim().split("\\s+"))
        {
            // The limit 2 keeps any '=' inside the value, as in a URI with a query.
            String[] parts = command.split("=", 2);
            String action = parts[0];
            String value = parts.length > 1 ? parts[1] : "";
            String extra = action.equals("DOWNLOAD") || action.equals("DELETE") ? "FROM_URI"
                    : action.equals("SAVE_CACHE") || action.equals("LOAD_CACHE") ? "FILENAME" : null;

            System.out.println("-> AudioCache.action." + action + (extra != null ? " " + extra + "=" + value : ""));

            host.send(action, extra, value);
            host.settle();
        }

        host.close();
    }

    private static void print(Intent intent)
    {
        StringBuilder line = new StringBuilder("<- ");
        Bundle extras = intent.getExtras();

        // Drops the package prefix and prints, for example, "AudioCache.broadcast.DELETED". Each
        // extra's key is cut to its last dot-separated segment.
        line.append(intent.getAction().substring(AppHost.PKG.length()));

        if (extras != null)
            for (String key : extras.keySet())
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));

        System.out.println(line);
    }
}
