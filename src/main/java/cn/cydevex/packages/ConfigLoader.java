/*
 * Fetches the full package list from a paged QueryList and reports the outcome on the default
 * EventBus. fetch refreshes the source, and each finished query either requests the next page
 * while more remain or posts kFetchConfigsSucc once the last page arrives. Any failed page, or a
 * missing source, posts kFetchConfigsFail instead.
 */
package cn.cydevex.packages;

import android.support.annotation.MainThread;

import cn.cydevex.EnumValue;
import cn.cydevex.data.list.BaseQueryList;
import cn.cydevex.data.list.QueryList;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ConfigLoader implements BaseQueryList.OnQueryFinishedListener{

    @MainThread
    public static ConfigLoader create(QueryList<PackageInfo2> configSource){
        return new ConfigLoader(configSource);
    }

    private ConfigLoader(QueryList<PackageInfo2> configSource){
        this.configSource = configSource;
        // Registering here routes every later refresh or queryMore result into onQueryFinished.
        this.configSource.registerOnQueryFinishedListener(this);

    }
    private QueryList<PackageInfo2> configSource;

    public void fetch() {
        if (this.configSource == null){
            EnumValue ev = new EnumValue(PackageCenter.ConfigEvent.kFetchConfigsFail);
            EventBus.getDefault().post(ev);
            return;
        }
        this.configSource.refresh();

    }

    /**
     * Copies the items loaded so far into a new list, so the caller's copy does not change as the
     * source pages on.
     */
    public List<PackageInfo2> getPackages(){

        List<PackageInfo2> list = new ArrayList<>();
        for(int i = 0; i < configSource.itemCount(); i++){
            list.add(configSource.itemAt(i));
        }
        return list;
    }

    @Override
    public void onQueryFinished(boolean result, boolean cache, String msg) {
        if (result) {
            if (configSource.hasMore()) {
                this.configSource.queryMore();
            } else {
                EnumValue ev = new EnumValue(PackageCenter.ConfigEvent.kFetchConfigsSucc);
                EventBus.getDefault().post(ev);
            }
        } else {
            EnumValue ev = new EnumValue(PackageCenter.ConfigEvent.kFetchConfigsFail);
            EventBus.getDefault().post(ev);
        }
    }
}
