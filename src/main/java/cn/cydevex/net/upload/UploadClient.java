/*
 * Implements the upload service against the app server: a whole file in one multipart request,
 * digest lookups, and block-wise uploads through units. Each method builds a small JSON body with
 * json(), sends it through post or uploadBytes (both put baseUrl in front of the action), turns a
 * failed response into an exception, and reads the result from data.ent through ent(). Units
 * created by this instance are remembered in createdUnits so that uploadBlock can tell a refused
 * block of a resumed unit from a failing block of a fresh one.
 */
package cn.cydevex.net.upload;

import cn.cydevex.d.upload.UploadBlock;
import cn.cydevex.d.upload.UploadResult;
import cn.cydevex.d.upload.UploadService;
import cn.cydevex.d.upload.UploadUnit;
import cn.cydevex.net.NetworkClient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UploadService over the app server at baseUrl. Every answer is the usual envelope; the fields
 * named below are read from data.ent:
 * <pre>
 * /upload/file           multipart: "json" {owner, name}, "file" bytes   -> {id, url}
 * /upload/digest/query   {digest, owner}                                 -> {id, url} (id "" if unknown)
 * /upload/digest/check   {quickdigest}                                   -> {exists}
 * /upload/unit/create    {size}                                          -> {unitid, blocksize}
 * /upload/unit/block     multipart: "json" {unitid, index}, "block" bytes
 * /upload/unit/finish    {unitid, name, owner}                           -> {id, url}
 * </pre>
 * Subclasses may add to each request by overriding post and uploadBytes.
 */
public class UploadClient implements UploadService {
    private final String baseUrl;
    private final NetworkClient client;
    /** Units opened by this client; a refused block of any other unit means a resumed unit expired. */
    private final Set<Long> createdUnits = new HashSet<>();

    public UploadClient(String baseUrl, NetworkClient client) {
        this.baseUrl = baseUrl;
        this.client = client;
    }

    protected NetworkClient.HttpResponse post(String action, JSONObject req) {
        return client.post(baseUrl + action, req);
    }

    protected NetworkClient.HttpResponse uploadBytes(String action, JSONObject meta, String fieldName, byte[] bytes) {
        return client.uploadBytes(baseUrl + action, fieldName, bytes, meta);
    }

    /**
     * Takes alternating keys and values: json("size", 10) gives {"size":10}. A JSONException from
     * put is rethrown unchecked, so callers need no try.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * A response without an ent object gives an empty one, so the opt reads below fall back to 0,
     * "" or false instead of throwing.
     */
    private static JSONObject ent(NetworkClient.HttpResponse response) {
        JSONObject ent = response.data.optJSONObject("ent");
        return null == ent ? new JSONObject() : ent;
    }

    /**
     * readFully throws EOFException when the file ends before length bytes, which reaches the
     * callers as an IOException.
     */
    private static byte[] read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return bytes;
    }

    @Override
    public UploadResult uploadFile(String ownerKey, String filePath) throws UploadException {
        byte[] bytes;
        try {
            RandomAccessFile file = new RandomAccessFile(filePath, "r");
            try {
                // The whole file goes into one byte array and is sent as a single part.
                bytes = read(file, 0, (int) file.length());
            } finally {
                file.close();
            }
        } catch (IOException e) {
            // Local read failures become UploadException; failures reported by the response become
            // ServiceException below.
            throw new UploadException(e.toString());
        }
        NetworkClient.HttpResponse response = uploadBytes("/upload/file",
                json("owner", ownerKey, "name", new File(filePath).getName()), "file", bytes);
        if (!response.success) {
            throw new ServiceException(response.getErrorMsg());
        }
        return UploadResult.fromJson(ent(response));
    }

    @Override
    public UploadUnit createUnit(int fileSize) throws UnitException {
        NetworkClient.HttpResponse response = post("/upload/unit/create", json("size", fileSize));
        if (!response.success) {
            throw new UnitException(response.getErrorMsg(), false);
        }
        JSONObject ent = ent(response);
        // A missing unitid or blocksize reads as 0.
        UploadUnit unit = new UploadUnit(ent.optLong("unitid"), ent.optInt("blocksize"));
        // createdUnits is guarded by its own lock here and in uploadBlock.
        synchronized (createdUnits) {
            createdUnits.add(unit.getId());
        }
        return unit;
    }

    @Override
    public void uploadBlock(UploadUnit unit, UploadBlock block, RandomAccessFile file) {
        byte[] bytes;
        try {
            // The offset is computed in long: block 3 with a block size of 524288 starts at 3 *
            // 524288 = 1572864.
            bytes = read(file, (long) block.getIndex() * unit.getBlockSize(), block.getSize());
        } catch (IOException e) {
            throw new BlockException(e.toString(), false);
        }
        NetworkClient.HttpResponse response = uploadBytes("/upload/unit/block",
                json("unitid", unit.getId(), "index", block.getIndex()), "block", bytes);
        if (response.success) {
            return;
        }
        // refused means the server answered with an error result, as opposed to a failure of the
        // request itself.
        boolean refused = NetworkClient.HttpResponse.ErrorCategory.kErrorCateServerRet == response.errorCategory;
        boolean ownUnit;
        synchronized (createdUnits) {
            ownUnit = createdUnits.contains(unit.getId());
        }
        // A refused block of a unit this client never created, that is a resumed unit, is thrown
        // as a unit failure, since the field comment treats it as expired.
        if (refused && !ownUnit) {
            throw new UnitException(response.getErrorMsg(), true);
        }
        // Otherwise it is a block failure, with the flag true only when the server did not refuse
        // it.
        throw new BlockException(response.getErrorMsg(), !refused);
    }

    @Override
    public UploadResult finishUpload(long unitId, String fileName, String ownerKey) {
        NetworkClient.HttpResponse response = post("/upload/unit/finish",
                json("unitid", unitId, "name", fileName, "owner", ownerKey));
        if (!response.success) {
            throw new ServiceException(response.getErrorMsg());
        }
        return UploadResult.fromJson(ent(response));
    }

    @Override
    public UploadResult queryByDigest(String digest, String ownerKey) throws UnitException {
        // An unknown digest comes back as success with an empty id, not as an error.
        NetworkClient.HttpResponse response = post("/upload/digest/query", json("digest", digest, "owner", ownerKey));
        if (!response.success) {
            throw new ServiceException(response.getErrorMsg());
        }
        return UploadResult.fromJson(ent(response));
    }

    @Override
    public boolean quickDigestExists(String quickDigest) {
        NetworkClient.HttpResponse response = post("/upload/digest/check", json("quickdigest", quickDigest));
        if (!response.success) {
            throw new ServiceException(response.getErrorMsg());
        }
        // A missing exists field reads as false.
        return ent(response).optBoolean("exists");
    }
}
