// Stand-in for Openfire: delivers a packet by printing "route <jid> <the packet's XML now>".
package org.jivesoftware.openfire;

import org.xmpp.packet.JID;
import org.xmpp.packet.Packet;

public class RoutingTable
{
    public void routePacket(JID jid, Packet packet, boolean fromServer)
    {
        // This prints the packet instead of delivering it to sessions as Openfire does.
        System.out.println("route " + jid + " " + packet.toXML());
    }
}
