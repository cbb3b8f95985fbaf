/*
 * Process-wide registry of command entries keyed by name, filled by Gson from an asset file or a
 * JSON string and written back out as pretty JSON. Each load replaces the whole map. The name list
 * is derived from the map and cached separately.
 */
package com.prireto.bestbfcli.model;

import android.content.Context;
import android.util.Log;

import com.prireto.bestbfcli.o.AssetLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class CommandRegistry
{
    private static CommandRegistry instance;
    // Built lazily by getNames(), reset by clearNameCache()
    private String[] nameCache;

    private HashMap<String, CommandEntry> commands = new HashMap<>();

    public static synchronized CommandRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new CommandRegistry();
        }
        return instance;
    }

    /**
     * Only reached from getInstance, which already assigns the result; the assignment here is
     * redundant with it.
     */
    private CommandRegistry()
    {
        instance = this;
    }

     public void loadFromJson(Context context, String fileName)
     {
         Log.d("aaa", "Commands fromJson: " + fileName);

         String jsonString = AssetLoader.readAsset(context, fileName);

         GsonBuilder builder = new GsonBuilder();
         builder.disableHtmlEscaping();

         Gson gson = builder.create();
         // Replaces the whole map; entries from a previous load are not merged in.
         commands = gson.fromJson(jsonString, new TypeToken<HashMap<String, CommandEntry>>(){}.getType());
     }

    public boolean hasCommand(String name)
    {
        return getCommand(name) != null;
    }

    public String[] getNames()
    {
        // The cache is not rebuilt on load, so names from before a reload are returned until
        // clearNameCache is called. Order follows HashMap iteration, not the JSON order.
        if (nameCache == null)
        {
            Object[] values = commands.values().toArray();
            nameCache = new String[values.length];
            for (int i = 0; i < nameCache.length; ++i)
            {
                // Takes each entry's name field, not its map key; a missing name becomes ""
                // because getName substitutes it.
                nameCache[i] = ((CommandEntry)values[i]).getName();
            }
        }
        return nameCache;
    }

    public void clearNameCache()
    {
        nameCache = null;
    }

    public void loadFromString(String json)
    {
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();

        Gson gson = builder.create();
        commands = gson.fromJson(json, new TypeToken<HashMap<String, CommandEntry>>(){}.getType());
    }

    /**
     * Lookup is by map key and exact case; an unknown name gives null, which hasCommand relies on.
     */
    public CommandEntry getCommand(String name)
    {
        return commands.get(name);
    }

    public String toJson()
    {
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        builder.setPrettyPrinting();

        Gson gson = builder.create();
        return gson.toJson(commands);
    }
}
