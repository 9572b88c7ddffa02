// Stand-in for Openfire's part: loads the plug-in that plugin.xml names, passes each message
// stanza read from standard input (one a line) through the interceptors, routes it, and unloads it.
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;

import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.interceptor.InterceptorManager;
import org.jivesoftware.openfire.interceptor.PacketRejectedException;
import org.xmpp.packet.Message;

public class PluginHost
{
    public static Plugin load() throws Exception
    {
        URL descriptor = PluginHost.class.getClassLoader().getResource("plugin.xml");
        String className = new SAXReader().read(descriptor).getRootElement().elementTextTrim("class");
        Plugin plugin = (Plugin) Class.forName(className).getDeclaredConstructor().newInstance();
        // Openfire loads each plug-in through its own class loader, but here the class comes from
        // the caller's class path.
        plugin.initializePlugin(new PluginManager(), new File(descriptor.toURI()).getParentFile());
        return plugin;
    }

    public static void main(String[] args) throws Exception
    {
        Plugin plugin = load();
        InterceptorManager interceptors = InterceptorManager.getInstance();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; )
        {
            if (line.trim().isEmpty())
            {
                continue;
            }
            Message message = new Message(DocumentHelper.parseText(line).getRootElement());
            try
            {
                interceptors.invokeInterceptors(message, null, true, false);
                XMPPServer.getInstance().getRoutingTable().routePacket(message.getTo(), message, false);
                interceptors.invokeInterceptors(message, null, true, true);
            }
            catch (PacketRejectedException ex)
            {
                System.out.println("rejected " + message.toXML());
            }
        }
        plugin.destroyPlugin();
    }
}
