/*
 * Runs a blocking, thread-per-client chat relay on port 6677. The accept loop wraps each new
 * socket in a SocketHandler, records it in a map keyed by socket, and starts a thread for it. That
 * thread reads lines and hands each one to broadcast, which writes it to every other handler. When
 * the reader ends, the handler closes its socket and removes itself from the map. Registration,
 * removal and broadcast all lock the server instance, so the map is never changed while it is
 * being iterated.
 */
package com.renrolix.hiring.server01;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is implementation of the Socket Server that listens
 * for incoming socket connection and broadcasts messages from 
 * one connection to all the other connections.
 */
public class MyServer {

	private int port;
    /**
     * Only read or changed inside methods synchronized on this server, because every handler
     * thread reaches it through broadcast and unregisterConnectionHandler.
     */
    private Map<Socket, SocketHandler> socketHandlers;

    private ServerSocket serverSocket;

    public MyServer() {
        super();
        this.port = 6677;
        this.socketHandlers = new HashMap<Socket, SocketHandler>();
    }

    /**
     * Start listening for incoming server connections.
     */
    private void start() {
        try {
            serverSocket = new ServerSocket(port);
            System.out.println("Started listening on " + port);
        } catch (IOException e1) {
            System.out.println("Error while initializing server socket. Exiting.");
            e1.printStackTrace();
            return;
        }
        
        // Accept errors on an open socket are logged and the loop goes on; it only ends once
        // accept fails and the server socket reports itself closed.
        for (;;) {
            try {
                Socket clientSocket = serverSocket.accept();
                System.out.println("Accepted socket from: " + clientSocket);
                startNewClientHandler(clientSocket);
            } catch (IOException e) {
                e.printStackTrace();
                if (serverSocket.isClosed()) {
                    System.out.println("Server socket closed. Exiting.");
                    return;
                }
            }
        }
    }

    private synchronized void registerConnectionHandler(SocketHandler connectionHandler) {
        Socket socket = connectionHandler.getSocket();
        // A second handler for the same socket is refused, so the handler that is already
        // registered keeps its place.
        if (!socketHandlers.containsKey(socket)) {
            socketHandlers.put(socket, connectionHandler);
            System.out.println("Registered handler for socket: " + socket);
        } else {
            System.out.println("Could not re-register handler for socket: " + socket);
        }
    }

    private synchronized void unregisterConnectionHandler(SocketHandler connectionHandler) {
        Socket socket = connectionHandler.getSocket();
        if (socketHandlers.containsKey(socket)) {
            socketHandlers.remove(socket);
            System.out.println("Unregistered connection handler for socket: " + socket);
        } else {
            System.out.println("Could not unregistered connection handler for socket: " + socket);
        }
    }

    private void startNewClientHandler(Socket clientSocket) {
        SocketHandler handler = new SocketHandler(clientSocket);
        // Registering before the thread starts means the handler is in the map before it can
        // broadcast or unregister itself.
        registerConnectionHandler(handler);
        handler.start();
    }

    /**
     * Runs on the sender's thread while holding the server lock, so a recipient whose write blocks
     * holds up all other broadcasts, registrations and removals. The sender is matched by identity
     * and skipped.
     */
    private synchronized void broadcast(String line, SocketHandler socketHandler) {
        Iterator<Map.Entry<Socket, SocketHandler>> iterator = socketHandlers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Socket, SocketHandler> entry = iterator.next();
            SocketHandler tmpSocketHandler = entry.getValue();
            if (tmpSocketHandler == socketHandler) {
                continue;
            }
            try {
                tmpSocketHandler.sendLine(line);
            } catch (IOException e) {
                e.printStackTrace();
                // Only a closed socket is removed here. Its own thread later reports that it could
                // not unregister, because the entry is already gone.
                if (entry.getKey().isClosed()) {
                    // remove through the iterator so the iteration can go on
                    iterator.remove();
                }
            }
        }
    }

    public class SocketHandler implements Runnable {
        private Socket socket;
        private boolean isRunning;

        public SocketHandler(Socket socket) {
            this.socket = socket;
        }

        public Socket getSocket() {
            return socket;
        }

        public synchronized void stop() {
            System.out.println("Stopping client connection: " + socket);
            isRunning = false;
        }

        public synchronized void sendLine(String line) throws IOException {
            System.out.println("Writing to socket: " + socket + ", Message: " + line);

            OutputStream outputStream = socket.getOutputStream();
            // A new writer is made on each call and flushed but never closed, because closing it
            // would also close the socket's output stream. newLine writes the platform line
            // separator in place of the terminator that readLine stripped.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
            writer.write(line);
            writer.newLine();
            writer.flush();
            outputStream.flush();
        }

        @Override
        public void run() {
        	
        	// The finally block runs however _run ends, whether by a normal return or by an
        	// exception, so the socket is always closed and the map entry removed.
        	try {
        		_run();
        	} finally {
        		try {
        			socket.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}

        		unregisterConnectionHandler(this);
        	}
        }

        private void _run() {
            synchronized (this) {
                isRunning = true;
            }

            BufferedReader reader;
            try {
                InputStream is = socket.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // readLine blocks, so a stop from another thread only takes effect after the next
            // line, end-of-stream or read error arrives.
            for (;;) {
                synchronized (this) {
                    if (!isRunning) {
                        System.out.println("Exiting client thread: " + socket);
                        return;
                    }
                }
                
                try {
                    String line = reader.readLine();
                    System.out.println("Socket: " + socket + ", Read: " + line);
                    if (line != null) {
                        broadcast(line, this);
                    } else {
                        stop();
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // After an I/O error the flag is false, so the next pass through the loop
                    // returns.
                    stop();
                }
            }
        }

        public synchronized void start() {
            // Each client gets its own thread, which runs run() until the connection ends.
            new Thread(this).start();
        }
    }

	public static void main(String[] args) {
        MyServer myServer = new MyServer();
        
		// IOExceptions from binding and accepting are handled inside start, so this catch only
		// sees other exceptions.
		try {
            myServer.start();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
