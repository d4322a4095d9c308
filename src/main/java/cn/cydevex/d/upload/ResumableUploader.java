/*
 * Uploads one local file to an UploadService, trying the cheapest path first: a digest lookup that
 * reuses a copy the server already holds, then a single-call upload for files up to 2 MB, then a
 * block-by-block upload into a server unit for larger files up to maxFileSize. Before each block
 * is sent, the unit id, block size and block index are saved to the ResumeStore under the file
 * path, so a later upload of the same path continues from that block. Failures from any step reach
 * handleError, which may restart with a new unit or resend the current block. Results go to the
 * UploadListener unless cancel() has been called.
 */
package cn.cydevex.d.upload;

import cn.cydevex.util.Logger;
import cn.cydevex.util.file.StreamFiles;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 支持断点续传的上传器
 */

public class ResumableUploader {

    private UploadListener listener;
    private UploadService uploadService;
    private ResumeStore resumeStore;

    /**
     * Both retry settings start off: with resumable false or maxRetries 0, canRetry returns false
     * and only the unit restart in handleError remains.
     */
    private boolean resumable = false;
    private int maxRetries = 0;
    /**
     * Counts restart attempts. handleError increments it only when shouldRetry is true, and it is
     * never reset, so the one-restart limit covers every upload made with this instance.
     */
    private int retryCount = 0;
    // 文件大小上限
    private long maxFileSize = 200 * 1024 * 1024;

    /**
     * Set by openFile from the file's length; it drives every size decision, the block split and
     * the progress total.
     */
    private long fileSize;
    private String filePath;
    private String fileName;
    // 取消状态标志
    private volatile boolean cancelled = false;
    private String ownerKey;

    /**
     * Opened by openFile and closed in upload's finally block; uploadService.uploadBlock reads
     * block data from it.
     */
    private RandomAccessFile file;
    /**
     * currentUnit and currentBlock are set by tryResume or initBlocks and advanced by
     * uploadNextBlock; blockLength and hasMoreBlocks read them.
     */
    private UploadUnit currentUnit;
    private UploadBlock currentBlock;

    public ResumableUploader( UploadService uploadService, ResumeStore resumeStore) {
        this.uploadService = uploadService;
        this.resumeStore = resumeStore;
    }

    public ResumableUploader setListener(UploadListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 上传文件
     * @param filePath 文件路径
     * @param fileName 文件名
     */
    public void upload(String filePath, String fileName, String ownerKey) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.ownerKey = ownerKey;
        try {
            openFile();
            // skip uploading if the server already has this file
            UploadResult sResult = checkSmallFile();
            // Cancellation is checked after the digest step and again before blocks start; once it
            // is set, the method returns with no listener call.
            if (cancelled) {
                return;
            }else{
                if (sResult != null){
                    notifySuccess(sResult);
                    return;
                }else if (fileSize <= 2 * 1024 * 1024){
                    try {
                        // Files of at most 2 MB (2,097,152 bytes) go up in one uploadFile call and
                        // never touch the resume store.
                        UploadResult result = uploadService.uploadFile(ownerKey, filePath);
                        notifySuccess(result);
                    }
                    catch ( UploadService.UploadException error){
                        notifyError(error);
                    }
                    return;
                }

                // This check runs only after the small-file path, so the limit applies to block
                // uploads: 200 MB is 209,715,200 bytes.
                if (fileSize > maxFileSize) {
                    notifyError(new SizeLimitException("File too large", maxFileSize));
                    return;
                }

                if (cancelled) {
                    return;
                }
                // A saved record for this path resumes at its stored block; without one,
                // freshUpload clears any record and creates a new unit.
                if (tryResume(filePath)) {
                    uploadNextBlock();
                }
                else{
                    freshUpload();
                }
            }

        }
        catch (Exception error){
            // Runs before the finally block, so a restart or resend inside handleError still reads
            // from the open file.
            handleError(error);
        }
        finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void cancel() {
        // Only sets the flag. A service call already under way finishes, work stops at the next
        // check, and the notify methods drop later callbacks.
        cancelled = true;
    }


    private void openFile() throws IOException {
        file = new RandomAccessFile(filePath, "r");
        fileSize = file.length();
        Logger.debug("initFile:" + filePath + "filesize: " + fileSize);
    }

    /**
     * The record is looked up by file path only; its unit id and block size rebuild the unit, and
     * its index picks the block to send next.
     */
    private boolean tryResume(String filePath) {
        Logger.debug("tryResume:" + filePath);
        ResumeStore.ResumeRecord record = resumeStore.load(filePath);
        if (record == null) return false;
        long unitId = record.unitId;
        int blockLength = record.blockSize;
        int currentChunk = record.blockIndex;
        currentUnit = new UploadUnit(unitId, blockLength);
        currentBlock = getBlock(currentChunk);
        Logger.debug("resumed:" + filePath);
        return true;
    }

    /**
     * The last block takes the remainder: a block gets the full unit size only if at least two
     * unit sizes remain. Example with 1 MB blocks and a 2.5 MB file: index 0 has 2.5 MB left, so
     * it gets 1 MB; index 1 has 1.5 MB left, so it gets 1.5 MB, and no index 2 is needed.
     */
    private int blockLength(int index) {
        int unitLength = currentUnit.getBlockSize();
        long start = index * unitLength;
        return (int) (fileSize - start) >= unitLength * 2 ? unitLength : (int) (fileSize - start);
    }

    /**
     * The old record is removed first, so a failure before the first block is saved leaves no
     * stale resume point.
     */
    private void freshUpload() throws UploadService.UnitException, UploadService.ServiceException {
        Logger.debug("freshUpload: remove unit--> " + filePath);
        resumeStore.remove(filePath);
        initBlocks();
        uploadNextBlock();
    }

    /**
     * Sends one block per call and recurses for the next, so call depth grows with the block
     * count. State is saved before the cancel check and the send, so an interrupted upload resumes
     * at the block that was about to go.
     */
    private void uploadNextBlock() {
        saveResumeState();
        if (cancelled) return;
        Logger.debug("uploadBlock:" + currentBlock.getIndex() + " size: " + currentBlock.getSize());
        uploadService.uploadBlock(currentUnit, currentBlock, file);
        // Bytes covered through this block. For the last block this equals fileSize: index 1 with
        // 1 MB blocks and size 1.5 MB gives 2.5 MB.
        int progress = currentBlock.getIndex() * currentUnit.getBlockSize() + currentBlock.getSize();
        notifyProgress((int) fileSize, progress);

        if (!hasMoreBlocks()) {
            Logger.debug("upload finished");
            // The record is removed only after finishUpload returns, so a failure there leaves the
            // last block saved for resume.
            UploadResult result = uploadService.finishUpload(currentUnit.getId(), fileName, ownerKey);
            resumeStore.remove(filePath);
            notifySuccess(result);
        } else {
            currentBlock = getBlock(currentBlock.getIndex() + 1);
            uploadNextBlock();
        }
    }

    private void saveResumeState() {
        Logger.debug("saveCurrentBlockForResume:" + currentBlock.getIndex() + " size: " + currentBlock.getSize());
        ResumeStore.ResumeRecord record = new ResumeStore.ResumeRecord();
        record.blockSize = currentUnit.getBlockSize();
        record.blockIndex = currentBlock.getIndex();
        record.unitId = currentUnit.getId();
        record.filePath = filePath;
        resumeStore.save(record);
    }

    /**
     * Returns the server's existing result for identical content, or null. Files up to 4096 bytes
     * are hashed fully and queried directly. Larger files first send a quick digest and compute
     * the full digest only if the server reports a match. An invalid result also yields null,
     * which makes upload send the file.
     */
    private UploadResult checkSmallFile() throws UploadService.UnitException, UploadService.ServiceException {
        UploadResult result = null;
        if (fileSize <= 4096) {
            String content = StreamFiles.digest(filePath);
            UploadResult t_result = uploadService.queryByDigest(content, ownerKey);
            if (cancelled) return null;
            result = t_result;
        } else {
            String quickDigest = StreamFiles.quickDigest(filePath);
            if (cancelled) return null;
            if (!uploadService.quickDigestExists(quickDigest)) return null;
            String content = StreamFiles.digest(filePath);
            result = uploadService.queryByDigest(content, ownerKey);
        }
        if (result.isValid()) return result;
        return null;
    }


    private void initBlocks() throws UploadService.UnitException, UploadService.ServiceException {
        currentUnit = uploadService.createUnit((int) fileSize);
        currentBlock = getBlock(0);
    }

    private UploadBlock getBlock(int index) {
        int blockLength = blockLength(index);
        Logger.debug("getBlockAtIndex: " + index + "size: " + blockLength + "total:" + fileSize);
        return new UploadBlock(filePath, index, blockLength);
    }


    private boolean hasMoreBlocks() {
        int sequence = currentBlock.getIndex();
        // True while the bytes up to the end of this block fall short of fileSize; in the 2.5 MB
        // example from blockLength, the upload ends after index 1.
        return currentUnit.getBlockSize() * sequence + currentBlock.getSize() < fileSize;
    }


    private void handleError(Exception e) {
        // A restart with a new unit is tried once per upload; a second restart error is reported.
        if (shouldRetry(e) && retryCount++ == 0) {
            try {
                freshUpload();
            } catch (Exception retryError) {
                handleError(retryError);
            }
        } else if (canRetry(e)) {
            try {
                // A retryable BlockException resends the current block on the same unit; this
                // branch is reached only when shouldRetry is false, which canRetry checks as well.
                uploadNextBlock();
            } catch (Exception retryError) {
                handleError(retryError);
            }
        } else {
            // A null exception is replaced, so listeners get a non-null error from this branch.
            notifyError(e == null ? new Exception("upload error") : e);
        }
    }

    /**
     * Only a UnitException that asks for a restart qualifies, and never after cancel.
     */
    private boolean shouldRetry(Exception e) {
        if (cancelled) return false;
        if (e instanceof UploadService.UnitException) {
            UploadService.UnitException fe = (UploadService.UnitException) e;
            return fe.shouldRestart();
        }
        return false;
    }

    private boolean canRetry(Exception error) {
        if (cancelled) return false;
        if (!resumable) return false;
        if (retryCount >= maxRetries) return false;
        if (shouldRetry(error)) return false;
        if (error instanceof UploadService.BlockException) {
            return ((UploadService.BlockException) error).isRetryable();
        }
        return false;
    }

    /**
     * The total is passed as an int; by the time blocks are sent, fileSize is at most maxFileSize,
     * which fits.
     */
    private void notifyProgress(int total, int progress) {
        Logger.debug("notifyProgress total: " + fileSize + " progress: " + progress);
        if (listener == null || cancelled) return;
        listener.onProgress(total, progress);
    }

    private void notifySuccess(UploadResult result) {
        Logger.debug("notifySuccess: " + result.getId());
        if (listener == null || cancelled) return;
        listener.onSuccess(result);
    }

    private void notifyError(Exception error) {
        Logger.debug("notifyError: " + error.getMessage());
        if (listener == null || cancelled) return;
        listener.onError(error);
    }


    public interface UploadListener{
        void onProgress(int max, int progress);
        void onError(Exception error);
        void onSuccess(UploadResult result);
    }

    /**
     * Carries the size limit that was exceeded, so listeners can report it.
     */
    public static class SizeLimitException extends Exception {

        private long limit;

        SizeLimitException(String detailMessage, long limit) {
            super(detailMessage);
            this.limit = limit;
        }

        public long limit() {
            return this.limit;
        }

    }
}
