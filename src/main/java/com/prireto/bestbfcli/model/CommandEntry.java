/*
 * Command description record filled from JSON; its getters never return null.
 */
package com.prireto.bestbfcli.model;

public class CommandEntry
{
    private String description;
    private String anchor;
    public String getDescription()
    {
        return description == null ? "" : description;
    }

    public String getAnchor()
    {
        // A stored anchor "flags" is returned as "#flags"; a missing anchor gives "".
        return anchor != null ? "#" + anchor : "";
    }

    private String name;

    public String getName()
    {
        return name == null ? "" : name;
    }
}
