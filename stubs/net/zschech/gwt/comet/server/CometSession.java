// Stand-in for gwt-comet's CometSession (net.zschech.gwt.comet.server, not served by Maven Central): the queue of
// messages of one HTTP session, handed to that session's comet requests.
package net.zschech.gwt.comet.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;

public class CometSession {
    private final HttpSession httpSession;
    private final Queue<Serializable> queue = new LinkedList<>();
    private boolean valid = true;

    CometSession(HttpSession httpSession) {
        this.httpSession = httpSession;
    }

    public HttpSession getHttpSession() {
        return httpSession;
    }

    public synchronized void enqueue(Serializable message) {
        if (!valid)
            throw new IllegalStateException("comet session is invalid");
        queue.add(message);
        notifyAll();
    }

    public synchronized boolean isValid() {
        return valid;
    }

    public synchronized void invalidate() {
        valid = false;
        notifyAll();
    }

    // the queued messages, waiting up to timeoutMs for the first one
    synchronized List<Serializable> poll(long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (valid && queue.isEmpty()) {
            long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
            if (left <= 0)
                break;
            wait(left);
        }
        List<Serializable> messages = new ArrayList<>(queue);
        queue.clear();
        return messages;
    }
}
