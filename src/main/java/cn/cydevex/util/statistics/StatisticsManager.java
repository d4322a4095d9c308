package cn.cydevex.util.statistics;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.util.log.LogManager;

/**
 * Records timing samples of API calls into the network log (type 1), which uploads them with the
 * other network records.
 */
public class StatisticsManager {
    private static final StatisticsManager instance = new StatisticsManager();

    public static StatisticsManager getInstance() {
        return instance;
    }

    /**
     * kind is the record code (1 a completed request, 2 a failed one) and elapsedMillis its
     * duration, added to data as "elapsed", e.g. {"apiname":"/a/b","elapsed":250}.
     */
    public void record(int kind, int elapsedMillis, JSONObject data) throws JSONException {
        data.put("elapsed", elapsedMillis);
        LogManager.getType1Buffer().report(kind, data.toString());
    }
}
