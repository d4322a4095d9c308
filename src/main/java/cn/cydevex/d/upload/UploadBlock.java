package cn.cydevex.d.upload;

/**
 * One block of a file: its number within the unit and its length in bytes.
 */
public class UploadBlock {
    private final String path;
    private final int index;
    private final int size;

    public UploadBlock(String path, int index, int size) {
        this.path = path;
        this.index = index;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }

    public int getSize() {
        return size;
    }
}
