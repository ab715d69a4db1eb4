package fr.renvario.lii.bootstrap;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import fr.renvario.lii.basicprobes.ProbeSet;

import java.io.IOException;
import java.util.UUID;

public class DMSShell {
	private UUID uuid;
	private Connection connection;
	private volatile Channel channel = null;
	private boolean stopped = false;
	private final static String QUEUE_NAME = "MASTER_Reply";
	private ProbeSet ps;
	
	public DMSShell(UUID uuid, ProbeSet ps) {
		this.uuid = uuid;		
		this.ps = ps;
		// Connect to the broker in the background so the caller is not blocked
		new Thread(new Runnable() {
			public void run() {
				try {	
					// This queue is non-durable, non-exclusive and not auto-deleted. Replies reach
					// it through the default exchange.
					Channel opened = open(QUEUE_NAME, false);
					synchronized(DMSShell.this) {
						channel = opened;
						connection = channel.getConnection();
						// A stop made while connecting found nothing to close
						if(stopped)
							stop();
					}
				} catch (IOException e) {					
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * Opens a channel, on a connection of its own, to the broker named by the system property
	 * dms.broker.host, and declares there a non-durable queue, exclusive and auto-deleted or neither.
	 */
	static Channel open(String queue, boolean exclusive) throws IOException {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(System.getProperty("dms.broker.host", "broker.example"));
		Channel channel = factory.newConnection().createChannel();
		channel.queueDeclare(queue, false, exclusive, exclusive, null);
		return channel;
	}
	
	
	public void exec(String cmd) {
		String reply = null;
		
		if("STATUS".equals(cmd))
			reply = ps.getStatus().toJson();	
		
		// Any command other than "STATUS", null included, gets this reply.
		if(reply == null)
			reply = "NOT IMPLEMENTED";

		// Sent as "<uuid>#<reply>".
		send(uuid.toString()+"#"+reply);
	}
	
	
	private void send(String message) {
		try {					
			// The channel is set by the background connect thread. A send made before that thread
			// finishes is printed and dropped, not queued.
			if(channel == null)
				System.out.println("Unable to send [" + message + "] - channel is null (not yet initialized?");
			else
				channel.basicPublish("", QUEUE_NAME, null, message.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void stop() {
		stopped = true;
		try {
			if(channel != null)
				channel.close();
			if(connection != null)
				connection.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
}
