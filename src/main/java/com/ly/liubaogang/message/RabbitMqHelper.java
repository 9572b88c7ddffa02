/*
 * Keeps one RabbitMQ connection and channel to a durable queue and publishes message text to it as
 * persistent messages. GetMqInstance must run before publishing, and it stores the host and queue
 * name so that a failed publish can close everything and reconnect with the same settings.
 * Publishing and teardown are synchronized on the instance, so the shared channel is used by one
 * thread at a time.
 */
package com.ly.liubaogang.message;

import com.alibaba.fastjson.JSON;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.apache.log4j.Logger;

/**
 * RabbitMQ 操作类
 *
 */
public class RabbitMqHelper
{
    private Channel channel;
    private String hostName;
    private String queueName;
    private Connection connection;
    private static Logger Log = Logger
            .getLogger(RabbitMqHelper.class); 
    //获取MQ实例
    public void GetMqInstance(String HostName,String QueueName)
    {
        try
        {  
            this.queueName = QueueName;
            this.hostName = HostName;
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(this.hostName);
            // Lets the client library reconnect the connection and channel on its own after
            // network failures.
            factory.setAutomaticRecoveryEnabled(true); 
            connection = factory.newConnection();
            channel = connection.createChannel();
            // Durable queue that is neither exclusive nor auto-deleted, so it survives broker
            // restarts and consumer disconnects.
            channel.queueDeclare(queueName, true, false, false, null);
        }
        catch (Exception ex)
        { 
            Log.error(ex.getMessage());
        }
    }
    //MQ资源释放
    public synchronized void SetMqDestroy()
    {
        try
        { 
            if (channel.isOpen()) channel.close();
            connection.close();
        }catch (Exception ex)
        {  
            Log.error(ex.getMessage());
        }
    }
    //向MQ中投递持久化消息
    public synchronized void PublishMsg(String message)
    {
        try
        { 
            // The text is encoded as a JSON string literal, so <m a="1"/> is sent as "<m
            // a=\"1\"/>" with surrounding quotes and escaped inner quotes.
            message=JSON.toJSONString(message);  
            // Delivery mode 2 marks the message persistent.
            AMQP.BasicProperties basicProperties = (new AMQP.BasicProperties.Builder()).deliveryMode(2).build();
            // The default exchange "" routes straight to the queue whose name equals the routing
            // key.
            channel.basicPublish("", queueName,  basicProperties, message.getBytes("UTF-8"));
        }
        catch (Exception ex)
        { 
        	// Tears down and reconnects so later publishes get a fresh channel, while this message
        	// is only logged.
        	SetMqDestroy();   
        	GetMqInstance(hostName,queueName);
            Log.error(ex.getMessage());
        }
    }
    //向MQ中投递带过期时间的持久化消息
    public synchronized void PublishMsg(String message,String expiration)
    { 
        try
        { 
            message=JSON.toJSONString(message);
            // Expiration is the per-message time to live in milliseconds, given as text, e.g.
            // "60000" for one minute.
            AMQP.BasicProperties basicProperties = (new AMQP.BasicProperties.Builder()).expiration(expiration).deliveryMode(2).build();
            channel.basicPublish("", queueName,  basicProperties, message.getBytes("UTF-8"));
        }
        catch (Exception ex)
        { 
        	SetMqDestroy();   
        	GetMqInstance(hostName,queueName);
            Log.error(ex.getMessage());
        }
    }
   
}
