// Stand-in for Openfire: its settings are read from Java system properties (-Dname=value).
package org.jivesoftware.util;

public class JiveGlobals
{
    public static String getProperty(String name)
    {
        // Openfire keeps these settings in its database instead.
        return System.getProperty(name);
    }

    public static String getProperty(String name, String defaultValue)
    {
        return System.getProperty(name, defaultValue);
    }
}
