// Stand-in for Openfire: thrown by an interceptor to stop a packet.
package org.jivesoftware.openfire.interceptor;

public class PacketRejectedException extends Exception
{
}
