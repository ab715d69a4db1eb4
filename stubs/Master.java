// Stand-in for the master, the other program that commands the machines; it is not rebuilt here.
// Run: java -cp <amqp-client jar> -Ddms.broker.host=localhost stubs/Master.java ORDER
// It empties MASTER_Presence, waits for the next heartbeat to learn a live UUID, sends ORDER to
// that UUID's queue and prints the reply for that UUID read from MASTER_Reply.
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

public class Master {

	public static void main(String[] args) throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(System.getProperty("dms.broker.host", "broker.example"));
		Channel channel = factory.newConnection().createChannel();
		channel.queueDeclare("MASTER_Presence", false, false, false, null);
		channel.queueDeclare("MASTER_Reply", false, false, false, null);
		channel.queuePurge("MASTER_Presence");
		String uuid = next(channel, "MASTER_Presence", "");
		channel.basicPublish("", uuid, null, args[0].getBytes());
		System.out.println(next(channel, "MASTER_Reply", uuid + "#"));
		channel.getConnection().close();
	}

	// Waits for a message that starts with prefix; the others are taken and dropped.
	static String next(Channel channel, String queue, String prefix) throws Exception {
		for (;;) {
			GetResponse response = channel.basicGet(queue, true);
			if (response == null)
				Thread.sleep(100);
			else if (new String(response.getBody()).startsWith(prefix))
				return new String(response.getBody());
		}
	}

}
