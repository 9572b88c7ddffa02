package com.ly.liubaogang.message;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.interceptor.InterceptorManager;
import org.jivesoftware.openfire.interceptor.PacketRejectedException;
import org.junit.*;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

import com.rabbitmq.client.*;
import com.sun.net.httpserver.HttpServer;

import example.HttpServices;
import example.PluginHost;

public class MessagePluginTest
{
    private static final String QUEUE = "msgrelay-test";
    private static final String CLOSED = "http://127.0.0.1:1/"; // nothing answers there
    private static HttpServer services;
    private static Connection mq;
    private Channel channel;
    private Plugin plugin;
    /**
     * JUnit builds a new instance for each test, so this captures the real System.out before
     * load() replaces it and unload() can put it back.
     */
    private PrintStream stdout = System.out;
    /**
     * Receives every "route" line printed while a test runs; the PrintStream wrapping it flushes
     * on each println.
     */
    private final ByteArrayOutputStream routed = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the OS pick a free port. Only bob is online, and group g1 lists bob, alice
        // and carol in that order, which the fan-out test depends on.
        services = HttpServices.start(0, Arrays.asList("bob@localhost"),
                Collections.singletonMap("g1", Arrays.asList("bob", "alice", "carol")));
        // A default ConnectionFactory connects to localhost on the standard AMQP port as guest.
        mq = new ConnectionFactory().newConnection();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        services.stop(0);
        mq.close();
    }

    @Before
    public void load() throws Exception
    {
        String url = "http://127.0.0.1:" + services.getAddress().getPort();
        // JiveGlobals here reads system properties, so these lines act as the plug-in's settings;
        // the presence and members URLs get the id appended.
        System.setProperty("plugin.msgrelay.queueHost", "localhost");
        System.setProperty("plugin.msgrelay.sendersQueueName", QUEUE);
        System.setProperty("plugin.msgrelay.userOnLineUrl", url + "/presence?jid=");
        System.setProperty("plugin.msgrelay.groupMembersUrl", url + "/members?groupId=");
        channel = mq.createChannel();
        // Empties the queue left by earlier tests so counts start at zero, and ensures the loading
        // test proves the plug-in itself declared it.
        channel.queueDelete(QUEUE);
        plugin = PluginHost.load();
        // Redirected only after loading, so routes() sees nothing the plug-in printed while it
        // started.
        System.setOut(new PrintStream(routed, true));
    }

    @After
    public void unload() throws Exception
    {
        System.setOut(stdout);
        // Null when a test already unloaded the plug-in itself, which avoids destroying it twice.
        if (plugin != null)
        {
            plugin.destroyPlugin();
        }
        channel.abort();
    }

    private static Message message(String to, String bodyExtend) throws Exception
    {
        // bodyExtend is spliced in as raw XML, so "" gives an empty bodyExtend element and
        // "<command>x</command>" a child element.
        return new Message(DocumentHelper.parseText("<message from='alice@localhost/pc' to='" + to
                + "'><bodyExtend>" + bodyExtend + "</bodyExtend></message>").getRootElement());
    }

    /**
     * True only when an interceptor threw PacketRejectedException; the message may still have been
     * changed before the throw, and the group test checks such changes.
     */
    private static boolean rejected(Message message) throws Exception
    {
        try
        {
            InterceptorManager.getInstance().invokeInterceptors(message, null, true, false);
            return false;
        }
        catch (PacketRejectedException ex)
        {
            return true;
        }
    }

    private static String extend(Message message, String name)
    {
        // Null when bodyExtend has no child of that name.
        return message.getElement().element("bodyExtend").elementText(name);
    }

    // the routing stand-in's lines: "route <jid> <xml>"
    private List<String> routes()
    {
        String out = routed.toString().trim();
        return out.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(out.split("\n"));
    }

    // what reached the queue, waiting for the expected count and a little more
    private List<String> queued(int expected) throws Exception
    {
        List<String> got = new ArrayList<String>();
        // Polls every 100 ms for up to 3 s and drains all waiting messages on each pass, never
        // stopping before two passes. With expected 1 and one message on pass 0, pass 1 still
        // runs, so one extra message would show in the count.
        for (int wait = 0; wait < 30 && (got.size() < expected || wait < 2); wait++)
        {
            Thread.sleep(100);
            for (GetResponse one; (one = channel.basicGet(QUEUE, true)) != null; )
            {
                got.add(new String(one.getBody(), "UTF-8"));
            }
        }
        return got;
    }

    @Test
    public void loadingDeclaresDurableQueueAndUnloadingRemovesInterceptor() throws Exception
    {
        // A passive declare throws if the queue does not exist, so this proves the plug-in
        // declared it on load.
        channel.queueDeclarePassive(QUEUE);
        channel.queueDeclare(QUEUE, true, false, false, null); // refused were the queue not durable
        // After unloading, a message must pass unrejected and byte-for-byte unchanged, which shows
        // the interceptor was removed.
        plugin.destroyPlugin();
        plugin = null;
        Message unloaded = message("bob@localhost", "");
        String before = unloaded.toXML();
        assertFalse(rejected(unloaded));
        assertEquals(before, unloaded.toXML());
    }

    @Test
    public void messageWithoutCommandIsStampedAsChatOrGroupChat() throws Exception
    {
        // An empty groupId is expected to give cmd:chat with the sender kept, and a filled one
        // cmd:groupchat with from set to the bare group JID.
        Message chat = message("bob@localhost", "<groupId></groupId>");
        Message group = message("g1@localhost", "<groupId>g1</groupId>");
        assertFalse(rejected(chat) || rejected(group));
        assertTrue(extend(chat, "datetime").matches("\\d+"));
        assertEquals("cmd:chat", extend(chat, "command"));
        assertEquals("alice@localhost/pc", chat.getFrom().toString());
        assertEquals("cmd:groupchat", extend(group, "command"));
        assertEquals("g1@localhost", group.getFrom().toString());
    }

    @Test
    public void chatIsEchoedToSenderWithArriveReceiptWhenReceiverIsOnline() throws Exception
    {
        // dave is offline and bob online in the stub, so the test expects three routes and three
        // queued messages: each chat echoed to alice, then one arrive receipt from bob for the
        // online receiver only.
        assertFalse(rejected(message("dave@localhost", "<command>cmd:chat</command>")));
        assertFalse(rejected(message("bob@localhost", "<command>cmd:chat</command>")));
        List<String> routes = routes();
        assertEquals(3, routes.size());
        assertTrue(routes.get(0).matches("route alice@localhost <.* to=\"dave@localhost\".*"));
        assertTrue(routes.get(1).matches("route alice@localhost <.* to=\"bob@localhost\".*"));
        assertTrue(routes.get(2).matches("route alice@localhost <message from=\"bob@localhost\".*cmd:chat-arrive-receipt.*"));
        List<String> queued = queued(3);
        assertEquals(3, queued.size());
        assertTrue(queued.get(2).contains("cmd:chat-arrive-receipt"));
    }

    @Test
    public void viewedReceiptAndRecallGoToSenderAndQueue() throws Exception
    {
        assertFalse(rejected(message("bob@localhost", "<command>cmd:chat-viewed-receipt</command>")));
        assertFalse(rejected(message("bob@localhost", "<command>cmd:chat-recall-message</command>")));
        assertTrue(routes().get(0).matches("route alice@localhost <.*cmd:chat-viewed-receipt.*"));
        assertTrue(routes().get(1).matches("route alice@localhost <.*cmd:chat-recall-message.*"));
        assertEquals(2, queued(2).size());
    }

    @Test
    public void groupChatIsQueuedOnceAndFannedOutSenderFirst() throws Exception
    {
        // Group members are bob, alice and carol, yet the expected order is alice, bob, carol: the
        // sender first, then the other members in list order, with no duplicate. The message is
        // rejected after being rewritten to alice from g1@localhost/pc.
        Message msg = message("g1@localhost", "<command>cmd:groupchat</command>");
        assertTrue(rejected(msg));
        assertEquals("alice@localhost", msg.getTo().toString());
        assertEquals("g1@localhost/pc", msg.getFrom().toString());
        List<String> routes = routes();
        assertEquals(3, routes.size());
        String[] users = {"alice", "bob", "carol"};
        for (int i = 0; i < users.length; i++)
        {
            assertTrue(routes.get(i).matches("route " + users[i] + "@localhost <.* ToUser=\"" + users[i] + "\".*"));
        }
        assertEquals(1, queued(1).size());
    }

    @Test
    public void unknownCommandIsRoutedToItsToAndRejected() throws Exception
    {
        assertTrue(rejected(message("bob@localhost", "<command>cmd:other</command>")));
        assertEquals(1, routes().size());
        assertTrue(routes().get(0).startsWith("route bob@localhost <"));
        assertEquals(1, queued(1).size());
    }

    @Test
    public void groupMembersComeFromTheDatabase() throws Exception
    {
        // Needs a MariaDB on localhost with a test database; the DbConnectionManager stub reads
        // this URL.
        System.setProperty("database.defaultProvider.serverURL", "jdbc:mariadb://localhost:3306/test?user=root");
        java.sql.Connection db = DbConnectionManager.getConnection();
        // "create or replace" lets the test run again on the same database.
        db.createStatement().execute("create or replace table msgrelay_members (groupid varchar(40), userid varchar(40))");
        PreparedStatement insert = db.prepareStatement("insert into msgrelay_members values (?, ?), (?, ?), (?, ?)");
        // Three rows: g1 holds bob and alice, g2 holds carol, so g1 sorted by userid is expected
        // to give alice, bob.
        String[] rows = {"g1", "bob", "g2", "carol", "g1", "alice"};
        for (int i = 0; i < rows.length; i++)
        {
            insert.setString(i + 1, rows[i]);
        }
        insert.execute();
        DbConnectionManager.closeConnection(db);
        System.setProperty("plugin.msgrelay.groupMembers", "select userid from msgrelay_members where groupid = ? order by userid");
        assertEquals(Arrays.asList("alice", "bob"), new MariaDbHelper().GetGroupMembersID("g1"));
    }

    @Test
    public void messageWithExpirationIsPersistent() throws Exception
    {
        RabbitMqHelper helper = new RabbitMqHelper();
        helper.GetMqInstance("localhost", QUEUE);
        helper.PublishMsg("<message/>", "60000");
        helper.SetMqDestroy();
        GetResponse queued = channel.basicGet(QUEUE, true);
        // AMQP delivery mode 2 means persistent. The expiration passes through as the millisecond
        // string, and the test expects the body wrapped in double quotes.
        assertEquals(Integer.valueOf(2), queued.getProps().getDeliveryMode());
        assertEquals("60000", queued.getProps().getExpiration());
        assertEquals("\"<message/>\"", new String(queued.getBody(), "UTF-8"));
    }

    @Test
    public void onlineStateFollowsThePresenceService() throws Exception
    {
        MessagePlugin relay = (MessagePlugin) plugin;
        // Expected codes are 1 for a JID the stub reports online (the resource is ignored), 2 for
        // an unavailable presence and 0 when the service cannot be reached. The last check needs
        // the URL to be read on each call.
        assertEquals(1, relay.IsUserOnLine(new JID("bob@localhost/phone")));
        assertEquals(2, relay.IsUserOnLine(new JID("dave@localhost")));
        System.setProperty("plugin.msgrelay.userOnLineUrl", CLOSED);
        assertEquals(0, relay.IsUserOnLine(new JID("bob@localhost")));
    }

    @Test
    public void groupMessageReachesSenderAloneWithoutMembers() throws Exception
    {
        // g9 gets an empty member list, then g1 is asked of a closed port; in both cases only the
        // sender is expected to receive a route, and the message is still rejected.
        assertTrue(rejected(message("g9@localhost", "<command>cmd:groupchat</command>")));
        System.setProperty("plugin.msgrelay.groupMembersUrl", CLOSED);
        assertTrue(rejected(message("g1@localhost", "<command>cmd:groupchat</command>")));
        assertEquals(2, routes().size());
        assertTrue(routes().get(0).startsWith("route alice@localhost <"));
        assertTrue(routes().get(1).startsWith("route alice@localhost <"));
    }

    @Test
    public void outgoingProcessedAndPlainMessagesPassUnchanged() throws Exception
    {
        Message outgoing = message("bob@localhost", "<command>cmd:other</command>");
        Message processed = outgoing.createCopy();
        Message plain = new Message();
        plain.setFrom("alice@localhost/pc");
        String extended = outgoing.toXML();
        // Outgoing packets and packets already processed must pass untouched, as must a message
        // with no bodyExtend; none of the three may produce a route.
        InterceptorManager.getInstance().invokeInterceptors(outgoing, null, false, false);
        InterceptorManager.getInstance().invokeInterceptors(processed, null, true, true);
        assertFalse(rejected(plain));
        assertEquals(extended, outgoing.toXML());
        assertEquals(extended, processed.toXML());
        assertEquals("<message from=\"alice@localhost/pc\"/>", plain.toXML());
        assertTrue(routes().isEmpty());
    }
}
