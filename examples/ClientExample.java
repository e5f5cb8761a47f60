import java.util.Properties;

import com.renrolix.hiring.server01.AbstractMyClient;
import com.renrolix.hiring.server01.MyMessage;

/**
 * Connects to a running MyServer or MyServerNIO, writes one message when given a type and a text,
 * then prints every message that arrives for five seconds.
 * Run: java -cp target/classes examples/ClientExample.java HOST PORT [TYPE TEXT]
 */
public class ClientExample {

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		properties.setProperty(AbstractMyClient.PROP_HOSTNAME, args[0]);
		properties.setProperty(AbstractMyClient.PROP_PORT, args[1]);
		AbstractMyClient.init(properties);
		
		if(args.length >= 4) {
			AbstractMyClient.writeMessage(new MyMessage(Integer.parseInt(args[2]), args[3]));
		}
		
		long end = System.currentTimeMillis() + 5000;
		while(System.currentTimeMillis() < end) {
			for(MyMessage message : AbstractMyClient.readIncomingMessagesWithTimeout(500)) {
				System.out.println("received: " + message);
			}
		}
	}
}
