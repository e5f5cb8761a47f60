/*
 * Holds one client's socket channel together with a write buffer; the NIO server creates one per
 * accepted client, with a 1024-byte buffer, stores it in a map keyed by that channel, and reads
 * the channel back out when relaying a message to every other client.
 */
package com.renrolix.hiring.server01;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class ClientSocketChannelWrapper {
	private	SocketChannel		clientSocketChannel;
	private ByteBuffer			clientWriteBuffer;
	
	public ClientSocketChannelWrapper(SocketChannel clientSocketChannel,
			ByteBuffer clientWriteBuffer) {
		super();
		this.clientSocketChannel = clientSocketChannel;
		this.clientWriteBuffer = clientWriteBuffer;
	}

	public SocketChannel getClientSocketChannel() {
		return clientSocketChannel;
	}

	public void setClientSocketChannel(
			SocketChannel clientSocketChannel) {
		this.clientSocketChannel = clientSocketChannel;
	}

	public ByteBuffer getClientWriteBuffer() {
		return clientWriteBuffer;
	}

	public void setClientWriteBuffer(ByteBuffer clientWriteBuffer) {
		this.clientWriteBuffer = clientWriteBuffer;
	}

}
