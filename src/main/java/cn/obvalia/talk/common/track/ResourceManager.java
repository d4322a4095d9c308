/*
 * Downloads the country, bank, location and difficulty files described in OnlineConfig's resource
 * object and tells ResourceListeners when each download task finishes. Each resource entry
 * supplies a url and a value that, with the app directory prefixed and .txt appended, forms the
 * local path; a file already at that path is not fetched again. The constructor registers with
 * OnlineConfig, so each config change calls downloadAll again, and an entry whose path value
 * changes points at a new file and is downloaded anew. Listeners receive only the ResourceType,
 * with no success flag.
 */
package cn.obvalia.talk.common.track;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.ProgressTask;
import cn.obvalia.talk.app.AppComponents;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * 地理信息，国家、银行等资源的下载和管理
 */
public class ResourceManager implements OnlineConfig.ConfigListener {
    /**
     * Called once for each finished download task, carrying the type of that resource.
     */
    public interface ResourceListener {
        void onResourceLoaded(ResourceType resourceType);
    }

    public enum ResourceType {
        kCountry,
        kBank,
        kLocation,
        kDifficulty
    }

    public ResourceManager() {
        // The OnlineConfig from AppComponents must already exist when this object is built.
        AppComponents.getOnlineConfig().addListener(this);
    }

    @Override
    public void onConfigChanged() {
        // OnlineConfig calls this after applying and saving the new config, so the path and url
        // getters below already see the new resource object.
        downloadAll();
    }

    /**
     * 下载所有资源
     */
    public void downloadAll() {
        downloadCountryFile();
        downloadBankFile();
        downloadLocationFile();
        downloadDifficultyFile();
    }

    /**
     * 获取国家文件
     * @return 国家文件列表
     */
    public File getCountryFile() {
        // Returns a File for the expected path even when the download has not finished or has
        // failed; callers need to check exists().
        String file = getCountryPath();
        if (file != null) {
            return new File(file);
        }

        return null;
    }

    /**
     * 获取难度分类信息文件
     * @return 难度分类信息文件
     */
    public File getDifficultyFile() {
        String file = getDifficultyPath();
        if (file != null) {
            return new File(file);
        }
        return null;
    }

    /**
     * 下载国家列表
     */
    private void downloadCountryFile() {
        String file = getCountryPath();
        String url = getCountryUrl();
        // Skipped when the country entry is absent or the file already exists; the file's presence
        // is the only record of an earlier download.
        if (file != null && url != null && !new File(file).exists()) {
            ProgressTask task = new ProgressTask(url, AppComponents.getNetworkClient(), file, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Called without inspecting the task's result, so listeners are told on
                    // failure as well as success.
                    notifyListeners(ResourceType.kCountry);
                }
            });

            task.execute();
        }
    }

    /**
     * 下载银行列表
     */
    private void downloadBankFile() {
        String file = getBankPath();
        String url = getBankUrl();
        if (file != null && url != null && !new File(file).exists()) {
            ProgressTask task = new ProgressTask(url, AppComponents.getNetworkClient(), file, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    notifyListeners(ResourceType.kBank);
                }
            });

            task.execute();
        }
    }

    /**
     * 下载地址列表
     */
    private void downloadLocationFile() {
        String file = getLocationPath();
        String url = getLocationUrl();
        if (file != null && url != null && !new File(file).exists()) {
            ProgressTask task = new ProgressTask(url, AppComponents.getNetworkClient(), file, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    notifyListeners(ResourceType.kLocation);
                }
            });

            task.execute();
        }
    }

    /**
     * 下载难度分类信息
     */
    private void downloadDifficultyFile() {
        String file = getDifficultyPath();
        String url = getDifficultyUrl();
        // Same three checks as the other downloads, written in a different order.
        if (null != url && file != null && !new File(file).exists()) {
            ProgressTask task = new ProgressTask(url, AppComponents.getNetworkClient(),
                    file, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    notifyListeners(ResourceType.kDifficulty);
                }
            });

            task.execute();
        }
    }

    /**
     * 获取国家列表路径
     * @return 国家列表路径
     */
    private String getCountryPath() {
        // The path is the app directory, then a value read from the entry, then .txt: a value v3
        // gives directory + v3.txt. null means the country entry is absent.
        JSONObject resObject = AppComponents.getOnlineConfig().getResourceObject().optJSONObject("country");
        if (resObject == null) {
            return null;
        }
        String name = resObject.optString("");
        if (name == null) {
            return null;
        }

        return AppComponents.getPathManager().getDirectory() + name + ".txt";
    }

    /**
     * 获取国家列表下载路径
     * @return 国家列表下载路径
     */
    private String getCountryUrl() {
        // null only when the country entry itself is absent.
        JSONObject resObject = AppComponents.getOnlineConfig().getResourceObject().optJSONObject("country");
        if (resObject == null) {
            return null;
        }

        return resObject.optString("url");
    }

    /**
     * 获取银行列表路径
     * @return 银行列表路径
     */
    private String getBankPath() {
        // Same derivation as getCountryPath, for the bank entry.
        JSONObject resObject = AppComponents.getOnlineConfig().getResourceObject().optJSONObject("bank");
        if (resObject == null) {
            return null;
        }
        String name = resObject.optString("");
        if (name == null) {
            return null;
        }

        return AppComponents.getPathManager().getDirectory() + name + ".txt";
    }

    /**
     * 获取银行列表下载路径
     * @return 银行列表下载路径
     */
    private String getBankUrl() {
        JSONObject resObject = AppComponents.getOnlineConfig().getResourceObject().optJSONObject("bank");
        if (resObject == null) {
            return null;
        }

        return resObject.optString("url");
    }

    /**
     * 获取地址列表路径
     * @return 地址列表路径
     */
    private String getLocationPath() {
        // Same derivation as getCountryPath, for the location entry.
        JSONObject resObject = AppComponents.getOnlineConfig().getResourceObject().optJSONObject("location");
        if (resObject == null) {
            return null;
        }
        String name = resObject.optString("");
        if (name == null) {
            return null;
        }

        return AppComponents.getPathManager().getDirectory() + name + ".txt";
    }

    /**
     * 获取地址列表下载路径
     * @return 地址列表下载路径
     */
    private String getLocationUrl() {
        JSONObject resObject = AppComponents.getOnlineConfig().getResourceObject().optJSONObject("location");
        if (resObject == null) {
            return null;
        }

        return resObject.optString("url");
    }

    /**
     * 获取难度分类信息路径
     * @return 难度分类信息路径
     */
    private String getDifficultyPath() {
        // Same derivation as getCountryPath, for the difficulty entry.
        JSONObject resObject = AppComponents.getOnlineConfig().getResourceObject().optJSONObject("difficulty");
        if (resObject == null) {
            return null;
        }
        String name = resObject.optString("");
        if (name == null) {
            return null;
        }

        return AppComponents.getPathManager().getDirectory() + name + ".txt";
    }

    /**
     * 获取难度分类信息下载路径
     * @return 难度分类信息下载路径
     */
    private String getDifficultyUrl() {
        JSONObject resObject = AppComponents.getOnlineConfig().getResourceObject().optJSONObject("difficulty");
        if (resObject == null) {
            return null;
        }

        return resObject.optString("url");
    }

    /*
    * 资源变化监听
    * */
    private final HashSet<ResourceListener> callbacks = new HashSet<>();

    public void addListener(ResourceListener listener) {
        callbacks.add(listener);
    }

    private void notifyListeners(ResourceType type) {
        // A copy is iterated so a listener can register others from inside onResourceLoaded.
        List<ResourceListener> callbacks = new ArrayList<>(this.callbacks);
        for (ResourceListener listener : callbacks) {
            listener.onResourceLoaded(type);
        }
    }
}
