// Stand-in for Openfire: holds the registered interceptors and calls each in turn.
package org.jivesoftware.openfire.interceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.openfire.session.Session;
import org.xmpp.packet.Packet;

public class InterceptorManager
{
    private static final InterceptorManager instance = new InterceptorManager();
    private final List<PacketInterceptor> interceptors = new CopyOnWriteArrayList<PacketInterceptor>();

    public static InterceptorManager getInstance()
    {
        return instance;
    }

    public void addInterceptor(PacketInterceptor interceptor)
    {
        interceptors.add(interceptor);
    }

    public boolean removeInterceptor(PacketInterceptor interceptor)
    {
        return interceptors.remove(interceptor);
    }

    public void invokeInterceptors(Packet packet, Session session, boolean incoming, boolean processed)
            throws PacketRejectedException
    {
        for (PacketInterceptor interceptor : interceptors)
        {
            // Any exception stops the loop here; Openfire also runs per-user interceptors and logs
            // failures other than a rejection rather than passing them up.
            interceptor.interceptPacket(packet, session, incoming, processed);
        }
    }
}
