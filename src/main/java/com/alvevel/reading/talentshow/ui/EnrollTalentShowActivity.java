/*
 * Lets the user pick one product and enroll it in the show. A TalentShowChoice built for the
 * current account's user id feeds a QueryListView through EnrollProductAdapter, and that same
 * object records the selected row. onDataLoaded shows either the list with the confirm button or
 * the empty message. Confirming asks for confirmation first, then calls TalentShowApi.joinProduct.
 * On success a dialog appears, and its answer is returned to the caller as the need_share extra
 * before the screen finishes.
 */
package com.alvevel.reading.talentshow.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.BaseList;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.dialog.NoTitleAlert;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.talentshow.rank.TalentShowChoice;
import com.alvevel.reading.talentshow.rank.TalentShowApi;

public class EnrollTalentShowActivity extends BaseActivity implements BaseList.OnDataLoadedListener {
    private QueryListView productListView;
    private TextView buttonText;
    private View buttonContainer;
    private TextView emptyText;
    /**
     * Serves as both the list's data source and the selection holder. The adapter and the confirm
     * button both read it.
     */
    private TalentShowChoice productList;
    /**
     * Captured once in initData and used for building the list and for the join request.
     */
    private long userId;

    /**
     * Passes the request code to the router inside the params. openForResult below is the direct
     * Intent path through startActivityForResult.
     */
    public static void open(Activity ctx, int requestCode) {
        Params extra = new Params();
        extra.put("request_code", requestCode);
        Router.getInstance().open(ctx, "/talentshow/enroll", extra);
    }

    public static void openForResult(Activity ctx, int requestCode) {
        Intent intent = new Intent(ctx, EnrollTalentShowActivity.class);
        ctx.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean initData() {
        userId = AppComponents.getAccount().getUserId();
        // initData runs before initViews, which binds this list to the view and starts loading it.
        productList = new TalentShowChoice(5, userId, 1);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Leaving with back also reports RESULT_OK, but without the need_share extra. For request
        // 1401, TalentShowEnrollActivity therefore reloads its rank list after a plain back too.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void getViews() {
        productListView = (QueryListView) findViewById(R.id.lvProduct);
        emptyText = (TextView) findViewById(R.id.tvEmpty);

        buttonText = (TextView) findViewById(R.id.tvButton);
        buttonContainer = findViewById(R.id.vgButton);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_enroll_product;
    }

    @Override
    protected void initViews() {
        EnrollProductAdapter adapter = new EnrollProductAdapter(this, productList);
        // The listener is registered before reset() starts loading, so the first load result
        // reaches onDataLoaded.
        productListView.bind(productList, adapter);
        productList.registerOnDataLoadedListener(this);
        productList.reset();
        buttonText.setText(R.string.talent_show_enroll_confirm);
        buttonText.setGravity(Gravity.CENTER);
        // The confirm button stays hidden until onDataLoaded finds at least one product.
        buttonContainer.setVisibility(View.GONE);
    }

    @Override
    protected void registerListeners() {
        buttonText.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                ProductInfo product = productList.getSelectedProduct();
                // When nothing is selected yet, a hint is shown and no dialog opens.
                if (product == null) {
                    ToastUtil.show(R.string.talent_show_enroll_not_select);
                } else {
                    BookInfo book = product.getBook();
                    // A product without a book puts a single space into the title slot of the
                    // notice.
                    String notify = String.format(getString(R.string
                            .talent_show_enroll_notify), book == null ? " " : book.getTitle());
                    NoTitleAlert.show(
                            EnrollTalentShowActivity.this, notify, new NoTitleAlert.NoTitleAlertListener() {
                                @Override
                                public void onAction(NoTitleAlert.ButtonAction action) {
                                    // Only the confirm action sends the join request. Any other
                                    // action just closes the alert.
                                    if (action == NoTitleAlert.ButtonAction.kConfirm) {
                                        ShareReport.reportEvent(EnrollTalentShowActivity.this, "Spotlight_Palfish", "确定报名点击");
                                        TalentShowApi.joinProduct(userId, product.getProductId(),
                                                new TalentShowApi.JoinCallback() {
                                                    @Override
                                                    public void onJoined() {
                                                        // The success dialog can come back null. Only
                                                        // relabelling its confirm button is guarded, since
                                                        // the listener is already attached by show().
                                                        SDAlertDlg dlg = SDAlertDlg.show(getString(R
                                                                        .string
                                                                        .talent_show_enroll_succ),
                                                                getString(R.string
                                                                        .talent_show_enroll_succ_tip)
                                                                ,
                                                                EnrollTalentShowActivity
                                                                        .this,
                                                                new SDAlertDlg.OnButtonClickListener() {
                                                                    @Override
                                                                    public void onButtonClick(boolean confirm) {
                                                                        // The user's answer travels back as need_share: true
                                                                        // if the relabelled share button was pressed, false
                                                                        // otherwise. TalentShowEnrollActivity reads it to
                                                                        // start sharing after its reload.
                                                                        Intent intent = new Intent();
                                                                        intent.putExtra
                                                                                ("need_share",
                                                                                        confirm);
                                                                        setResult(Activity
                                                                                .RESULT_OK,
                                                                                intent);
                                                                        finish();
                                                                    }
                                                                });
                                                        if (dlg != null) {
                                                            dlg.setConfirmText(getString(R
                                                                    .string
                                                                    .talent_show_enroll_share));
                                                        }

                                                    }

                                                    @Override
                                                    public void onJoinFailed() {
                                                        // A failed join only shows a toast. The screen and
                                                        // the current selection stay as they are, so the
                                                        // user can confirm again.
                                                        ToastUtil.show(R.string.talent_show_enroll_fail);
                                                    }
                                                });

                                    }
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onDataLoaded(boolean succ, boolean isEmptyResult, String strExtra) {
        // The decision uses the item count, not the succ flag. A failed load with no items
        // therefore shows the empty text with the list's message.
        if (productList.itemCount() > 0) {
            emptyText.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.VISIBLE);
            productListView.showContent();
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(productList.getMessage());
            buttonContainer.setVisibility(View.GONE);
            productListView.showEmpty();
        }
    }
}
