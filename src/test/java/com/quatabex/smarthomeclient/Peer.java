/*
 * Runs a line-based TCP server on the loopback address for tests. An accept thread hands each
 * connection to its own daemon thread, which records every line and answers it with the reply
 * stored under that line's key. Tests set replies and read lines from their own thread while
 * connections run, hence the concurrent collections.
 */
package com.quatabex.smarthomeclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tests' peer on 127.0.0.1: answers each line with the reply set for its frame (a JSON line's
 * FrameType, or a text line's part up to '@') and records every line it received.
 */
public class Peer {

	/** Replies that end the connection: CLOSE ends the stream, RESET aborts it so the read fails. */
	public static final String CLOSE = "<close>";
	public static final String RESET = "<reset>";

	/**
	 * Takes the digits after "FrameType":, whether the value is quoted or not.
	 */
	private static final Pattern FRAME = Pattern.compile("\"FrameType\":\"?(\\d+)");

	public final List<String> received = new CopyOnWriteArrayList<String>();
	public final Map<String, String> replies = new ConcurrentHashMap<String, String>();
	private final ServerSocket server = new ServerSocket();

	public Peer(int port) throws IOException {
		// Set before bind, so a port just freed by an earlier peer can be bound again.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		daemon(() -> {
			try {
				// accept throws once close() shuts the server socket, which ends this loop.
				while (true) {
					Socket socket = server.accept();
					daemon(() -> serve(socket));
				}
			} catch (IOException closed) {
				// the peer was closed
			}
		});
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true)) {
			for (String line; (line = in.readLine()) != null;) {
				received.add(line);
				String reply = replies.get(key(line));
				// Zero linger makes close send a reset, so the client's read fails instead of
				// seeing end of stream.
				if (RESET.equals(reply)) {
					socket.setSoLinger(true, 0);
				}
				if (CLOSE.equals(reply) || RESET.equals(reply)) {
					// After this close the next readLine throws, and the catch ends the thread.
					socket.close();
				} else if (reply != null) {
					out.println(reply);
				}
			}
		} catch (IOException closed) {
			// the app closed the connection
		}
	}

	private static String key(String line) {
		Matcher frame = FRAME.matcher(line);
		return frame.find() ? frame.group(1) : line.substring(0, line.indexOf('@') + 1);
	}

	/** Sets the reply to a frame; single quotes stand for double ones. */
	public void reply(String key, String reply) {
		// Lets tests write JSON in Java strings without escapes.
		replies.put(key, reply.replace('\'', '"'));
	}

	/** The last line received for that key, or null. */
	public String last(String key) {
		String found = null;
		for (String line : received) {
			if (key.equals(key(line))) {
				found = line;
			}
		}
		return found;
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}
}
