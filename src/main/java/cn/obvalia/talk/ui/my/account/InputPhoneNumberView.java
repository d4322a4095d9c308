/*
 * Compound view with a phone-number field and a tappable country-code label; the code starts as
 * 86. Tapping the label makes the hosting activity open the country picker with request code 1000.
 * That activity must then pass the returned code to setCountryCode, which updates both the stored
 * code and the "+code" label.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

public class InputPhoneNumberView extends FrameLayout implements View.OnClickListener {
    private final EditText phoneEdit;
    private final TextView countryCodeView;

    private String countryCode;

    public InputPhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        countryCode = "86";
        LayoutInflater.from(context).inflate(R.layout.view_input_phone_number, this);
        {
            phoneEdit = (EditText) findViewById(R.id.etPhoneNumber);
            phoneEdit.getPaint().setFakeBoldText(true);
        }
        {
            countryCodeView = (TextView) findViewById(R.id.tvCountryCode);
            countryCodeView.setOnClickListener(this);
            countryCodeView.getPaint().setFakeBoldText(true);
        }
    }

    public String getPhoneNumber() {
        // Surrounding whitespace is removed, so "  123  " becomes "123" before any validation.
        return phoneEdit.getText().toString().trim();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        // Null or empty input leaves both the stored code and the label unchanged.
        if (countryCode != null && !countryCode.isEmpty()) {
            this.countryCode = countryCode;
            countryCodeView.setText("+" + countryCode);
        }
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.trackClick(v);
        // If the view's context is not an activity instance, such as a wrapping context, the tap
        // opens nothing.
        if (getContext() instanceof Activity) {
            CountryActivity.openCountryPicker((Activity)getContext(), 1000);
        }
    }

    public void setHint(String hint) {
        if (hint != null) {
            phoneEdit.setHint(hint);
        }
    }
}
