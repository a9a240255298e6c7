package unnamed;

/**
 * SocketClient's watchdog. It times each blocking connect or read and calls checkState when one
 * runs past the limit; a connection silent for half the limit sends a ping, whose reply ends the
 * wait before the limit is reached.
 */
final class KeepAliveThread extends Thread {
    private SocketClient client;
    private long limit;
    private volatile boolean running = true;
    private volatile boolean timing = false;
    private volatile long timingStart = 0L;
    private volatile long waitStart = System.currentTimeMillis();

    KeepAliveThread(SocketClient client, int seconds) {
        this.client = client;
        this.limit = seconds * 1000L;
    }

    public final void run() {
        while (running) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            long now = System.currentTimeMillis();
            if (timing && now - timingStart >= limit) {
                timing = false;
                client.checkState();
            } else if (running && client.isConnected() && now - waitStart >= limit / 2) {
                waitStart = now;
                client.send(PacketBuilder.buildPing());
            }
        }
    }

    public final void startTiming() {
        timingStart = System.currentTimeMillis();
        timing = true;
    }

    public final void stopTiming() {
        timing = false;
    }

    public final void setWaitStartTime(long time) {
        waitStart = time;
    }

    public final void terminate() {
        running = false;
        timing = false;
    }
}
