// Stand-in for Openfire: the session a packet came through.
package org.jivesoftware.openfire.session;

public interface Session
{
}
