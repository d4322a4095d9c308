/*
 * Keeps log items in one append-only file of records. Each record is a 2-byte marker 1, the item
 * id as writeUTF data, a 4-byte length and that many bytes of the item's JSON. append writes at
 * the end and, once the file exceeds maxSize, first drops the oldest 200 records through trim.
 * readLogs reads from the start without removing anything, and mergeFrom moves another store's
 * records into this one. All methods share one RandomAccessFile and its pointer, so each seeks
 * before use; firstTs caches the first record's clientts and is re-read whenever the file is
 * opened.
 */
package cn.cydevex.util.log;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志在本地的存储类
 */
public class LogStore {
    private File logFile;
    private RandomAccessFile file;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, checked against the file length before each append.
     */
    private int maxSize = 5 * 1024 * 1024;
    /**
     * 0 means not known, e.g. for an empty file; append re-reads it only while it is 0.
     */
    private long firstTs = 0;

    public LogStore(File logFile) {
        this.logFile = logFile;
        open();
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * 向文件末尾附加记录一条日志
     */
    public void append(LogItem log) {
        // The check runs before writing, so the file can pass maxSize by one record until the next
        // append trims it.
        if (logFile.length() > this.maxSize) {
            trim(200);
        }

        if (this.file == null) {
            return;
        }

        // start holds the record's offset until the whole record is written and then becomes -1,
        // so an IOException truncates away only a half-written record; a failure before start is
        // set truncates nothing.
        long start = -1;
        try {
            start = this.file.length();
            this.file.seek(start);
            this.file.writeShort(1);
            this.file.writeUTF(log.getId());
            byte[] buf = log.toJson().getBytes("utf-8");
            this.file.writeInt(buf.length);
            this.file.write(buf);
            start = -1;

            // readFirstTs moves the pointer to 0, which does no harm because every append seeks to
            // the end first.
            if (this.firstTs == 0) {
                this.firstTs = readFirstTs();
            }
        } catch (IOException e) {
            Log.e("LogStore", e.getMessage());
            truncateTo(start);
        }
    }

    /**
     * 取得最前面指定条数元素
     * @param count 获取的元素个数
     * @return 从最前面元素开始的指定个数元素
     */
    public List<LogItem> readLogs(int count) {
        if (this.file == null) {
            return null;
        }

        // Returns null when the file is not open, and an empty list for a count of 0.
        List<LogItem> logs = new ArrayList<>(count);
        if (count <= 0) {
            return logs;
        }

        try {
            this.file.seek(0);
            while (count > 0) {
                LogItem l = readLog();
                // Stops early at end of file, at a damaged record or at unparsable JSON, so fewer
                // than count items may come back.
                if (l == null) {
                    break;
                }

                logs.add(l);
                --count;
            }
        } catch (IOException e) {
            Log.e("LogStore", "readLogsAtFirst:" + e.getMessage());
        }

        return logs;
    }

    /**
     * 返回最前面一条记录的时间戳
     * @return 时间戳
     */
    public long getFirstTs() {
        return this.firstTs;
    }

    /**
     * 返回文件的大小，单位为字节
     * @return 文件的大小
     */
    public long getFileSize() {
        return logFile.length();
    }

    /**
     * 返回首个记录的时间戳
     * @return 时间戳
     */
    private long readFirstTs() {
        try {
            this.file.seek(0);
            LogItem l = readLog();
            if (l == null) {
                return 0;
            }

            return l.getClientTs();
        } catch (IOException e) {
        }

        return 0;
    }

    /**
     * Reads one record at the current pointer; the marker and id are read only to move past them,
     * and the item is rebuilt from the JSON alone.
     */
    private LogItem readLog() {
        if (this.file == null) {
            return null;
        }

        try {
            this.file.readShort();
            this.file.readUTF();
            int len = this.file.readInt();
            // A negative length or one over 0x00100000 bytes counts as corruption: the whole file
            // is deleted and reopened empty, so every stored record is lost.
            if (len < 0 || len > 0x00100000) {
                close();
                if (this.logFile.exists()) {
                    this.logFile.delete();
                }
                open();
                return null;
            }
            byte[] content = new byte[len];
            this.file.read(content);

            String json = new String(content, "utf-8");
            return LogItem.fromJson(json);
        } catch (IOException e) {
        }

        return null;
    }

    /**
     * Skips up to count records from the start, copies the rest into a .tmp file and swaps it in
     * for the log file. Example: with 500 records, trim(200) keeps the last 300; with fewer than
     * count records, the loop stops at end of file and an empty remainder replaces the file.
     */
    public void trim(int count) {
        if (this.file == null) {
            return;
        }

        try {
            this.file.seek(0);
            while (count > 0) {
                try {
                    this.file.readShort();
                    this.file.readUTF();
                    int len = this.file.readInt();
                    if (len <= 0 || len > 0x00100000) {
                        close();
                        if (this.logFile.exists()) {
                            this.logFile.delete();
                        }
                        open();
                        return;
                    }

                    this.file.seek(this.file.getFilePointer() + len);

                    --count;
                } catch (IOException e) {
                    break;
                }
            }

            File tmpFile = new File(this.logFile.getAbsolutePath() + ".tmp");
            // The remaining length is measured before copying, so a short copy shows up as a size
            // mismatch; the tmp file is then discarded and the original kept.
            long remain = Math.max(0, this.file.length() - this.file.getFilePointer());
            copyRemain(this.file, tmpFile);
            if (tmpFile.length() != remain) {
                tmpFile.delete();
                return;
            }

            // The original is deleted before the rename and reopened afterwards, and open
            // recomputes firstTs from the new first record.
            this.logFile.delete();
            this.file.close();
            tmpFile.renameTo(this.logFile);
            open();
        } catch (IOException e) {
            Log.e("LogStore", e.getMessage());
        }
    }

    /**
     * 合并两个LogStore中保存的日志
     * @param store 另一个store
     */
    public void mergeFrom(LogStore store) {
        // If this store is empty, the other file is renamed over it; otherwise its bytes are
        // appended. In both cases the other store ends with an empty, reopened file at its old
        // path, unless a size check or copy error returns first and leaves it as it was.
        File f = store.logFile;
        if (!f.exists() || f.length() == 0) {
            return;
        }

        if (!this.logFile.exists() || this.logFile.length() == 0) {
            close();
            if (this.logFile.exists()) {
                this.logFile.delete();
            }
            String filePath = f.getAbsolutePath();
            store.close();
            f.renameTo(this.logFile);
            store.logFile = new File(filePath);

            store.open();
            open();

            return;
        }

        // Example: with maxSize at 5,242,880, files that together exceed 5,242,880 + 1,048,576 =
        // 6,291,456 bytes are left unmerged.
        if (f.length() + this.logFile.length() > this.maxSize + 0x00100000) {
            Log.e("LogStore", "extractAllLogsFromLogStore, too large");
            return;
        }

        // 开始合并日志
        RandomAccessFile sourceFile = store.file;
        if (sourceFile == null || this.file == null) {
            return;
        }
        byte[] buf = new byte[4096];
        long start = -1;
        try {
            start = this.file.length();
            this.file.seek(start);
            sourceFile.seek(0);
            while (true) {
                // Copies raw bytes, so the other store's records keep their format and order after
                // this store's own.
                int len = sourceFile.read(buf, 0, buf.length);
                if (len < 0) {
                    break;
                }
                this.file.write(buf, 0, len);
            }
        } catch (IOException e) {
            Log.e("LogStore", e.getMessage());
            truncateTo(start);
            return;
        }

        store.close();
        String filePath = f.getAbsolutePath();
        f.delete();
        store.logFile = new File(filePath);
        store.open();
    }

    private void open() {
        try {
            this.file = new RandomAccessFile(this.logFile, "rw");
            // firstTs is re-read on every open, so it follows whichever file is now behind the
            // handle; a failed open is only logged.
            this.firstTs = readFirstTs();
        } catch (FileNotFoundException e) {
            Log.e("LogStore", e.getMessage());
        }
    }

    private void close() {
        if (this.file != null) {
            try {
                this.file.close();
                // Nulling the handle marks the store closed for the null checks in the other
                // methods.
                this.file = null;
            } catch (IOException e) {
                Log.e("LogStore", e.getMessage());
            }
        }
    }

    private void truncateTo(long length) {
        if (length < 0 || this.file == null) {
            return;
        }
        try {
            this.file.setLength(length);
        } catch (IOException e) {
            Log.e("LogStore", "truncateTo: " + e.getMessage());
        }
    }

    /**
     * Copies from src's current pointer to its end; trim relies on this to leave out the records
     * it skipped.
     */
    private static void copyRemain(RandomAccessFile src, File dstFile) {
        if (dstFile.exists()) {
            dstFile.delete();
        }

        RandomAccessFile dstRaFile = null;
        try {
            byte[] buf = new byte[4096];
            dstRaFile = new RandomAccessFile(dstFile, "rw");
            int len;
            while ((len = src.read(buf)) > 0) {
                dstRaFile.write(buf, 0, len);
            }
        } catch (IOException e) {
            Log.e("LogStore", "copyRemain: " + e.getMessage());
        } finally {
            if (dstRaFile != null) {
                try {
                    dstRaFile.close();
                } catch (IOException e) {
                    Log.e("LogStore", "copyRemain: " + e.getMessage());
                }
            }
        }
    }
}
