package com.alvevel.reading.book.ui;

import android.os.Bundle;
import android.support.v4.app.q;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;

import com.alvevel.reading.R;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductListLoader;
import com.alvevel.reading.product.picturebook.ProductManager;

/**
 * Hosts a list of products for one book: no rank tags, no scores, and the list is built with
 * loader kind 3.
 */
public class PictureBookListFragment extends q {
    private long bookId;
    private ProductListLoader productList;
    private QueryListView listView;
    private ReadProductRankAdapter adapter;
    public static PictureBookListFragment newInstance(long bookId) {
        PictureBookListFragment fragment = new PictureBookListFragment();
        Bundle argument = new Bundle();
        // The key "bookid" must match the one read back in a(Bundle).
        argument.putLong("bookid", bookId);
        fragment.g(argument);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // If i() returns null, bookId stays 0 and the loader is still built for that id.
        if (i() != null) {
            bookId = i().getLong("bookid");
        }
        productList = new ProductListLoader(3, bookId);
        adapter = new ReadProductRankAdapter(l(), productList, false, false);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_picture_book_latest_list, container, false);
        listView = (QueryListView) result.findViewById(R.id.id_stickynavlayout_innerscrollview);
        return result;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        ListView list = (ListView) listView.getRefreshableView();
        // The footer goes on before the list is bound. On older platform versions, ListView
        // accepts footers only before an adapter is set.
        list.addFooterView(createFooterView());
        listView.bind(productList, adapter);
        listView.disablePullFromStart();
        // Refresh runs after bind, so the loaded rows reach a list that is already bound.
        productList.refresh();
    }

    public void onLikeEvent(ProductManager.ProductEventPayload event) {
        // Only the first item whose product id matches is updated. With no match, nothing changes
        // and the adapter is not notified.
        for (int i = 0; i < productList.itemCount(); i++) {
            ProductInfo info = (ProductInfo) productList.itemAt(i);
            if (info.getProductId() == event.productId) {
                info.setPlayCount(info.getPlayCount() + 1);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private View createFooterView() {
        View view = new View(l());
        // This is a blank 50dp spacer at the end of the list. At density 2.0 it is 100px.
        final int footerHeight = DisplayUtil.dpToPx(50.0F, l());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, footerHeight);
        view.setLayoutParams(params);
        return view;
    }
}
