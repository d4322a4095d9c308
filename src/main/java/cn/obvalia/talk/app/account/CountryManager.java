/*
 * Keeps the list of countries and tells listeners when it changes. The constructor prefers the
 * country file downloaded by the resource manager and falls back to the bundled country.json
 * asset. It then subscribes to the resource manager, so a later country download reloads the file.
 * Each successful parse replaces the whole list in place and then notifies every registered
 * listener.
 */
package cn.obvalia.talk.app.account;

import cn.cydevex.util.file.StreamFiles;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.notify.CountryInfo;
import cn.obvalia.talk.common.track.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryManager implements ResourceManager.ResourceListener {

    public interface CountryListener {
        void onCountriesUpdated();
    }

    private final ArrayList<CountryInfo> countries = new ArrayList<>();
    /**
     * Copy-on-write set: duplicates are ignored, and a listener may add or remove listeners while
     * being notified.
     */
    private final CopyOnWriteArraySet<CountryListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Returns the live list, not a copy; each reload clears and refills it.
     */
    public ArrayList<CountryInfo> getCountries() {
        return countries;
    }

    public CountryManager() {
        // Field initializers have run but no listener can be registered yet, so this first parse
        // notifies no one.
        if (!loadLocalCountries()) {
            JSONArray jsonCountries = StreamFiles.readAsset(TalkApplication.getInstance().getAssets(), "country.json", "UTF-8");
            if (jsonCountries != null) {
                parseCountries(jsonCountries);
            }
        }
        AppComponents.getResourceManager().addListener(this);
    }

    public void addListener(CountryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CountryListener listener) {
        listeners.remove(listener);
    }

    private boolean loadLocalCountries() {
        File file = AppComponents.getResourceManager().getCountryFile();
        if (file == null) {
            return false;
        }

        // An unreadable file is deleted and false is returned. On a reload the previous list is
        // kept, because only a successful parse clears it.
        JSONArray jsonCountries = StreamFiles.readFile(file, "UTF-8");
        if (jsonCountries == null) {
            file.delete();

            return false;
        }

        parseCountries(jsonCountries);
        return true;
    }

    private void parseCountries(JSONArray jsonCountries) {
        countries.clear();
        for (int i = 0; i < jsonCountries.length(); i++) {
            JSONObject jsonCountry = jsonCountries.optJSONObject(i);
            CountryInfo country = new CountryInfo();
            country.parseJson(jsonCountry);
            countries.add(country);
        }

        for (CountryListener listener : listeners) {
            listener.onCountriesUpdated();
        }
    }

    @Override
    public void onResourceLoaded(ResourceManager.ResourceType resourceType) {
        if (resourceType == ResourceManager.ResourceType.kCountry) {
            loadLocalCountries();
        }
    }
}
