/*
 * Hands out increasing local ids from one shared instance.
 */
package cn.weldalor.chat;

/**
 * 本地消息 id：进程内唯一、单调递增，以当前毫秒时间起步，重启后也不会与之前的重复
 */
public class LocalIdGenerator {
    private static final LocalIdGenerator instance = new LocalIdGenerator();

    private long lastId;

    private LocalIdGenerator() {
    }

    public static LocalIdGenerator getInstance() {
        return instance;
    }

    public synchronized long nextId() {
        // Two calls within millisecond t return t, then t + 1.
        lastId = Math.max(lastId + 1, System.currentTimeMillis());
        return lastId;
    }
}
