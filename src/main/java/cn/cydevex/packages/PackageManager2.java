/*
 * Does the disk and network work behind package updates and reports its ends through EventBus.
 * redownload deletes the package's leftover zip and unpacked files from the tmp dir, then
 * downloads the zip, unzips it into tmp and moves the unpacked folder into its install dir.
 * ConfigStore records the package only after the move succeeds. Both the failed-download path and
 * the install path end by posting kFinishDownloadTask, which PackageCenter waits for before taking
 * the next package. sync rewrites the stored list to the installed records of the given packages,
 * deletes root entries none of them use, then posts kFinishShrinkTask.
 */
package cn.cydevex.packages;

import android.content.Context;
import android.os.AsyncTask;

import cn.cydevex.EnumValue;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.net.ProgressTask;
import cn.cydevex.util.FileUtils;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageManager2 {

    private Context context;
    private ConfigStore configStore;

    public static PackageManager2 create(ConfigStore store, Context context){
        return new PackageManager2(store, context);
    }

    public PackageManager2(ConfigStore store, Context context){
        this.configStore = store;
        this.context = context;
    }

    public void sync(List<PackageInfo2> packages){
        SyncTask syncTask = new SyncTask(packages);
        syncTask.execute();
    }

    public void redownload(PackageInfo2 info){
        DeleteTask deleteTask = new DeleteTask(info);
        deleteTask.execute();
    }

    private class SyncTask extends AsyncTask<Void, Void, Void>{

        private List<PackageInfo2> list;
        public SyncTask(List<PackageInfo2> list){
            this.list = list;
        }

        @Override
        protected Void doInBackground(Void... params) {
            doSync(list);
            return null;
        }
    }

    private class DeleteTask extends AsyncTask<Void, Void, Void>{

        private PackageInfo2 info;
        public DeleteTask(PackageInfo2 info){
            this.info = info;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String zipPath = PackageCenter.getZipPath(info);
            File zip = new File(zipPath);
            // Files are deleted only when the path resolves strictly inside the tmp dir, so an
            // install dir containing ".." cannot reach other files.
            if (zip.exists() && isWithin(zipPath, PackageCenter.getTmpDirPath())) {
                zip.delete();
            }
            String tmpFile = PackageCenter.getTmpPackagePath(info);
            File file = new File(tmpFile);
            if (file.exists() && isWithin(tmpFile, PackageCenter.getTmpDirPath())) {
                FileUtils.deleteFile(tmpFile);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread after the deletes, so the download never sees
            // the old files.
            download(info);
        }
    }

    private void doSync(List<PackageInfo2> list){
        try {
            // Any downloaded or unpacked files left in tmp are discarded before pruning.
            FileUtils.clearDirectory(PackageCenter.getTmpDir());
            HashMap<String, PackageInfo2> installedDirs = new HashMap<>();
            JSONObject ret = new JSONObject();
            JSONArray packages = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                PackageInfo2 p = list.get(i);
                // the installed version is kept, so a package whose update failed is fetched again
                PackageInfo2 installed = configStore.getPackage(p.getInstallDir());
                if (installed != null) {
                    packages.put(installed.toJson());
                }
                // Holds the listed entry for each install dir, whether or not it is installed;
                // cleanup keeps every dir named here.
                installedDirs.put(p.getInstallDir(), p);
            }
            ret.put(PackageCenter.ITEMS_KEY, packages);

            // ConfigStore saves this and rebuilds its map on its handler thread, so the change may
            // not be visible when postJson returns.
            configStore.postJson(ret);

            cleanup(installedDirs);
        } catch (JSONException e) {

        }finally {
            // Posted even if building the JSON fails, so PackageCenter still hears that sync
            // ended.
            notifyShrinkFinished();
        }
    }

    /**
     * Deletes each top-level entry of the root that is not the config file, not the tmp dir, not a
     * listed install dir and not the parent of one. Example: with "/apps/game" listed, "apps"
     * stays because "/apps/game" starts with "/apps/", while an unlisted "old" is deleted.
     */
    private void cleanup(HashMap<String, PackageInfo2> installDirs) {
        // clean up rest
        // delete rest dirs
        File root = new File(PackageCenter.getRootDir());
        if (!root.exists() || !root.isDirectory()){
            return;
        }
        String[] list = root.list();
        if (list == null){
            return;
        }
        for(String path : list){
             if (path.equals(ConfigStore.CONFIG_FILE))
                     continue;
            if (path.equals(PackageCenter.TMP_DIR))
                continue;
            if (installDirs.containsKey(File.separator + path)) continue;
            boolean parentOfInstall = false;
            for (String dir : installDirs.keySet()) {
                if (dir != null && dir.startsWith(File.separator + path + File.separator)) parentOfInstall = true;
            }
            if (parentOfInstall) continue;
            String filePath = PackageCenter.getRootPath(File.separator + path);
            FileUtils.deleteFile(filePath);
        }
    }

    private void download(PackageInfo2 packageInfo){
        final PackageInfo2 info = packageInfo;
        String path = PackageCenter.getZipPath(info);
        ProgressTask task = new ProgressTask(info.getUrl(), NetworkClient.getInstance(context),
                path, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // On failure no install runs, but the finish event is still posted, so the queue
                // moves on.
                if (task.result.success){
                    DownloadTask downloadTask = new DownloadTask(info);
                    downloadTask.execute();
                }else{
                    notifyDownloadFinished();
                }
            }
        });
        task.execute();
    }

    private class DownloadTask extends AsyncTask<Void, Void, Void>{

        private PackageInfo2 info;

        public DownloadTask(PackageInfo2 info){
            this.info = info;
        }
        @Override
        protected Void doInBackground(Void... params) {
            install(info);
            return null;
        }
    }

    /**
     * Even if unzip or the move fails, the zip is deleted and the finish event posted, and the
     * store is left unchanged.
     */
    private void install(PackageInfo2 info) {
        String zipPath = PackageCenter.getZipPath(info);
        String targetPath = PackageCenter.getTmpDir();
        try {
            // moveToInstallDir looks for the unpacked folder at tmp followed by the install dir's
            // last segment.
            FileUtils.unzip(zipPath, targetPath);
            moveToInstallDir(info);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            File zip = new File(zipPath);
            zip.delete();
            notifyDownloadFinished();
        }
    }

    private void moveToInstallDir(PackageInfo2 info) {
        String ruleDir = PackageCenter.getRootPath(info.getInstallDir());
        String tmp = PackageCenter.getTmpPackagePath(info);
        // Proceeds only if the target is strictly inside the root but not inside tmp, and the
        // source is strictly inside tmp.
        if (!isWithin(ruleDir, PackageCenter.getRootDir())
                || isWithin(ruleDir, PackageCenter.getTmpDirPath())
                || !isWithin(tmp, PackageCenter.getTmpDirPath())) {
            return;
        }
        File ruleDirFile = new File(ruleDir);
        File tmpFile = new File(tmp);
        // The old install is removed first, since renameTo may fail when the target already
        // exists.
        if (ruleDirFile.exists()) {
            FileUtils.deleteFile(ruleDirFile.getAbsolutePath());
        }
        ruleDirFile.getParentFile().mkdirs();
        // Only a successful rename updates the stored record. A failed move leaves the old version
        // recorded, so the next check redownloads the package.
        if (tmpFile.renameTo(ruleDirFile)){
            configStore.postPackage(info);
        }
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. The base itself does not
     * count, because the target must start with the base plus a separator. Example: "/r/tmp/../x"
     * with base "/r/tmp" resolves to "/r/x" and is rejected. An IOException also rejects.
     */
    private static boolean isWithin(String path, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void notifyDownloadFinished(){
        EnumValue ev = new EnumValue(PackageCenter.ConfigEvent.kFinishDownloadTask);
        EventBus.getDefault().post(ev);
    }

    private void notifyShrinkFinished(){
        EnumValue ev = new EnumValue(PackageCenter.ConfigEvent.kFinishShrinkTask);
        EventBus.getDefault().post(ev);
    }
}
