/*
 * Keeps one network connection to host and moves packets over it on separate threads:
 * ConnectThread connects with retries and then starts run, run polls receive every 50 ms and hands
 * data to the listener, and QueueWriterThread writes what send queues. A KeepAliveThread, used
 * only when port is above 0, times each blocking connect and read. state is the shared status: -2
 * idle or closed, -1 connecting, 0 or more connected, with 2 added while a read is in progress and
 * 4 while a write is. The static accessors give the inner threads access to the private fields.
 */
package unnamed;

import java.util.Vector;

public final class SocketClient implements Runnable {
    private PacketSocket connection = null;
    public String host;
    private int port;
    private int retryCount;
    private int retryLimit;
    private MainCanvas listener = null;
    private int state;
    private KeepAliveThread heartbeat = null;
    private boolean running = false;
    private Vector queue = new Vector();
    /**
     * The packet the writer has taken off the queue but not finished writing; close checks it so
     * that a write in progress is waited for.
     */
    private byte[] pendingData = null;
    private ConnectThread connectThread = null;
    private QueueWriterThread writerThread = null;

    public SocketClient(String host, MainCanvas listener) {
        // Defaults to port 80 and 3 connect attempts.
        this(host, 80, 3, listener);
    }

    public SocketClient(String host, int port, int retryLimit, MainCanvas listener) {
        this.host = host;
        this.port = port;
        this.retryLimit = retryLimit;
        this.listener = listener;
        this.state = -2;
    }

    /**
     * Both counters read the current connection and throw NullPointerException before one has been
     * set.
     */
    public final int getSentCount() {
        return this.connection.packetLength;
    }

    public final int getReceivedCount() {
        return this.connection.pendingBytes;
    }

    public final void run() {
        // The loop reads only the connection it was started for; a newer one has its own loop.
        PacketSocket own = this.connection;
        // Anything queued for an earlier connection is dropped before the new writer starts, and
        // the ping is the first packet queued on this one.
        this.queue.removeAllElements();
        this.writerThread = new QueueWriterThread();
        this.writerThread.start();
        send(PacketBuilder.buildPing());
        while (this.running && this.connection == own)
            try {
                byte[] receivedData = receive();
                if ((receivedData != null) && (receivedData.length > 0)) {
                    // Received data counts as activity: the heartbeat's wait start time moves to
                    // now.
                    if (this.heartbeat != null)
                        this.heartbeat.setWaitStartTime(System.currentTimeMillis());
                    if (this.listener != null)
                        this.listener.onMessage(receivedData);
                }
                // Exceptions from receive or the listener are swallowed, so the loop keeps going
                // until running is cleared or the connection is replaced.
                Thread.sleep(50L);
            } catch (Exception e) {
            }
    }

    private void notifyError(Exception e, String message) {
        // The listener gets a new Exception carrying only the message text; e itself is not passed
        // on.
        if (this.listener != null)
            this.listener.onError(new Exception(message), this);
    }

    /**
     * Stops any connect attempt in progress and closes the old connection, with its receive loop
     * and writer, before a fresh ConnectThread starts.
     */
    public final void startSending() {
        if ((this.connectThread != null) && (this.connectThread.isAlive())) {
            this.connectThread.stopRunning();
        }
        // close sets state to -2, and with connection cleared isConnected stays false, so send
        // drops packets until ConnectThread installs the new socket.
        if (this.connection != null) {
            close();
            this.connection = null;
        }
        this.connectThread = new ConnectThread();
        this.connectThread.start();
    }

    public final boolean isConnected() {
        return (this.state >= 0) && (this.connection != null);
    }

    public final byte[] receive() {
        if (!isConnected())
            return null;
        byte[] data = null;
        try {
            // During the read, state is raised by 2 and lowered again in finally; the heartbeat
            // times only the read itself.
            addState(2);
            startHeartbeat();
            data = this.connection.receive();
            stopHeartbeat();
        } catch (Exception e) {
            stopHeartbeat();
            // Once close has cleared running, a failed read is expected and is not reported.
            if (!this.running)
                return data;
            // A failure whose message is PACKAGE_ILLEGIMATE is reported under that name, and any
            // other failure as SOCKET_ABNORMITY; data stays null in both cases.
            if ("PACKAGE_ILLEGIMATE".equals(e.getMessage())) {
                notifyError(e, "PACKAGE_ILLEGIMATE");
                return data;
            }
            notifyError(e, "SOCKET_ABNORMITY");
            return data;
        } finally {
            addState(-2);
        }

        return data;
    }

    public final void send(byte[] data) {
        // Packets are dropped when not connected or when null; otherwise they are only queued, and
        // notify wakes a writer waiting on an empty queue.
        if (!isConnected())
            return;
        if (data == null)
            return;
        synchronized (this.queue) {
            this.queue.addElement(data);
            this.queue.notify();
        }
    }

    // The receive loop and the writer change state on two threads at once; one change at a time,
    // or one thread's change can undo the other's and leave the client disconnected (below 0).
    private synchronized void addState(int change) {
        this.state += change;
    }

    private boolean writeData(byte[] data, int length) {
        if (!isConnected())
            return false;
        try {
            // The write raises state by 4 while it runs: a state of 2 from a blocked reader goes
            // to 6 and back to 2.
            addState(4);
            this.connection.send(data, length);
        } catch (Exception e) {
            // A failed write forces state to -2, so the finally below skips the -4 that would push
            // it to -6.
            this.state = -2;
            stopHeartbeat();
            notifyError(e, "SOCKET_ABNORMITY");
            return false;
        } finally {
            if (this.state > -2)
                addState(-4);
        }
        return true;
    }

    public final void close() {
        // send only queues, and ExitMenuScene sends the logout right before closing: what is
        // still queued is given up to a second to be written first. The far end may close on it
        // first; running cleared now keeps receive from reporting that as an error.
        this.running = false;
        // At most 20 waits of 50 ms; the loop stops early once both the queue and pendingData are
        // empty or the connection is lost.
        for (int i = 0; i < 20 && isConnected() && (!this.queue.isEmpty() || this.pendingData != null); i++) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
        try {
            if ((this.connectThread != null) && (this.connectThread.isAlive()))
                this.connectThread.stopRunning();
            if (this.writerThread != null)
                this.writerThread.stopRunning();
            resetHeartbeat();
            // The heartbeat is dropped after terminate so that ensureHeartbeat creates and starts
            // a new one for the next connection.
            this.heartbeat = null;
            this.running = false;
            if (this.connection != null)
                this.connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // state ends at -2 even when stopping a thread or closing the socket throws.
            this.state = -2;
        }
    }

    public final void startHeartbeat() {
        // Heartbeat use is off when port is 0 or less; otherwise the thread is created on first
        // use.
        if (this.port > 0) {
            this.heartbeat = ensureHeartbeat();
            this.heartbeat.startTiming();
        }
    }

    public final void stopHeartbeat() {
        if ((this.port > 0) && (this.heartbeat != null))
            this.heartbeat.stopTiming();
    }

    public final void resetHeartbeat() {
        if ((this.port > 0) && (this.heartbeat != null))
            this.heartbeat.terminate();
    }

    /**
     * When connected, the listener gets onTimeout directly. While connecting (state -1) the
     * attempt is marked as failed and ConnectThread tries again; once retries are used up the
     * client is closed and the listener told.
     */
    public final void checkState() {
        if (isConnected()) {
            if (this.listener != null)
                this.listener.onTimeout(this);
        } else if (this.state == -1) {
            if (this.retryCount < this.retryLimit) {
                this.state = -2;
                return;
            }
            close();
            if (this.listener != null)
                this.listener.onTimeout(this);
        }
    }

    private KeepAliveThread ensureHeartbeat() {
        if (this.heartbeat == null) {
            this.heartbeat = new KeepAliveThread(this, this.port);
            this.heartbeat.start();
        }
        return this.heartbeat;
    }

    /**
     * The static accessors below let the inner thread classes read and set the private fields.
     */
    public static final String getHost(SocketClient client) {
        return client.host;
    }

    public static final int setRetryCount(SocketClient client, int value) {
        client.retryCount = value;
        return value;
    }

    public static final int getRetryCount(SocketClient client) {
        return client.retryCount;
    }

    public static final int getRetryLimit(SocketClient client) {
        return client.retryLimit;
    }

    public static final int setState(SocketClient client, int value) {
        client.state = value;
        return value;
    }

    public static final int getState(SocketClient client) {
        return client.state;
    }

    public static final void notifyErrorStatic(SocketClient client, Exception e, String message) {
        client.notifyError(e, message);
    }

    public static final int incrementRetryCount(SocketClient client) {
        // Post-increment: returns the count from before the increase.
        return client.retryCount++;
    }

    public static final PacketSocket setConnection(SocketClient client, PacketSocket value) {
        client.connection = value;
        return value;
    }

    public static final KeepAliveThread getHeartbeatOf(SocketClient client) {
        return client.heartbeat;
    }

    public static final boolean setRunning(SocketClient client, boolean value) {
        client.running = value;
        return value;
    }

    public static final ConnectThread setConnectThread(SocketClient client, ConnectThread value) {
        client.connectThread = value;
        return value;
    }

    public static final Vector getQueueOf(SocketClient client) {
        return client.queue;
    }

    public static final byte[] setPendingData(SocketClient client, byte[] value) {
        client.pendingData = value;
        return value;
    }

    public static final byte[] getPendingData(SocketClient client) {
        return client.pendingData;
    }

    public static final boolean writeDataOf(SocketClient client, byte[] data, int length) {
        return client.writeData(data, length);
    }

    /**
     * Writes queued packets to the connection one at a time.
     */
    final class QueueWriterThread extends Thread {
        private boolean running = true;

        // Under the queue's lock, and with a notify, so a writer waiting on an empty queue ends.
        public final void stopRunning() {
            synchronized (SocketClient.getQueueOf(SocketClient.this)) {
                this.running = false;
                SocketClient.getQueueOf(SocketClient.this).notify();
            }
        }

        public final void run() {
            while (this.running) {
                // The empty test is made without the lock; the head is then taken under the lock
                // and recorded in pendingData before it is removed, so close can see a packet in
                // flight.
                if (!SocketClient.getQueueOf(SocketClient.this).isEmpty()) {
                    synchronized (SocketClient.getQueueOf(SocketClient.this)) {
                        byte[] pendingData = (byte[]) SocketClient.getQueueOf(SocketClient.this).elementAt(0);
                        SocketClient.setPendingData(SocketClient.this, pendingData);
                        SocketClient.getQueueOf(SocketClient.this).removeElementAt(0);
                    }
                    // The write runs outside the lock so send is not held up; writeData reports a
                    // failed write, and the packet is not tried again.
                    SocketClient.writeDataOf(SocketClient.this, SocketClient.getPendingData(SocketClient.this), SocketClient.getPendingData(SocketClient.this).length);
                    SocketClient.setPendingData(SocketClient.this, null);
                    synchronized (SocketClient.getQueueOf(SocketClient.this)) {
                        // Waits only when the queue is empty and the writer is still running; send
                        // and stopRunning both notify to wake it.
                        if (SocketClient.getQueueOf(SocketClient.this).size() == 0 && this.running)
                            try {
                                SocketClient.getQueueOf(SocketClient.this).wait();
                            } catch (InterruptedException e) {
                            }
                    }
                }
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Opens the connection, retrying up to the retry limit, then starts the client.
     */
    final class ConnectThread extends Thread {
        public SocketClient client = SocketClient.this;
        public boolean running = true;

        public final void stopRunning() {
            this.running = false;
        }

        public final void run() {
            // One PacketSocket is created and reused for every attempt; retryCount starts at 1 and
            // is raised in finally after each attempt, successful ones included.
            PacketSocket socket = new PacketSocket(SocketClient.getHost(SocketClient.this));
            SocketClient.setRetryCount(SocketClient.this, 1);
            while ((SocketClient.getRetryCount(SocketClient.this) <= SocketClient.getRetryLimit(SocketClient.this)) && (this.running)) {
                try {
                    SocketClient.this.startHeartbeat();
                    // State -1 marks the attempt as in progress, which is what checkState looks
                    // for.
                    SocketClient.setState(SocketClient.this, -1);
                    socket.connect();
                    SocketClient.this.stopHeartbeat();
                    // retry if the state changed while connecting
                    if (SocketClient.getState(SocketClient.this) != -1)
                        continue;
                    // On success, state 0 and the break below leave the loop.
                    SocketClient.setState(SocketClient.this, 0);
                } catch (Exception e) {
                    SocketClient.this.stopHeartbeat();
                    // With retryLimit 3, attempts run at retryCount 1, 2 and 3; a failure at 3
                    // sets state -2, reports SOCKET_ABNORMITY and returns without installing the
                    // socket, while earlier failures wait 1 s and try again.
                    if ((SocketClient.getRetryCount(SocketClient.this) >= SocketClient.getRetryLimit(SocketClient.this)) && (this.running)) {
                        SocketClient.setState(SocketClient.this, -2);
                        SocketClient.notifyErrorStatic(SocketClient.this, e, "SOCKET_ABNORMITY");
                        return;
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e1) {
                    }
                    continue;
                } finally {
                    SocketClient.incrementRetryCount(SocketClient.this);
                }
                break;
            }
            // The socket is installed and the receive loop started only if this thread was not
            // stopped and the last attempt reached state 0; a stopped thread closes its socket
            // instead.
            if (this.running) {
                if (SocketClient.getState(SocketClient.this) == 0) {
                    SocketClient.setConnection(this.client, socket);
                    if (SocketClient.getHeartbeatOf(SocketClient.this) != null)
                        SocketClient.getHeartbeatOf(SocketClient.this).setWaitStartTime(System.currentTimeMillis());
                    SocketClient.setRunning(SocketClient.this, true);
                    new Thread(this.client).start();
                }
            } else
                socket.close();
            SocketClient.setConnectThread(SocketClient.this, null);
        }
    }
}
