/*
 * Stand-in for the app's backend (stubs/server): configuration, profile, uploads, push binding,
 * reports and the deposit-order check, answered in the shape their callers in the app read
 * (OnlineConfig, VersionChecker, HostSwitcher, ProfileApi, the ImageUploader and AudioUploader
 * classes, PushBinder, DeviceInfo, LogReporter, PayFlow).
 */
package stubserver;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.Group;
import stubserver.Store.User;

final class AppPaths {
    private AppPaths() {
    }

    static void register(Map<String, Server.Handler> routes, Server server) {
        // ApiHelper.fetchDomain reads the domain from an object under a key the first commit
        // left blank, so it is answered under that key
        routes.put("/appconfig/domain/get", r ->
                Request.obj("", Request.obj("domain", r.store.seed.optString("domain"))));
        routes.put("/appconfig/picturebook/get", r -> r.store.seed.getJSONObject("config"));
        routes.put("/appconfig/version_check", r -> {
            JSONObject release = r.store.seed.getJSONObject("releases")
                    .optJSONObject(r.body.optString("product"));
            if (release == null) {
                return Request.obj("update", false);
            }
            return Request.obj("update", true, "detail", release.optString("detail"),
                    "link", StartPaths.res(r, release.optString("link")), "action", release.optString("action"));
        });
        // PackageCenter's offline packages (ConfigPackageRequest, PackageInfo2): each folder under
        // data/web is one, installed under "/" + its name; its zip, made when first listed, is
        // served under /res/web/
        routes.put("/base/configuration/install/package/config/list", r -> {
            File[] dirs = new File(r.store.resDir.getParentFile(), "web").listFiles(File::isDirectory);
            JSONArray items = new JSONArray();
            for (File dir : dirs == null ? new File[0] : dirs) {
                String key = "web/" + dir.getName() + ".zip";
                if (!r.store.uploads.containsKey(key)) {
                    r.store.uploads.put(key, new Request.Part(key, "application/zip", zip(dir)));
                }
                items.put(Request.obj("url", r.base + "/res/" + key, "installdir", "/" + dir.getName(),
                        "version", 1));
            }
            return Request.obj("ent", StartPaths.page(r, items));
        });
        routes.put("/appconfig/resource/reserve/domain/list", r -> {
            JSONArray groups = r.store.seed.getJSONArray("reserve_domains");
            JSONArray items = new JSONArray();
            for (int i = 0; i < groups.length(); i++) {
                items.put(Request.obj("domainlist", groups.getJSONArray(i)));
            }
            return Request.obj("ent", Request.obj("items", items));
        });
        // UserProfileDetail; ext.groups: the classes the user created, the first shown on their page
        routes.put("/profile/picturebook/get", r -> {
            User user = r.store.user(r.body.optLong("userid"));
            User viewer = r.store.byToken(r.body.optString("token"));
            JSONArray groups = new JSONArray();
            for (Group group : StartPaths.classes(r)) {
                if (group.owner == user.uid) {
                    groups.put(StartPaths.classDetail(group, viewer != null ? viewer : user));
                }
            }
            int works = 0;
            for (ReadingPaths.Product work : r.store.reading.published(r)) {
                works += work.uid == user.uid ? 1 : 0;
            }
            int flowers = 0;
            int todayFlowers = 0;
            for (GrowthPaths.Flower flower : r.store.growth.flowers) {
                flowers += flower.uid == user.uid ? flower.count : 0;
                todayFlowers += flower.uid == user.uid && flower.day == StartPaths.today() ? flower.count : 0;
            }
            JSONObject userInfo = AccountPaths.userInfo(user)
                    .put("rmk", viewer == null ? "" : viewer.remarks.getOrDefault(user.uid, ""));
            JSONObject profile = Request.obj("userinfo", userInfo, "vipinfo", vipInfo(user),
                    "expinfo", Request.obj("total", user.expTotal, "remain", user.expRemain),
                    "levelinfo", StartPaths.level(r, user.expTotal),
                    "flowerinfo", Request.obj("total", flowers, "today", todayFlowers),
                    "signstaticinfo", Request.obj("uid", user.uid, "totalsigncount", user.signTotal,
                            "continuoussigncount", user.lastSignDay >= StartPaths.today() - 1 ? user.signStreak : 0),
                    "productcount", works, "colleccount", r.store.reading.collected(user.uid),
                    "sellcn", user.commodities.size(), "photocount", user.photos.size(),
                    "classcount", groups.length(), "isblack", viewer != null && viewer.blocked.contains(user.uid),
                    "livecn", r.store.talk.momentCount(user.uid), "selflivecn", r.store.talk.momentCount(user.uid));
            return Request.obj("ent", ReadingPaths.follows(r, user, profile), "ext", Request.obj("groups", groups));
        });
        routes.put("/upload/photo", r -> image(r));
        routes.put("/upload/oncepic", r -> image(r));
        routes.put("/upload/avatar", r -> image(r));
        // UploadClient (the video of a moment): a file the server has (by its digests) is not sent again
        routes.put("/upload/digest/check", r -> {
            r.user();
            boolean exists = false;
            for (Request.Part part : r.store.uploads.values()) {
                exists |= quickDigest(part.bytes).equals(r.body.optString("quickdigest"));
            }
            return Request.obj("ent", Request.obj("exists", exists));
        });
        routes.put("/upload/digest/query", r -> {
            r.user();
            for (Map.Entry<String, Request.Part> upload : r.store.uploads.entrySet()) {
                if (md5(upload.getValue().bytes).equals(r.body.optString("digest"))) {
                    return Request.obj("ent", Request.obj("id", upload.getKey(), "url", r.base + "/res/" + upload.getKey()));
                }
            }
            return Request.obj("ent", Request.obj("id", "", "url", ""));
        });
        routes.put("/upload/file", r -> {
            r.user();
            Request.Part file = r.file("file");
            String url = save(r, new Request.Part(r.body.optString("name"), file.contentType, file.bytes), "bin");
            return Request.obj("ent", Request.obj("id", uri(r, url), "url", url));
        });
        routes.put("/upload/onceaudio", r -> {
            r.user();
            String url = save(r, r.file("data"), "amr");
            return Request.obj("url", url, "uri", uri(r, url));
        });
        // AudioUploader.uploadLiveAudio: a voice comment, its duration in whole seconds
        routes.put("/upload/liveaudio", r -> {
            r.user();
            Request.Part part = r.file("data");
            long millis = AudioLength.millis(part.bytes);
            if (millis < 0) {
                throw new Request.ApiError(-1, "不是音频");
            }
            String url = save(r, part, "amr");
            return Request.obj("url", url, "uri", uri(r, url), "duration", (millis + 999) / 1000);
        });
        routes.put("/push/bind", r -> {
            server.push.bind(r.need("clientid"), r.user().uid);
            return new JSONObject();
        });
        routes.put("/push/unbind", r -> {
            r.user();
            server.push.unbind(r.need("clientid"));
            return new JSONObject();
        });
        routes.put("/stat/report_device_info", r -> {
            r.store.devices.put(r.body.optString("h_did"), r.body);
            return new JSONObject();
        });
        routes.put("/report/log/config", AppPaths::logConfig);
        routes.put("/report/log/data", r -> {
            int type = r.body.optInt("logtype");
            JSONArray data = r.body.optJSONArray("data");
            int count = data == null ? 0 : data.length();
            Integer before = r.store.loggedItems.get(type);
            r.store.loggedItems.put(type, (before == null ? 0 : before) + count);
            Server.LOG.fine("log report type " + type + ": " + count + " items");
            return logConfig(r);
        });
        // PayFlow.checkDepositOrder: s_code 1 is paid, -1 not yet
        routes.put("/order/checkdepositorder", r -> {
            r.user();
            boolean paid = r.store.paidOrders.contains(r.body.optLong("order_id"));
            return Request.obj("s_code", paid ? 1 : -1, "message", paid ? "支付成功" : "订单未支付");
        });
    }

    /** Every user is answered as not VIP (VipStatus: cate 0, no expiry). */
    static JSONObject vipInfo(User user) {
        return Request.obj("uid", user.uid, "cate", 0, "expiry", 0, "deadline", 0);
    }

    /** LogReporter.handleResponse needs ent; ent.items are LogConfig entries from the seed. */
    private static JSONObject logConfig(Request r) throws Exception {
        return Request.obj("ent", Request.obj("items", r.store.seed.getJSONArray("log_config"),
                "clientip", r.remote));
    }

    /** Keeps an uploaded file in memory, served at the returned URL. */
    static String save(Request r, Request.Part part, String defaultExtension) {
        String name = part.fileName == null ? "" : part.fileName;
        int dot = name.lastIndexOf('.');
        String extension = dot > 0 ? name.substring(dot + 1) : defaultExtension;
        String key = "up/" + r.store.randomHex(8) + "." + extension;
        r.store.uploads.put(key, part);
        return r.base + "/res/" + key;
    }

    private static String uri(Request r, String url) {
        return url.substring((r.base + "/res/").length());
    }

    /** ImageMessage and ImageUploader read origin and tiny, each with url, uri, md5, w and h. */
    private static JSONObject image(Request r) throws Exception {
        r.user();
        Request.Part part = r.file("data");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(part.bytes));
        if (image == null) {
            throw new Request.ApiError(-1, "不是图片");
        }
        String originUrl = save(r, part, "jpg");
        double scale = Math.min(1.0, 200.0 / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage tiny = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        tiny.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(tiny, "jpg", out);
        Request.Part tinyPart = new Request.Part("tiny.jpg", "image/jpeg", out.toByteArray());
        String tinyUrl = save(r, tinyPart, "jpg");
        return Request.obj(
                "origin", Request.obj("url", originUrl, "uri", uri(r, originUrl),
                        "md5", md5(part.bytes), "w", image.getWidth(), "h", image.getHeight()),
                "tiny", Request.obj("url", tinyUrl, "uri", uri(r, tinyUrl),
                        "md5", md5(tinyPart.bytes), "w", w, "h", h));
    }

    /** A folder's files in a zip, under the folder's name. */
    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (File file : dir.listFiles(File::isFile)) {
                zip.putNextEntry(new ZipEntry(dir.getName() + "/" + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static String md5(byte[] bytes) throws NoSuchAlgorithmException {
        return hex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    /** StreamFiles.quickDigest: MD5 of the length in decimal, then up to 4096 bytes from the start, middle and end. */
    private static String quickDigest(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(String.valueOf(bytes.length).getBytes(StandardCharsets.UTF_8));
        for (int offset : new int[] {0, bytes.length / 2, Math.max(0, bytes.length - 4096)}) {
            md.update(bytes, offset, Math.min(4096, bytes.length - offset));
        }
        return hex(md.digest());
    }

    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
