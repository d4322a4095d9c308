/*
 * Shows the products made for one book as a ranked list. Data comes from a ProductListLoader built
 * with type 2 and is drawn by ReadProductRankAdapter with rank tags on and scores off, so the
 * first three rows carry rank images. The book id is stored by newInstance in the arguments and
 * read back in onCreate, which builds the loader and adapter. onCreateView finds the
 * QueryListView, and onActivityCreated adds a footer, binds the list and starts the first load.
 * onLikeEvent updates one loaded item and redraws.
 */
package com.alvevel.reading.book.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class PictureBookRankFragment extends Fragment {
    /**
     * Zero unless onCreate finds it in the arguments.
     */
    private long bookId;
    private ProductListLoader productList;
    private QueryListView listView;
    private ReadProductRankAdapter adapter;
    public static PictureBookRankFragment newInstance(long bookId) {
        PictureBookRankFragment fragment = new PictureBookRankFragment();
        Bundle argument = new Bundle();
        // The key "bookid" must match the one read back in onCreate(Bundle).
        argument.putLong("bookid", bookId);
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If getArguments() returns null, bookId stays 0 and the loader is still built for that id.
        if (getArguments() != null) {
            bookId = getArguments().getLong("bookid");
        }
        productList = new ProductListLoader(2, bookId);
        // showRank is true and showScore is false, so rows 0, 1 and 2 get rank images and no score
        // is shown.
        adapter = new ReadProductRankAdapter(getActivity(), productList, true, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_picture_book_latest_list, container, false);
        listView = (QueryListView) result.findViewById(R.id.id_stickynavlayout_innerscrollview);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView list = (ListView) listView.getRefreshableView();
        // Adds a 50dp blank footer, so the list always ends with that much empty space after its
        // last row.
        list.addFooterView(createFooterView());
        listView.bind(productList, adapter);
        // Pull-from-top refreshing is turned off; the initial load is started by refresh() just
        // after.
        listView.disablePullFromStart();
        productList.refresh();
    }


    /**
     * Stops at the first loaded item whose product id matches event.productId, adds one to its
     * play count and redraws. If no loaded item matches, nothing changes and no redraw happens.
     */
    public void onLikeEvent(ProductManager.ProductEventPayload event) {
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
        View view = new View(getActivity());
        // 50dp in pixels; the footer spans the full list width.
        final int footerHeight = DisplayUtil.dpToPx(50.0F, getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, footerHeight);
        view.setLayoutParams(params);
        return view;
    }
}
