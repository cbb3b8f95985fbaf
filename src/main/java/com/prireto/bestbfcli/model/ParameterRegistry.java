/*
 * Process-wide registry of parameter entries keyed by name, loaded by Gson from an asset or a
 * string. It mirrors the command registry: each load replaces the map wholesale, the name list is
 * cached separately, and toJson writes the current map out with pretty printing.
 */
package com.prireto.bestbfcli.model;

import android.content.Context;
import android.util.Log;

import com.prireto.bestbfcli.o.AssetLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class ParameterRegistry
{
    private static ParameterRegistry instance;
    // Built lazily by getNames(), reset by clearNameCache()
    private String[] nameCache;

    private HashMap<String, ParameterEntry> parameters = new HashMap<>();

    public static synchronized ParameterRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new ParameterRegistry();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get a registry; that method already stores the
     * result.
     */
    private ParameterRegistry()
    {
        instance = this;
    }

    public void loadFromJson(Context context, String fileName)
    {
        Log.d("aaa", "Parameters fromJson: " + fileName);

        String jsonString = AssetLoader.readAsset(context, fileName);

        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();

        Gson gson = builder.create();
        // Replaces the previous map entirely; a second load discards all entries from the first.
        parameters = gson.fromJson(jsonString, new TypeToken<HashMap<String, ParameterEntry>>(){}.getType());
    }

    public void loadFromString(String json)
    {
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();

        Gson gson = builder.create();
        parameters = gson.fromJson(json, new TypeToken<HashMap<String, ParameterEntry>>(){}.getType());
    }

    /**
     * Survives reloads until clearNameCache runs; names come from each entry's name field, which
     * may be null here, unlike CommandEntry's getName.
     */
    public String[] getNames()
    {
        if (nameCache == null)
        {
            Object[] values = parameters.values().toArray();
            nameCache = new String[values.length];
            for (int i = 0; i < nameCache.length; ++i)
            {
                nameCache[i] = ((ParameterEntry)values[i]).getName();
            }
        }
        return nameCache;
    }

    public ParameterEntry getParameter(String name)
    {
        // Key lookup with exact case; null for unknown names, which hasParameter turns into false.
        return parameters.get(name);
    }

    public void clearNameCache()
    {
        nameCache = null;
    }

    /**
     * HTML escaping is off, so characters like < and & appear literally in the output, matching
     * how the input was read.
     */
    public String toJson()
    {
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        builder.setPrettyPrinting();

        Gson gson = builder.create();
        return gson.toJson(parameters);
    }

    public boolean hasParameter(String name)
    {
        return getParameter(name) != null;
    }
}
