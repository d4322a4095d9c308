/*
 * Shows a list of CountryInfo entries, one text label per row, choosing the Chinese or the default
 * country name from the device locale. The constructor registers the adapter with the country
 * manager, and an update from the manager redraws the list. The owner must call unregister when
 * done, or the manager keeps notifying this adapter. Rows reuse inflated views through a holder
 * stored as the view tag.
 */
package cn.obvalia.talk.ui.my.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.account.CountryManager;
import cn.obvalia.talk.notify.CountryInfo;

import com.alvevel.reading.R;

import java.util.ArrayList;

public class CountryListAdapter extends BaseAdapter implements CountryManager.CountryListener {

    private final Context context;
    /**
     * Held by reference, so entries changed by the caller appear once onCountriesUpdated triggers
     * a redraw.
     */
    private final ArrayList<CountryInfo> countries;

    public CountryListAdapter(Context context, ArrayList<CountryInfo> countries) {
        this.context = context;
        this.countries = countries;
        AppComponents.getCountryManager().addListener(this);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows.
        if (countries == null) {
            return 0;
        }
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder viewHolder;

        if (convertView != null) {
            // A recycled row already carries the holder set below, so its TextView is not looked
            // up again.
            viewHolder = (CountryViewHolder) convertView.getTag();
        } else {
            viewHolder = new CountryViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_country, null);
            viewHolder.countryName = (TextView) convertView.findViewById(R.id.tv_country);
            convertView.setTag(viewHolder);
        }

        CountryInfo country = (CountryInfo) this.getItem(position);
        // The locale is checked per row, so rows bound after a locale change use the new language.
        if (DisplayUtil.isChineseLocale()) {
            viewHolder.countryName.setText(country.getCountryCn());
        } else {
            viewHolder.countryName.setText(country.getCountry());
        }

        return convertView;
    }

    public void unregister() {
        AppComponents.getCountryManager().removeListener(this);
    }

    @Override
    public void onCountriesUpdated() {
        notifyDataSetChanged();
    }

    private class CountryViewHolder {
        private TextView countryName;
    }
}
