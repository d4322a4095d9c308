package cn.cydevex.d.upload;

/**
 * A chunked upload opened on the server: its id and the size of every block but the last.
 */
public class UploadUnit {
    private final long id;
    private final int blockSize;

    public UploadUnit(long id, int blockSize) {
        this.id = id;
        this.blockSize = blockSize;
    }

    public long getId() {
        return id;
    }

    public int getBlockSize() {
        return blockSize;
    }
}
