package fr.renvario.lii.bootstrap;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.UUID;

/**
 * Tells the master that this machine is there: its UUID on MASTER_Presence, at once and then
 * every 5 seconds until stopped.
 */
public class PresenceClientThread {
	private Channel channel = null;
	private volatile boolean running = true;
	private final static String QUEUE_NAME = "MASTER_Presence";

	public PresenceClientThread(final UUID uuid) {
		// Runs in the background, since nothing calls a start method
		new Thread(new Runnable() {
			public void run() {
				try {
					Channel opened = DMSShell.open(QUEUE_NAME, false);
					synchronized(PresenceClientThread.this) {
						channel = opened;
						// A stop made while connecting found nothing to close
						if(!running)
							stop();
					}
					while(running) {
						channel.basicPublish("", QUEUE_NAME, null, uuid.toString().getBytes());
						Thread.sleep(5000);
					}
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public synchronized void stop() {
		running = false;
		try {
			if(channel != null)
				channel.getConnection().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
