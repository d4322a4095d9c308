/*
 * Lists the countries from the app's country manager and returns the code of the tapped one to the
 * caller. Callers open it either through the router path with a request code or directly with
 * launch. A tap puts the code under the "CountryCode" extra, sets RESULT_OK and finishes. The
 * phone-number screens read that extra in onActivityResult for request code 1000. The adapter
 * built in initViews is released in onDestroy.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.notify.CountryInfo;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;

import java.util.ArrayList;

public class CountryActivity extends BaseActivity {
    private ListView listView;

    private ArrayList<CountryInfo> countries;

    private CountryListAdapter adapter;

    public static void openCountryPicker(Activity activity, int requestCode) {
        Params extras = new Params();
        extras.put("request_code", requestCode);
        Router.getInstance().open(activity, "/account/register/phone/countries", extras);
    }

    public static void launch(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CountryActivity.class);

        // A request code of zero or below starts the screen without expecting a result, so no
        // country code comes back to the caller.
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected boolean initData() {
        countries = AppComponents.getCountryManager().getCountries();
        return true;
    }

    @Override
    protected void getViews() {
        listView = (ListView) findViewById(R.id.lvCountry);
    }

    @Override
    protected void initViews() {
        adapter = new CountryListAdapter(this, countries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @AutoClick
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClickTracker.reportItemClick(parent, view, position);

                // Positions at or past the adapter's count are ignored, so only rows backed by a
                // real item return a result.
                if (position < adapter.getCount()) {
                    Intent intent = new Intent();
                    intent.putExtra("CountryCode", ((CountryInfo) adapter.getItem(position)).getCode());
                    CountryActivity.this.setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is only created in initViews, so it can still be null if the activity is
        // destroyed before that ran.
        if (adapter != null) {
            adapter.unregister();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_country;
    }

    @Override
    protected void registerListeners() {
    }
}
