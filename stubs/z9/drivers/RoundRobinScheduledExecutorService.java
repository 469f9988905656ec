// Stand-in for the host (z9 access-control server): a scheduled executor on named daemon threads of a thread group.
package z9.drivers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RoundRobinScheduledExecutorService extends ScheduledThreadPoolExecutor {
    private final List<Thread> threads = new CopyOnWriteArrayList<>();

    public RoundRobinScheduledExecutorService(ThreadGroup threadGroup, String name, int numThreads) {
        super(numThreads);
        AtomicInteger n = new AtomicInteger();
        setThreadFactory(r -> {
            Thread t = new Thread(threadGroup, r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            threads.add(t);
            return t;
        });
    }

    public List<Thread> getAllThreads() {
        return new ArrayList<>(threads);
    }

    public void join(int millis) throws InterruptedException {
        awaitTermination(millis, TimeUnit.MILLISECONDS);
    }
}
