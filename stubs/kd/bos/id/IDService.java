// Stand-in for the host platform (kd.bos), which cannot be had here: unique long ids.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

    private static final IDService SERVICE = new IDService();

    private final AtomicLong last = new AtomicLong(System.currentTimeMillis() << 12);

    public static IDService get() {
        return SERVICE;
    }

    public long genLongId() {
        return last.incrementAndGet();
    }
}
