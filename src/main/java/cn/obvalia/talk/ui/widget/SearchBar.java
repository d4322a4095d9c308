/*
 * A navigation bar whose content is an editable search field. It inflates its own layout and binds
 * the parent's back button, right area and right label to views in that layout. The field's text,
 * hint, selection, editor actions and watchers are exposed directly. Click listeners are routed to
 * the right-hand icon, and a divider beside the right area is toggled by setSearchMode and
 * setRightText.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtil;

import com.alvevel.reading.R;

public class SearchBar extends NavigationBar {

    private EditText editText;
    private View divider;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates into this view itself. Views are bound before applyAttributes runs, because that
     * method uses divider and rightTextView.
     */
    @Override
    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_search_bar, this);
        getViews();
        if (null != attrs) {
            applyAttributes(context, attrs);
        }
    }

    @Override
    void getViews() {
        contentLayout = findViewById(R.id.vgContent);
        backButton = (ImageView) findViewById(R.id.ivBack);
        rightLayout = findViewById(R.id.vgRight);
        editText = (EditText) findViewById(R.id.etInput);
        divider = findViewById(R.id.dividerExtend);
        rightTextView = (TextView) findViewById(R.id.tvRight);
    }

    @Override
    void applyAttributes(Context context, AttributeSet attrs) {
        divider.setVisibility(GONE);
        rightTextView.getPaint().setFakeBoldText(true);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        editText.setOnEditorActionListener(l);
    }

    public void setHint(String hint) {
        if (TextUtils.isEmpty(hint)) {
            editText.setHint("");
        } else {
            editText.setHint(hint);
        }
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setSelection(int index) {
        editText.setSelection(index);
    }

    public void clearText() {
        editText.setText("");
    }

    public void addTextWatcher(TextWatcher t) {
        if (null != t) {
            editText.addTextChangedListener(t);
        }
    }

    /**
     * Listeners go to the right icon view, not to the bar, so taps elsewhere on the bar do not
     * reach them.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        findViewById(R.id.ivRight).setOnClickListener(l);
    }

    /**
     * Both modes show the divider. Search mode hides the right icon and puts a search icon at the
     * start of the field. The other mode shows the icon and removes the field's drawables.
     */
    public void setSearchMode(boolean search) {
        if (search) {
            findViewById(R.id.ivRight).setVisibility(GONE);
            divider.setVisibility(VISIBLE);
            editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_white
                    , 0, 0, 0);
        } else {
            findViewById(R.id.ivRight).setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);
            editText.setCompoundDrawablesWithIntrinsicBounds(0
                    , 0, 0, 0);
        }
    }

    @Override
    public void setRightImageResource(int imageResId) {
        // A resource id of 0 hides the right icon instead of clearing its image.
        if (imageResId == 0) {
            findViewById(R.id.ivRight).setVisibility(GONE);
        } else {
            ImageView iv = (ImageView) findViewById(R.id.ivRight);
            iv.setImageResource(imageResId);
            findViewById(R.id.ivRight).setVisibility(VISIBLE);
        }
    }

    public void hideKeyboard(Context context) {
        DisplayUtil.hideKeyboard(editText, context);
    }

    @Override
    public void setRightText(String label) {
        // The divider is shown only while there is no right label.
        if (TextUtils.isEmpty(label)) {
            rightTextView.setText("");
            divider.setVisibility(VISIBLE);
        } else {
            rightTextView.setText(label);
            divider.setVisibility(GONE);
        }
    }

    public ImageView getBackButton() {
        return backButton;
    }
}
