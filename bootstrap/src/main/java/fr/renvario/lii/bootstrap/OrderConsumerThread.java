package fr.renvario.lii.bootstrap;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.UUID;

/**
 * Hands each order sent to the queue named by this machine's UUID to the shell.
 */
public class OrderConsumerThread {
	private Channel channel = null;
	private boolean stopped = false;

	public OrderConsumerThread(final UUID uuid, final DMSShell shell) {
		// Connects in the background, as DMSShell does
		new Thread(new Runnable() {
			public void run() {
				try {
					// This run's own queue: exclusive and auto-deleted, so it goes with the connection
					Channel opened = DMSShell.open(uuid.toString(), true);
					opened.basicConsume(uuid.toString(), true, new DefaultConsumer(opened) {
						@Override
						public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
							shell.exec(new String(body));
						}
					});
					synchronized(OrderConsumerThread.this) {
						channel = opened;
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

	public synchronized void stop() {
		stopped = true;
		try {
			if(channel != null)
				channel.getConnection().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
