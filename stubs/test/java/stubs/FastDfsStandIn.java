/*
 * Stand-in for a FastDFS tracker and storage server, which cannot be had here. One small server
 * speaks the wire protocol of fastdfs-client-java 1.27.0.0: a 10-byte header (8-byte body length,
 * command, status) before each body, the tracker's store query, and the storage's upload, set and
 * get metadata, download, delete and quit, several requests to a connection. Files and their
 * metadata are kept under a folder. Run by hand: FastDfsStandIn PORT FOLDER.
 */
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FastDfsStandIn implements Closeable {

	private static final byte RESPONSE = 100;
	private static final byte QUIT = 82;
	private static final byte QUERY_STORE = 101;
	private static final byte UPLOAD = 11;
	private static final byte DELETE = 12;
	private static final byte SET_METADATA = 13;
	private static final byte DOWNLOAD = 14;
	private static final byte GET_METADATA = 15;
	private static final byte NO_SUCH_FILE = 2;
	private static final byte INVALID = 22;
	private static final int GROUP_LENGTH = 16;
	private static final String GROUP = "group1";

	private final ServerSocket server;
	private final Path folder;
	private final AtomicLong uploads = new AtomicLong();
	private final AtomicInteger openConnections = new AtomicInteger();

	public FastDfsStandIn(int port, File folder) throws IOException {
		this.folder = folder.toPath();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(this::accept);
	}

	public static void main(String[] args) throws Exception {
		new FastDfsStandIn(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("FastDFS stand-in listening on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int openConnections() {
		return openConnections.get();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task, "fastdfs-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				daemon(() -> serve(socket));
			} catch (IOException closed) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		openConnections.incrementAndGet();
		try (Socket open = socket; DataInputStream in = new DataInputStream(socket.getInputStream())) {
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] body = new byte[(int) in.readLong()];
				byte command = in.readByte();
				in.readByte();
				in.readFully(body);
				if (command == QUIT) {
					return;
				}
				byte status = 0;
				byte[] reply = new byte[0];
				try {
					reply = answer(command, ByteBuffer.wrap(body));
				} catch (NoSuchFileException e) {
					status = NO_SUCH_FILE;
				} catch (IllegalArgumentException e) {
					status = INVALID;
				}
				out.write(ByteBuffer.allocate(10).putLong(reply.length).put(RESPONSE).put(status).array());
				out.write(reply);
				out.flush();
			}
		} catch (EOFException closedByClient) {
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			openConnections.decrementAndGet();
		}
	}

	private byte[] answer(byte command, ByteBuffer body) throws IOException {
		switch (command) {
		case QUERY_STORE:
			return ByteBuffer.allocate(40).put(fixed(GROUP, GROUP_LENGTH)).put(fixed("127.0.0.1", 15))
					.putLong(getPort()).put((byte) 0).array();
		case UPLOAD: {
			body.get(); // store path index
			byte[] content = new byte[(int) body.getLong()];
			String ext = text(body, 6);
			body.get(content);
			// Real storage servers build the file name from encoded fields such as the server
			// address, time, size and checksum; here it is the current time in hex followed by a
			// running upload count under M00/00/00.
			String name = "M00/00/00/" + Long.toHexString(System.currentTimeMillis()) + uploads.incrementAndGet()
					+ (ext.isEmpty() ? "" : "." + ext);
			Path file = folder.resolve(name);
			Files.createDirectories(file.getParent());
			Files.write(file, content);
			return ByteBuffer.allocate(GROUP_LENGTH + name.length()).put(fixed(GROUP, GROUP_LENGTH))
					.put(name.getBytes(StandardCharsets.UTF_8)).array();
		}
		case SET_METADATA: {
			int nameLength = (int) body.getLong();
			byte[] metadata = new byte[(int) body.getLong()];
			body.get(); // overwrite or merge flag; the stand-in always overwrites
			String name = storedName(body, nameLength);
			body.get(metadata);
			Files.write(metadataOf(name), metadata);
			return new byte[0];
		}
		case DOWNLOAD: {
			int offset = (int) body.getLong();
			int count = (int) body.getLong();
			byte[] content = Files.readAllBytes(folder.resolve(storedName(body, body.remaining() - GROUP_LENGTH)));
			return Arrays.copyOfRange(content, offset, count == 0 ? content.length : Math.min(content.length, offset + count));
		}
		case GET_METADATA: {
			Path metadata = metadataOf(storedName(body, body.remaining() - GROUP_LENGTH));
			return Files.exists(metadata) ? Files.readAllBytes(metadata) : new byte[0];
		}
		case DELETE: {
			String name = storedName(body, body.remaining() - GROUP_LENGTH);
			Files.delete(folder.resolve(name));
			Files.deleteIfExists(metadataOf(name));
			return new byte[0];
		}
		default:
			throw new IllegalArgumentException("command " + command);
		}
	}

	/**
	 * Reads the group and the file name of a request, and refuses a file that is not stored.
	 */
	private String storedName(ByteBuffer body, int nameLength) throws NoSuchFileException {
		String group = text(body, GROUP_LENGTH);
		String name = text(body, nameLength);
		if (!GROUP.equals(group) || !Files.isRegularFile(folder.resolve(name))) {
			throw new NoSuchFileException(group + "/" + name);
		}
		return name;
	}

	private Path metadataOf(String name) {
		return folder.resolve(name + "-m");
	}

	private static byte[] fixed(String text, int length) {
		return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), length);
	}

	private static String text(ByteBuffer body, int length) {
		byte[] bytes = new byte[length];
		body.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8).replace("\0", "");
	}
}
