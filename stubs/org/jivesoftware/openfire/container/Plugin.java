// Stand-in for Openfire: the plug-in type the host loads.
package org.jivesoftware.openfire.container;

import java.io.File;

public interface Plugin
{
    void initializePlugin(PluginManager manager, File pluginDirectory);

    void destroyPlugin();
}
