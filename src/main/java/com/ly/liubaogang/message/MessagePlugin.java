/*
 * An Openfire plugin that intercepts incoming, not yet processed messages carrying a bodyExtend
 * element, stamps them with server time, and routes copies itself according to the command in
 * bodyExtend. Every routed message is also published as XML to a RabbitMQ queue for persistence.
 * initializePlugin creates the member lookup helper, the routing table reference and the queue
 * connection before registering the interceptor, so all three exist before the first packet
 * arrives. Group and default-command messages are delivered by the plugin and then rejected so the
 * server does not deliver them again. Chat and receipt messages are let through for normal
 * delivery after their extra copies are sent. Messages without a command are tagged as cmd:chat or
 * cmd:groupchat and then passed on unchanged otherwise.
 */
package com.ly.liubaogang.message;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jivesoftware.openfire.RoutingTable;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.interceptor.InterceptorManager;
import org.jivesoftware.openfire.interceptor.PacketInterceptor;
import org.jivesoftware.openfire.interceptor.PacketRejectedException;
import org.jivesoftware.openfire.session.Session;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.StringUtils;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;

/**
 * Openfire 插件 实现消息路由，拦截，通过MQ持久化
 *
 */
public class MessagePlugin implements Plugin, PacketInterceptor
{   
    /**
     * Used to deliver copies directly to chosen JIDs, bypassing the server's normal handling of
     * the intercepted packet.
     */
    private RoutingTable Routing;
    private RabbitMqHelper rabbitMq;
    private MariaDbHelper myDataBase;
    private InterceptorManager interceptorManager;
    private static Logger Log = Logger
            .getLogger(MessagePlugin.class);
    @Override
    public void initializePlugin(PluginManager manager, File pluginDirectory)
    {    
    	Log.info("MsgRelay1 Message Init Start");
        myDataBase = new MariaDbHelper();
        Routing = XMPPServer.getInstance().getRoutingTable();
        // Both queue properties have no default, so a missing value makes trim() throw and
        // initialization stops before the interceptor is registered.
        String MqHost = JiveGlobals
                .getProperty("plugin.msgrelay.queueHost").trim();
        String QueueName = JiveGlobals
                .getProperty("plugin.msgrelay.sendersQueueName").trim();
        rabbitMq = new RabbitMqHelper();
        // Connection errors are logged inside the helper rather than thrown, so the plugin still
        // registers without a working queue.
        rabbitMq.GetMqInstance(MqHost, QueueName);
        interceptorManager = InterceptorManager.getInstance();
        interceptorManager.addInterceptor(this);
        Log.info("MsgRelay1 Message Init Successful");
    }
    @Override
    public void destroyPlugin()
    {   
    	 Log.info("MsgRelay1 Message Destory Start");
        rabbitMq.SetMqDestroy ();
        myDataBase = null;
        interceptorManager.removeInterceptor(this);
        Log.info("MsgRelay1 Message Destory Successful");
    }
     @Override
    public void interceptPacket(Packet packet, Session session, boolean incoming, boolean processed)
            throws PacketRejectedException
    { 
        //数据包未被处理且为当前客户端用户发起的
        if (incoming && !processed)
        {  
            if (packet instanceof Message)
            {   
            	
                Message msg = (Message) packet;
               
                // Messages without bodyExtend are not touched at all and continue through normal
                // delivery.
                if (msg.getElement().element("bodyExtend")!=null)
                {  
                	 Element bodyExtend = msg.getElement().element("bodyExtend");
                     //统一 消息Date补充
                    Element datetime =bodyExtend.addElement("datetime");
                    // A new datetime child holding the server's current time in milliseconds is
                    // appended on every intercepted pass.
                    datetime.setText(StringUtils.dateToMillis(new Date()));
                    if(bodyExtend.element("command")!=null)
                    {
                    	// Command text is trimmed before matching, and any unknown command falls
                    	// to the default branch.
                    	switch (bodyExtend.element("command").getTextTrim())
                        {
                        case "cmd:chat":
                            //单聊：同时发给发送者自己，接收方在线时补发送达回执
                            JID ToJid = msg.getTo ();
                            JID FromJid = msg.getFrom ();
                            // Sender's node on the recipient's domain, e.g. alice@a/pc sending to
                            // bob@b gives alice@b, so the sender's own sessions receive the
                            // message too.
                            JID ReceiptUser =new JID(FromJid.getNode()+"@"+ToJid.getDomain());
                            Routing.routePacket (ReceiptUser, msg, true);
                            rabbitMq.PublishMsg (msg.getElement ().asXML ());
                            // Only state 1 (online) triggers the receipt, while 0 and 2 skip it.
                            if(IsUserOnLine (ToJid)==1)
                            {
                                  //自行演算一次回执包
                                  Message msgCopy = msg.createCopy();
                                  msgCopy.setFrom(ToJid);
                                  msgCopy.setTo(new JID(FromJid.getNode()+"@"+ToJid.getDomain()));
                                  msgCopy.getElement().element("bodyExtend").element("command").setText("cmd:chat-arrive-receipt");
                                  Routing.routePacket (ReceiptUser, msgCopy, true);
                                  rabbitMq.PublishMsg (msgCopy.getElement ().asXML ());
                            }
                            break;
                        case "cmd:chat-viewed-receipt":
                        case "cmd:chat-recall-message":  //单聊的已读回执直接转发即可
                    		 JID FromJid1 = msg.getFrom ();
                             // Routes the receipt back to the sender's bare JID, and the packet is
                             // not rejected, so the server still delivers it to its To address.
                             JID ReceiptUser1 =new JID(FromJid1.getNode()+"@"+FromJid1.getDomain());
                             Routing.routePacket (ReceiptUser1, msg, true);
                             rabbitMq.PublishMsg (msg.getElement ().asXML ());
                    		break;
                        case "cmd:groupchat"://群消息直接拿群id 当成from
                        case "cmd:groupchat-recall-message":
                        	JID ToJid2 = msg.getTo ();
                            JID FromJid2= msg.getFrom ();
                            // For alice@d/pc sending to g1@conf, To becomes alice@d and From
                            // becomes g1@d/pc, which puts the group in From on the sender's
                            // domain.
                            msg.setTo (FromJid2.getNode ()+"@"+FromJid2.getDomain ());//发送者当成To
                            msg.setFrom (ToJid2.getNode ()+"@"+FromJid2.getDomain ()+"/"+FromJid2.getResource ());
                            // Published once before the fan-out, so the queue holds the rewritten
                            // form without any ToUser attribute.
                            rabbitMq.PublishMsg (msg.getElement ().asXML ());//群消息先投递MQ
                            List<String> UserList =myDataBase.GetGroupMembersID_Tmp (ToJid2.getNode ());
                            // The sender is removed and then put at index 0, so the sender's other
                            // sessions get the message first and only once. If the sender was not
                            // a member, they are added anyway.
                            UserList.remove (FromJid2.getNode ());
                            UserList.add (0,FromJid2.getNode ()); //把自己放在第一位，让自己的其他终端同步
                            for(String userid:UserList)
                            {
                               // The same Message instance is reused, with ToUser overwritten
                               // before each member's delivery.
                               msg.getElement ().addAttribute ("ToUser", userid);//群成员ID放在ToUser属性上
                               JID jid=new JID(userid+"@"+FromJid2.getDomain ());
                               Routing.routePacket (jid, msg, true);
                            }
                            // Rejecting stops the server from delivering the packet to its
                            // original group address.
                            throw new PacketRejectedException();
                        default:
                            //没有其他指令 走默认路由 ，存放MQ
                            Routing.routePacket (msg.getTo(), msg, true);
                            rabbitMq.PublishMsg (msg.getElement ().asXML ());
                            throw new PacketRejectedException();
                        }
                    }
                    else
                    {
                    	// Adding the command here, without rejecting, lets the server route the
                    	// tagged message normally.
                    	Element command = bodyExtend.addElement("command");//不含命令的包默认cmd:chat;
                    	command.setText("cmd:chat");
                        if(bodyExtend.element ("groupId")!=null) //群消息包
                        {
                        	 String NodeID=bodyExtend.element("groupId").getText();
                        	 // An empty groupId leaves the message as cmd:chat with its original
                        	 // From.
                        	 if(NodeID!=null&&!NodeID.equals(""))//如果是群消息则对命令和from进行更改
                             {
                        		 command.setText("cmd:groupchat");
                        		 // From becomes groupId@senderDomain and the sender's resource is
                        		 // dropped.
                        		 msg.setFrom(NodeID+"@"+msg.getFrom().getDomain()); //群消息的from改为群ID
                             }
                             
                        }
                       
                    }
                }
            }
        } 
    }
   
    /**
     * get请求获取httpurl返回xml信息，获取用户在线状态
     * @param jid
     * @return 
     */
    public short IsUserOnLine(JID jid)
    {
    	// The JID is appended to the configured prefix, so a prefix ending in "jid=" gives
    	// "...jid=bob@b&type=xml". With the empty default the URL is malformed and the result
    	// stays 0.
    	String strUrl = JiveGlobals.getProperty ("plugin.msgrelay.userOnLineUrl", "").trim () + jid + "&type=xml";
        // 0 means offline or unknown, 1 means online and 2 means unavailable.
        short shOnLineState = 0; // 不在线
        try
        {
            URL oUrl = new URL(strUrl);
            URLConnection oConn = oUrl.openConnection();
            if (oConn != null)
            {
                BufferedReader oIn = new BufferedReader(new InputStreamReader(oConn.getInputStream()));
                if (null != oIn)
                {
                    String strFlag;
                    // Only the first line of the response is examined.
                    try { strFlag = oIn.readLine(); } finally { oIn.close(); }
                    // Checks run in order, so a line containing the unavailable marker yields 2
                    // even if it also has an id attribute. A line matching none of the markers
                    // stays 0.
                    if (strFlag.indexOf("type=\"unavailable\"") >= 0)
                    {
                        shOnLineState = 2;
                    }
                    else if (strFlag.indexOf("type=\"error\"") >= 0)
                    {
                        shOnLineState = 0;
                    }
                    else if (strFlag.indexOf("priority") >= 0 || strFlag.indexOf("id=\"") >= 0)
                    {
                        shOnLineState = 1;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including an empty response where readLine returns null, is logged and
            // reported as 0.
            Log.error("IsUserOnLine:"+e);
        }
        return shOnLineState;
    }
}
