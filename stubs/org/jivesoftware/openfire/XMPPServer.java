// Stand-in for Openfire: the server, only for its routing table.
package org.jivesoftware.openfire;

public class XMPPServer
{
    private static final XMPPServer instance = new XMPPServer();
    private final RoutingTable routingTable = new RoutingTable();

    public static XMPPServer getInstance()
    {
        return instance;
    }

    public RoutingTable getRoutingTable()
    {
        return routingTable;
    }
}
