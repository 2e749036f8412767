/*
 * Stand-in for an Azure Event Hubs namespace, which can't be had here. It speaks plain AMQP 1.0 (no TLS, as the
 * Azure SDK does with a connection string that holds "UseDevelopmentEmulator=true"), written from what the service
 * container's Azure message broker connector (AzureEventHubClientFactory, AzureEventHubClient) calls through the SDK's
 * producer client, on Qpid Proton-J, which the SDK brings:
 *   SASL (any mechanism accepted), the claims-based-security node $cbs (put-token: every token is accepted),
 *   the $management node (READ of com.microsoft:eventhub and com.microsoft:partition, with one partition "0"),
 *   and sender links to the event hub (or one of its partitions), whose events it keeps in memory.
 * Under /stub (HTTP on the second port) a test or a person reads what was published, which the product never does:
 *   GET /stub/events   one line per received event: its body as UTF-8 text
 *
 * Start: java -cp "$(cat target/classpath.txt)" stubs/azure-eventhubs-server/EventHubsServer.java <amqpPort> <httpPort> [hubName]
 * and give the connector the connection string
 *   Endpoint=sb://127.0.0.1:<amqpPort>;SharedAccessKeyName=any;SharedAccessKey=any;UseDevelopmentEmulator=true
 * It listens on 127.0.0.1 only.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.UnsignedLong;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Section;
import org.apache.qpid.proton.amqp.messaging.Target;
import org.apache.qpid.proton.codec.AMQPDefinedTypes;
import org.apache.qpid.proton.codec.DecoderImpl;
import org.apache.qpid.proton.codec.EncoderImpl;
import org.apache.qpid.proton.engine.Collector;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Session;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.message.Message;

public class EventHubsServer {

	private static final List<String> EVENTS = new CopyOnWriteArrayList<>();
	private static final AtomicLong TAGS = new AtomicLong();
	private static String hubName = "hub";

	public static void main(String[] args) throws Exception {
		if (args.length > 2) {
			hubName = args[2];
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		http.createContext("/stub/events", exchange -> {
			byte[] body = (String.join("\n", EVENTS) + (EVENTS.isEmpty() ? "" : "\n")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Event Hubs stand-in: AMQP on " + args[0] + ", /stub on " + args[1] + ", event hub " + hubName);
			while (true) {
				Socket socket = server.accept();
				Thread.ofVirtual().start(() -> serve(socket));
			}
		}
	}

	/** One AMQP connection: the client drives it, so the server only answers what it reads. */
	private static void serve(Socket socket) {
		Connection connection = Proton.connection();
		Transport transport = Proton.transport();
		transport.setMaxFrameSize(256 * 1024);
		Sasl sasl = transport.sasl();
		sasl.server();
		sasl.setMechanisms("ANONYMOUS", "PLAIN", "MSSBCBS");
		transport.bind(connection);
		Collector collector = Proton.collector();
		connection.collect(collector);
		Map<Sender, List<Message>> pending = new HashMap<>();
		try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
			byte[] buffer = new byte[64 * 1024];
			while (true) {
				if (sasl.getRemoteMechanisms().length > 0 && sasl.getOutcome() == Sasl.SaslOutcome.PN_SASL_NONE) {
					sasl.done(Sasl.SaslOutcome.PN_SASL_OK);
				}
				for (Event event = collector.peek(); event != null; event = collector.peek()) {
					handle(event, pending);
					collector.pop();
				}
				while (transport.pending() > 0) {
					ByteBuffer head = transport.head();
					int length = head.remaining();
					byte[] bytes = new byte[length];
					head.get(bytes);
					out.write(bytes);
					transport.pop(length);
				}
				out.flush();
				if (transport.isClosed() || transport.capacity() < 0) {
					return;
				}
				int read = in.read(buffer, 0, Math.min(buffer.length, Math.max(1, transport.capacity())));
				if (read < 0) {
					transport.close_tail();
					return;
				}
				transport.tail().put(buffer, 0, read);
				transport.process();
			}
		} catch (Exception e) {
			System.out.println("connection ended: " + e);
		}
	}

	private static void handle(Event event, Map<Sender, List<Message>> pending) {
		switch (event.getType()) {
			case CONNECTION_REMOTE_OPEN -> {
				event.getConnection().setContainer("event-hubs-stand-in");
				event.getConnection().open();
			}
			case SESSION_REMOTE_OPEN -> {
				event.getSession().setIncomingCapacity(1024 * 1024);
				event.getSession().open();
			}
			case LINK_REMOTE_OPEN -> {
				Link link = event.getLink();
				link.setSource(link.getRemoteSource());
				link.setTarget(link.getRemoteTarget());
				if (link instanceof Receiver receiver) {
					receiver.setMaxMessageSize(UnsignedLong.valueOf(1024 * 1024));
					receiver.open();
					receiver.flow(100);
				} else {
					link.open();
				}
			}
			case LINK_FLOW -> {
				if (event.getLink() instanceof Sender sender) {
					flush(sender, pending);
				}
			}
			case DELIVERY -> delivery(event.getDelivery(), pending);
			case LINK_REMOTE_CLOSE, LINK_REMOTE_DETACH -> event.getLink().close();
			case SESSION_REMOTE_CLOSE -> event.getSession().close();
			case CONNECTION_REMOTE_CLOSE -> event.getConnection().close();
			default -> { }
		}
	}

	private static void delivery(Delivery delivery, Map<Sender, List<Message>> pending) {
		if (delivery.getLink() instanceof Sender) {
			if (delivery.remotelySettled()) {
				delivery.settle();
			}
			return;
		}
		Receiver receiver = (Receiver) delivery.getLink();
		if (!delivery.isReadable() || delivery.isPartial()) {
			return;
		}
		byte[] bytes = new byte[delivery.pending()];
		int length = receiver.recv(bytes, 0, bytes.length);
		receiver.advance();
		Message message = Proton.message();
		message.decode(bytes, 0, length);
		String address = ((Target) receiver.getRemoteTarget()).getAddress();
		if ("$cbs".equals(address)) {
			reply(receiver.getSession(), message, 202, null, pending);
		} else if ("$management".equals(address)) {
			reply(receiver.getSession(), message, 200, management(message), pending);
		} else if (delivery.getMessageFormat() == 0) {
			EVENTS.add(text(message.getBody()));
		} else {
			// a batch: each Data section holds one encoded event
			DecoderImpl decoder = new DecoderImpl();
			AMQPDefinedTypes.registerAllTypes(decoder, new EncoderImpl(decoder));
			ByteBuffer sections = ByteBuffer.wrap(bytes, 0, length);
			decoder.setByteBuffer(sections);
			while (sections.hasRemaining()) {
				if (decoder.readObject() instanceof Data data) {
					Message event = Proton.message();
					event.decode(data.getValue().getArray(), data.getValue().getArrayOffset(), data.getValue().getLength());
					EVENTS.add(text(event.getBody()));
				}
			}
		}
		delivery.disposition(Accepted.getInstance());
		delivery.settle();
		receiver.flow(1);
	}

	private static Map<String, Object> management(Message request) {
		Map<?, ?> properties = request.getApplicationProperties().getValue();
		Map<String, Object> body = new HashMap<>();
		body.put("name", hubName);
		if ("com.microsoft:partition".equals(properties.get("type"))) {
			body.put("partition", properties.get("partition"));
			body.put("begin_sequence_number", 0L);
			body.put("last_enqueued_sequence_number", (long) EVENTS.size() - 1);
			body.put("last_enqueued_offset", String.valueOf(EVENTS.size()));
			body.put("last_enqueued_time_utc", new Date());
			body.put("is_partition_empty", EVENTS.isEmpty());
		} else {
			body.put("created_at", new Date(0));
			body.put("partition_ids", new String[] {"0"});
		}
		return body;
	}

	/** Answers a request on the link whose target is the request's reply-to address. */
	private static void reply(Session session, Message request, int status, Object body, Map<Sender, List<Message>> pending) {
		Message response = Proton.message();
		response.setCorrelationId(request.getMessageId());
		response.setAddress(request.getReplyTo());
		Map<String, Object> properties = new HashMap<>();
		properties.put("status-code", status);
		properties.put("status-description", status == 202 ? "Accepted" : "OK");
		response.setApplicationProperties(new ApplicationProperties(properties));
		if (body != null) {
			response.setBody(new AmqpValue(body));
		}
		for (Link link = session.getConnection().linkHead(EnumSet.of(EndpointState.ACTIVE), EnumSet.of(EndpointState.ACTIVE));
				link != null; link = link.next(EnumSet.of(EndpointState.ACTIVE), EnumSet.of(EndpointState.ACTIVE))) {
			if (link instanceof Sender sender && link.getRemoteTarget() instanceof Target target
					&& request.getReplyTo() != null && request.getReplyTo().equals(target.getAddress())) {
				pending.computeIfAbsent(sender, s -> new ArrayList<>()).add(response);
				flush(sender, pending);
				return;
			}
		}
		System.out.println("no reply link for " + request.getReplyTo());
	}

	private static void flush(Sender sender, Map<Sender, List<Message>> pending) {
		List<Message> messages = pending.getOrDefault(sender, List.of());
		while (!messages.isEmpty() && sender.getCredit() > 0) {
			Message message = messages.remove(0);
			byte[] bytes = new byte[64 * 1024];
			int length = message.encode(bytes, 0, bytes.length);
			sender.delivery(String.valueOf(TAGS.incrementAndGet()).getBytes(StandardCharsets.US_ASCII));
			sender.send(bytes, 0, length);
			sender.advance();
		}
	}

	private static String text(Section body) {
		if (body instanceof Data data) {
			Binary binary = data.getValue();
			return new String(binary.getArray(), binary.getArrayOffset(), binary.getLength(), StandardCharsets.UTF_8);
		}
		return body instanceof AmqpValue value ? String.valueOf(value.getValue()) : String.valueOf(body);
	}
}
