/*
 * Parameter description record filled by Gson from JSON. Any field absent from the JSON stays
 * null, unlike the command record's getters.
 */
package com.prireto.bestbfcli.model;

public class ParameterEntry
{
    public String getUnit()
    {
        return unit;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    private String defaultValue;
    private String unit;
    private String name;

    public String getName()
    {
        return name;
    }

    private String description;
    /**
     * Bounds are kept as strings exactly as written in the JSON, so callers must parse them before
     * comparing numbers.
     */
    private String min;
    private String max;

    private String options[];

    public String[] getOptions()
    {
        return options;
    }

    public String getDescription()
    {
        return description;
    }

    public String getMin()
    {
        return min;
    }

    public String getMax()
    {
        return max;
    }
}
