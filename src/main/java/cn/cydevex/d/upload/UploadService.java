package cn.cydevex.d.upload;

import java.io.RandomAccessFile;

/**
 * The server side of an upload, as ResumableUploader drives it: small files in one request, large
 * ones as a unit of numbered blocks that is finished at the end. Files the server already holds are
 * found by digest and not sent again. Failures are unchecked UploadExceptions.
 */
public interface UploadService {

    /** Sends the whole file at once. */
    UploadResult uploadFile(String ownerKey, String filePath) throws UploadException;

    /** Opens a unit for a file of fileSize bytes; the server chooses the block size. */
    UploadUnit createUnit(int fileSize) throws UnitException;

    /** Sends one block, read from file at block.getIndex() * unit.getBlockSize(). */
    void uploadBlock(UploadUnit unit, UploadBlock block, RandomAccessFile file);

    /** Closes the unit once every block is in; the result names the stored file. */
    UploadResult finishUpload(long unitId, String fileName, String ownerKey);

    /** The stored file with this full MD5 digest; not valid when the server has none. */
    UploadResult queryByDigest(String digest, String ownerKey) throws UnitException;

    /** Whether the server holds a file with this quick digest (head, middle and tail only). */
    boolean quickDigestExists(String quickDigest);

    class UploadException extends RuntimeException {
        public UploadException(String message) {
            super(message);
        }
    }

    /**
     * A unit could not be opened or used. shouldRestart: the unit is gone on the server (a resumed
     * unit that expired), so the upload starts again with a new one.
     */
    class UnitException extends UploadException {
        private final boolean restart;

        public UnitException(String message, boolean restart) {
            super(message);
            this.restart = restart;
        }

        public boolean shouldRestart() {
            return restart;
        }
    }

    /** The server refused a request or answered with an error. */
    class ServiceException extends UploadException {
        public ServiceException(String message) {
            super(message);
        }
    }

    /** One block failed; isRetryable: the failure was on the way (network, HTTP), not a refusal. */
    class BlockException extends UploadException {
        private final boolean retryable;

        public BlockException(String message, boolean retryable) {
            super(message);
            this.retryable = retryable;
        }

        public boolean isRetryable() {
            return retryable;
        }
    }
}
