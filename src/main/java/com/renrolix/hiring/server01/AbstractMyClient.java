package com.renrolix.hiring.server01;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Base client that talks to the server over a non-blocking SocketChannel.
 * Incoming data is picked up through a Selector inside the
 * readIncomingMessages* calls, on the caller's thread, so access to the
 * reader channel needs no synchronization in this class.
 * For sending messages, writeMessage() keeps calling channel.write()
 * until the whole buffer has been written, sleeping between attempts
 * to avoid spinning.
 */
public abstract class AbstractMyClient {
	
	
	/**
	 * Shared by every writeMessage call. A message's bytes plus the trailing newline must fit in
	 * CLIENT_WRITE_BUFFER_SIZE (1024), so a message can be at most 1023 bytes.
	 */
	private static	ByteBuffer			 	writeBuffer;
	private static	ByteBuffer			 	readBuffer;
	
	private static final int				CLIENT_WRITE_BUFFER_SIZE = 1024;
	
	// Pause between write attempts while a message is being written out.
	private static final long				CHANNEL_WRITE_SLEEP = 100;
	
	private static SocketChannel	 		channel;
	private static Selector					readSelector;
	private static CharsetDecoder			asciiDecoder;
	
	// Connection data held by Client Connector
	private static final String				DEFAULT_HOSTNAME = "localhost"; 
	private static final int	 			DEFAULT_PORT = 6677;
	public  static final String				PROP_HOSTNAME = "propHostname";
	public  static final String				PROP_PORT = "propPort";
	
	
	/**
	 * Call this before any read or write method; until then the selector, channel, decoder and
	 * buffers are null. With null properties the client connects to localhost:6677, and a
	 * non-numeric port property falls back to the default port.
	 */
	public static final void init(Properties confProperties)
		throws Exception {
		
		int	portToUse;
		String hostToUse;
		
		hostToUse = DEFAULT_HOSTNAME;
		portToUse = DEFAULT_PORT;
		
		if(confProperties != null) {
			hostToUse = confProperties.getProperty(PROP_HOSTNAME, DEFAULT_HOSTNAME);
			
			String tmpString = confProperties.getProperty(PROP_PORT, "" + DEFAULT_PORT);
			
			try {
				portToUse = Integer.parseInt(tmpString);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				System.err.println("specified port is not a valid number: " + tmpString);
			}
		}
		
		// Connecting comes first, so if it throws, the decoder and buffers stay unallocated.
		connect(hostToUse, portToUse);
		
		asciiDecoder = Charset.forName("US-ASCII").newDecoder();
		writeBuffer = ByteBuffer.allocateDirect(CLIENT_WRITE_BUFFER_SIZE);
		readBuffer = ByteBuffer.allocateDirect(CLIENT_WRITE_BUFFER_SIZE);
	}
	
	/**
	 * Blocks until the selector reports ready channels and then reads
	 * whatever messages are available. Once the server has closed the connection, this and the
	 * other read calls throw ClosedSelectorException.
	 */
	public static List<MyMessage> readIncomingMessagesSurely() {
				
		try {
			readSelector.select();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.err.println("while reading messages");
			
			// Note that returning an empty list does not denote lack of
			// incoming messages.
			return(new ArrayList<MyMessage>());
		}
		
		return(_readIncomingMessages());
	}
	
	/**
	 * Selects for incoming messages, waiting at most the specified
	 * timeout, and then reads messages, if any.
	 * @return empty list if unable to select. Note that 
	 * returning an empty list does not denote lack of
	 * incoming messages.
	 */
	public static List<MyMessage> readIncomingMessagesWithTimeout(long timeoutms) {
		
		try {
			readSelector.select(timeoutms);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.err.println("while reading messages");
			
			// Note that returning an empty list does not denote lack of
			// incoming messages.
			return(new ArrayList<MyMessage>());
		}		
		
		return(_readIncomingMessages());
	}
	
	/**
	 * Non-blocking call to selectNow for incoming messages and
	 * then read anyways.
	 * @return empty list if unable to selectNow. Note that 
	 * returning an empty list does not denote lack of
	 * incoming messages.
	 */
	public static List<MyMessage> readIncomingMessagesNow() {
		
		try {
			readSelector.selectNow();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.err.println("while reading messages");
			
			// Note that returning an empty list does not denote lack of
			// incoming messages.
			return(new ArrayList<MyMessage>());
		}		
		
		return(_readIncomingMessages());
	}

	/**
	 * Does one read of at most 1024 bytes per ready key. Bytes build up in the StringBuffer
	 * attached to the key, and each line in it, up to and including its line break, is parsed as
	 * one message. Text after the last line break stays in the buffer for the next read. The
	 * returned list can hold null entries for text that fails to parse.
	 */
	private static List<MyMessage> _readIncomingMessages() {
				
		List<MyMessage>		myMessages;
		
		
		SelectionKey key = null;
		Iterator<SelectionKey> selectorIt = null;
		
		myMessages = new ArrayList<MyMessage>();
		
		try {
			Set<SelectionKey> readyKeysSet = readSelector.selectedKeys();
			selectorIt = readyKeysSet.iterator();
			
			while(selectorIt.hasNext()) {
				key = selectorIt.next();
				// The selector never clears its selected set itself, so without this the same key
				// would come back on the next select.
				selectorIt.remove();
	
				SocketChannel incomingChannel = (SocketChannel) key.channel();
	
				readBuffer.clear();
				long numRead = incomingChannel.read(readBuffer);
				
				if(numRead == -1) {
					// Remote entity shut the socket down cleanly.
					System.out.println("disconnected from server: end-of-stream");
					// Closing the channel cancels its key. Closing the selector as well makes later
					// reads throw rather than wait forever on a selector with no channel.
					incomingChannel.close();
					readSelector.close();
				} else {	
					StringBuffer accumulator = (StringBuffer) key.attachment();
					readBuffer.flip();
					// Bytes that are not valid US-ASCII make decode throw a
					// CharacterCodingException, which the IOException handler below logs.
					accumulator.append(asciiDecoder.decode(readBuffer));
					
					readBuffer.clear();
					
					// each "\n", "\r\n" or lone "\r" in the accumulated text ends a complete message
					String	accumulatedStr = accumulator.toString();
					int lineStart = 0;
					for(int i = 0; i < accumulatedStr.length(); i++) {
						char c = accumulatedStr.charAt(i);
						if(c == '\n' || (c == '\r' && i + 1 < accumulatedStr.length() && accumulatedStr.charAt(i + 1) != '\n')) {
							MyMessage myMessage = parseIncomingString(accumulatedStr.substring(lineStart, i + 1));
							myMessages.add(myMessage);
							lineStart = i + 1;
						}
					}
					// the complete messages leave the accumulator; a partial one stays
					accumulator.delete(0, lineStart);
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.err.println("while reading messages");
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("while reading messages");			
		}
		
		return(myMessages);
	}
	
	
	/**
	 * The newline appended in prepWriteBuffer is what lets a line-based reader on the other side
	 * see where the message ends. Throws an unchecked exception when the message could not be
	 * written, for example after the connection was closed.
	 */
	public static final void writeMessage(MyMessage message) {
		
		prepWriteBuffer(message.toString());
		channelWrite(channel, writeBuffer);
	}
	
	private static void connect(String hostname, int port) 
	throws Exception {
		try {
			readSelector = Selector.open();
			InetAddress addr = InetAddress.getByName(hostname);
			// The connect happens in blocking mode. The channel has to be switched to non-blocking
			// before it can be registered with a selector.
			channel = SocketChannel.open(new InetSocketAddress(addr, port));
			channel.configureBlocking(false);
			// This StringBuffer is the per-connection accumulator used by _readIncomingMessages.
			channel.register(readSelector, SelectionKey.OP_READ, new StringBuffer());
			
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			System.err.println("exception while connecting");
			readSelector.close();
			throw(uhe);
		} catch (ConnectException ce) {
			ce.printStackTrace();
			System.err.println("exception while connecting");
			readSelector.close();
			throw(ce);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("exception while connecting");
			if(readSelector != null) {
				readSelector.close();
			}
			throw(e);
		}
	}
	
	private final static void prepWriteBuffer(String mesg) {
		writeBuffer.clear();
		// encoded as US-ASCII, the charset incoming data is decoded with
		writeBuffer.put(mesg.getBytes(asciiDecoder.charset()));
		writeBuffer.put((byte) '\n');
		writeBuffer.flip();
	}
	
	/**
	 * Loops until the byte count from the start has been written. Every attempt is followed by a
	 * 100 ms sleep, including the first, so each message takes at least 100 ms. Interrupts during
	 * the sleep are ignored. A failed write is rethrown unchecked, so the caller knows that the
	 * message was not sent.
	 */
	private static void channelWrite(SocketChannel channel, 
			ByteBuffer writeBuffer) {
		
		long	nBytesWritten;
		long	nBytesRemaining;
		
		nBytesWritten = 0;
		nBytesRemaining = writeBuffer.remaining();
		
		try {
			while(nBytesWritten != nBytesRemaining )
			{
				nBytesWritten += channel.write(writeBuffer);
				try {
					Thread.sleep(CHANNEL_WRITE_SLEEP);
				} catch(InterruptedException e) {
				}
			}
		} catch(ClosedChannelException cce) {
			cce.printStackTrace();
			System.err.println("exception while writing to channel");
			throw new UncheckedIOException(cce);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("exception while writing to channel");
			throw new RuntimeException(e);
		}
		
		// prepare the byte buffer for next writing operation
		writeBuffer.rewind();
	}
	
	
	/**
	 * Expects "length:type:text". For "5:2:hello\n" the type is 2 and the text is "hello\n",
	 * keeping the line break. The text runs to the end, further colons included. Empty fields are
	 * skipped, so "5::x" has only two tokens and is rejected.
	 */
	private static MyMessage parseIncomingString(String str) {
		
		StringTokenizer stringTokenizer = new StringTokenizer(str, ":");
		
		if(stringTokenizer.countTokens() < 3) {
			System.err.println("ignoring message as valid num of tokes " +
					"not found. " + str);
			return(null);
		}
		
		String messageLengthString = stringTokenizer.nextToken();
		String messageTypeString = stringTokenizer.nextToken();
		// with no delimiters the rest of the string is one token, starting at the colon after the type
		String messageTextString = stringTokenizer.nextToken("").substring(1);
		int type;
		
		try {
			// the length is only validated, not used
			Integer.parseInt(messageLengthString);
			type = Integer.parseInt(messageTypeString);
		} catch (NumberFormatException e) {
			System.err.println("ignoring message as either length or " +
					"type were non-int. " + str);
			return(null);
		}
		
		MyMessage myMessage = new MyMessage(type, messageTextString);
		
		return(myMessage);
	}
}
