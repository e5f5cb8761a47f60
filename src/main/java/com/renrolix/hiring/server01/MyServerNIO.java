package com.renrolix.hiring.server01;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Socket server that listens for socket connections from multiple
 * clients and writes the messages received from one client onto the
 * remaining client socket connections.
 * It is implemented using Java NIO, with Selector and Channel.
 */
public final class MyServerNIO extends Thread {
	
	/**
	 * Only touched from the main selector thread, so it needs no locking.
	 */
	private static Map<SocketChannel,ClientSocketChannelWrapper> clientSocketChannelWrapperMap;
	
	
	// Pause between write attempts while a buffer is being written out.
	private static final long CHANNEL_WRITE_SLEEP = 10;
	
	// Size of the ByteBuffers allocated per client and per read.
	private static final int CLIENT_WRITE_BUFFER_SIZE = 1024;
	
	private MyServerNIO() {
	}

	static {
		clientSocketChannelWrapperMap = new HashMap<SocketChannel,ClientSocketChannelWrapper> ();
	}
		
	public static void main(String[ ] args) {
		
		int	portToUse;
		String tmpString;

		// Port comes from the bindPort system property, defaulting to 6677 to match the client.
		tmpString = System.getProperty("bindPort", "6677");
		
		try {
			portToUse = Integer.parseInt(tmpString);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			System.err.println("specified port number is not " +
					"a valid int: " + tmpString);
			return;
		}
		
		try {
			
			ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
			serverSocketChannel.configureBlocking(false);
			ServerSocket serverSocket = serverSocketChannel.socket();
			serverSocket.bind(new InetSocketAddress(portToUse));
			
			// Once the port is bound, wait for the selector to report new
			// connections, accept them and register the client channels with
			// the same selector. All accepts, reads and the resulting writes
			// are handled on this single thread, without a thread per client.
			
			Selector readingSelector = Selector.open();
			serverSocketChannel.register(readingSelector, SelectionKey.OP_ACCEPT);
			System.out.println("Server began listening on port: " + portToUse);
			
			for(;;) {
				// select() can return 0, for example after a wakeup; the short sleep then keeps
				// the loop from spinning.
				int num = readingSelector.select();
				if (num == 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					Set<SelectionKey> selectorKeys = readingSelector.selectedKeys();
					Iterator<SelectionKey> selectorKeysIt = selectorKeys.iterator();
					
					while(selectorKeysIt.hasNext()) {
							SelectionKey selectionKey = selectorKeysIt.next();
						if(!selectionKey.isValid()) {
							// its client was dropped earlier in this pass, when a write to it stalled
						} else if( (selectionKey.readyOps() & SelectionKey.OP_ACCEPT) ==SelectionKey.OP_ACCEPT ) {
							ServerSocketChannel tmpServerSocketChannel = (ServerSocketChannel) selectionKey.channel();
							SocketChannel clientSocketChannel = tmpServerSocketChannel.accept();
							clientSocketChannel.configureBlocking(false);
							
							// Register for OP_READ and OP_WRITE on the client socket
							clientSocketChannel.register(readingSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
							
							ByteBuffer clientWriteBuffer = ByteBuffer.allocate(CLIENT_WRITE_BUFFER_SIZE);
							ClientSocketChannelWrapper clientSocketChannelWrapper = 
								new ClientSocketChannelWrapper(clientSocketChannel, clientWriteBuffer);
							clientSocketChannelWrapperMap.put(clientSocketChannel, clientSocketChannelWrapper);
							
							System.out.println("Client Connected....you have " +
									clientSocketChannelWrapperMap.size() + " clients connected");
							
						} else if((selectionKey.readyOps() & SelectionKey.OP_READ) 
								== SelectionKey.OP_READ ) {
							// data is available for read buffer to process	
							SocketChannel clientSocketChannel = (SocketChannel) selectionKey.channel();
							processClientRead(clientSocketChannel);
						}
						
						// The selector never removes handled keys itself; without this they would
						// be handled again on the next select.
						selectorKeysIt.remove();
					}	// end of while(selectorKeysIt.hasNext())
				} // end of else
			} // end of for(;;)
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Reads until read returns 0 or -1, taking at most 1024 bytes per call; anything further waits
	 * for the next select. At end-of-stream with nothing read, or when the read throws, the client
	 * is dropped. Bytes read just before end-of-stream are relayed first, and the next select
	 * reports the end again. One buffer serves all recipients: after a 12-byte read, flip sets the
	 * limit to 12. Each channelWrite sends bytes 0..12, and its rewind sets the position back to 0
	 * for the next client.
	 */
	private static void processClientRead(SocketChannel 
			clientSocketChannel) {
		
		long	readByteCount = 0;
		
		try {
			// A fresh buffer is allocated for every read, so it needs no
			// clearing before use.
			ByteBuffer byteBuffer = ByteBuffer.allocate(CLIENT_WRITE_BUFFER_SIZE);
			
			while((readByteCount = clientSocketChannel.read(byteBuffer)) > 0) {
				System.out.println(readByteCount + "\tfrom " + clientSocketChannel);
			}
			
			if(readByteCount == -1 && byteBuffer.position() == 0) {
				System.out.println("client disconnected: " + clientSocketChannel);
				dropClient(clientSocketChannel);
				return;
			}
			
			byteBuffer.flip();
			// Logs the entire backing array, including unused bytes past the limit.
			System.out.println("from " + clientSocketChannel + ", Message: "
					+ new String(byteBuffer.array()));
			
			// a copy, as channelWrite can drop a client from the map
			Iterator<ClientSocketChannelWrapper> clientSocketChannelsToWriteIt = 
				new ArrayList<ClientSocketChannelWrapper>(clientSocketChannelWrapperMap.values()).iterator();
			
			while(clientSocketChannelsToWriteIt.hasNext()) {
				ClientSocketChannelWrapper clientSocketChannelWrapper = clientSocketChannelsToWriteIt.next();
				SocketChannel clientSocketChannelToWrite = 
					clientSocketChannelWrapper.getClientSocketChannel();
				
				// The sender does not get its own message back.
				if(clientSocketChannel == clientSocketChannelToWrite) {
					continue;
				}
				channelWrite(clientSocketChannelToWrite, byteBuffer);
			}
			
			byteBuffer.clear();
			
		} catch (IOException e) {
			System.out.println("exception while reading from client " +
					"input stream, dropping " + clientSocketChannel + ": " + e);
			dropClient(clientSocketChannel);
			return;
		}
	}
	
	/**
	 * Closing the channel cancels its key, so later selects no longer report it.
	 */
	private static void dropClient(SocketChannel clientSocketChannel) {
		clientSocketChannelWrapperMap.remove(clientSocketChannel);
		try {
			clientSocketChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static void channelWrite(SocketChannel channel, 
			ByteBuffer writeBuffer) {
		
		System.out.println("Writing to " + channel + ", message: " + 
				new String(writeBuffer.array()));
		
		long nbytes = 0;
		// Stops once the bytes written add up to what remained at the start, sleeping 10 ms
		// between attempts. A write of 0 bytes means the client's send buffer is full because it
		// has stopped reading; waiting for it would stall every other client, so it is dropped.
		long toWrite = writeBuffer.remaining();
		
		try {
			while (nbytes != toWrite)
			{
				long written = channel.write(writeBuffer);
				if (written == 0) {
					System.out.println("client is not reading, dropping " + channel);
					dropClient(channel);
					break;
				}
				nbytes += written;
				try {
					Thread.sleep(CHANNEL_WRITE_SLEEP);
				} catch(InterruptedException e) {}
			}
		} catch(ClosedChannelException cce) {
			cce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// prepare the byte buffer for next writing operation
		writeBuffer.rewind();
	}
	
	/**
	 * Returns one buffer per registered client, in HashMap iteration order, which need not follow
	 * connection order.
	 */
	private static ByteBuffer[] getAllClientWriteBuffers() {
		List<ByteBuffer> byteBuffers = new ArrayList<ByteBuffer>();
		Iterator<ClientSocketChannelWrapper> clientSocketChannelWrapperIt = 
			clientSocketChannelWrapperMap.values().iterator();
		
		while(clientSocketChannelWrapperIt.hasNext()) {
			ClientSocketChannelWrapper tmpChannelWrapper = clientSocketChannelWrapperIt.next();
			byteBuffers.add(tmpChannelWrapper.getClientWriteBuffer());
		}
		
		return(byteBuffers.toArray(new ByteBuffer[byteBuffers.size()]));
	}
}
