// Stand-in for Openfire: handed to a plug-in when it is loaded.
package org.jivesoftware.openfire.container;

public class PluginManager
{
}
