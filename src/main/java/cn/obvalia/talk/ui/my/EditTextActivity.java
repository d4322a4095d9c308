/*
 * Base screen for editing a single text field. A subclass sets the protected hint, left-nav and
 * button strings, fills the field in initContent, and receives the typed text in onSubmit when the
 * next button is tapped. initViews reads the view fields, so getViews must have bound them first.
 * It applies the strings, lets the subclass set the content, and then moves the caret to the end.
 */
package cn.obvalia.talk.ui.my;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;

public abstract class EditTextActivity extends BaseActivity implements View.OnClickListener {
    protected EditText inputView;
    protected TextView descView;
    private Button nextButton;

    protected String hint;
    private String desc;
    protected String leftText;
    protected String buttonText;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_text;
    }


    @Override
    protected void getViews() {
        inputView = (EditText) findViewById(R.id.etInput);
        descView = (TextView) findViewById(R.id.tvDesc);
        nextButton = (Button) findViewById(R.id.bnNext);
    }

    @Override
    protected void initViews() {
        mNavBar.setLeftText(leftText);
        inputView.setHint(hint);
        descView.setText(desc);
        nextButton.setText(buttonText);
        initContent();
        // This runs after initContent so the caret lands after any text the subclass inserted;
        // with an empty field the position is 0.
        inputView.setSelection(inputView.getText().length());
    }

    protected abstract void initContent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayUtil.showSoftInput(inputView, this);
    }

    private String getInputText() {
        return inputView.getText().toString();
    }

    @Override
    protected void registerListeners() {
        nextButton.setOnClickListener(this);
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.trackClick(v);
        if (v.getId() == R.id.bnNext) {
            // The raw text goes to the subclass untrimmed, so the subclass decides how to handle
            // whitespace or empty input.
            onSubmit(getInputText());
        }
    }

    protected abstract void onSubmit(String input);
}
