/*
 * Shows the books of one difficulty level in a grid, filled by a LevelBookList, and on first
 * display can lay a guide image over that grid. onCreate reads the difficulty and guide flag that
 * newInstance put in the arguments and builds the model; onViewCreated binds the views, registers
 * on EventBus and wires the adapter to the grid. onStart and setUserVisibleHint start loads, and
 * onQueryFinished passes header data to the host activity through DetailListener and starts the
 * guide. The loading flag is shared among these methods: a failed query sets it, so the next time
 * the page becomes visible the load is retried. EventBus events rebuild the layout on a
 * configuration change, change the filter, or update single books.
 */
package com.alvevel.reading.level;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.cydevex.EnumValue;
import cn.cydevex.data.list.QueryList;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import de.greenrobot.event.EventBus;

import com.alvevel.reading.R;
import com.alvevel.reading.app.home.ui.HomeGuideImageView;
import com.alvevel.reading.book.ui.BookView;
import com.alvevel.reading.level.model.DifficultyInfo;
import com.alvevel.reading.level.model.LevelBookList;
import com.alvevel.reading.product.picturebook.ProductManager;

/**
 * One instance gets query results as the model's data observer and item clicks from the adapter.
 */
public class DifficultyBooksDetailFragment extends Fragment implements QueryList.OnQueryFinishListener, LevelBookAdapter.OnItemClickListener {
    private Unbinder unbinder;
    @BindView(R.id.img_fresh_guide)
    HomeGuideImageView imgFreshGuide;
    @BindView(R.id.qvBooks)
    QueryGridView qvBooks;
    @BindView(R.id.vg_guide_container)
    View vgGuideContainer;

    /**
     * Created in onViewCreated, so onStop and the event handlers that use it expect the view to
     * exist.
     */
    private LevelBookAdapter bookAdapter;
    private LevelBookList bookListModel;
    private DifficultyInfo difficulty;
    /**
     * Rebuilt on CONFIG_CHANGE; the grid's columns, padding and spacing and the guide's position
     * all come from it.
     */
    private BookGridMetrics layoutMetrics;
    /**
     * Set after a failed query; cleared by a successful query or an item click.
     */
    private boolean loading;
    /**
     * Cleared when the guide starts in onQueryFinished and again in onDestroyView.
     */
    private boolean showGuide;

    private DetailListener listener;

    /**
     * The keys here must match the ones onCreate reads; putSerializable means DifficultyInfo has
     * to be Serializable.
     */
    public static Fragment newInstance(DifficultyInfo difficultyInfo, boolean showGuide) {
        Bundle bundle = new Bundle();

        Fragment fragment = new DifficultyBooksDetailFragment();
        bundle.putSerializable("extra_difficulty", difficultyInfo);
        bundle.putBoolean("extra_guide", showGuide);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Values are read from the bundle getArguments() returns. Writing false back into that same bundle
        // means any later read of it no longer shows the guide.
        Bundle args = getArguments();
        if (args != null) {
            difficulty = (DifficultyInfo) getArguments().getSerializable("extra_difficulty");
            showGuide = getArguments().getBoolean("extra_guide");

            // the guide is shown only once
            getArguments().putBoolean("extra_guide", false);
        }

        // With no arguments the difficulty stays null and the model is built with filter type 0.
        int filterType = 0;
        if (difficulty != null) {
            filterType = difficulty.getDifficulty();
        }
        bookListModel = new LevelBookList(filterType);
        // Registering as observer is what makes onQueryFinished run after each query of the model.
        bookListModel.addDataObserver(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_difficulty_book_detail, container, false);
        // The Unbinder is kept so that onDestroyView can null the bound view fields.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registration happens here so that it pairs with the unregister call in onDestroyView.
        EventBus.getDefault().register(this);
        layoutMetrics = new BookGridMetrics(getActivity());

        bookAdapter = new LevelBookAdapter(getActivity(), bookListModel, layoutMetrics, this);
        // The model and adapter are bound to the grid before applyGridLayout sets its columns and
        // padding.
        qvBooks.bind(bookListModel, bookAdapter);
        applyGridLayout();

        if (showGuide) {
            AppComponents.getImageLoader().loadImageResource(R.drawable.home_guide_v2_guide, imgFreshGuide);
            // The image is loaded and placed now, but its container is made visible only in
            // onQueryFinished after the first successful load.
            positionGuide();

            qvBooks.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // keeps the guide aligned with the scrolled grid
                    if (view.getChildCount() > 0) {
                        View top = view.getChildAt(0);
                        // Integer division gives the number of whole rows above the first visible
                        // row, less one. With 3 columns and firstVisibleItem 7, (7 - 3) / 3 = 1
                        // row height; with firstVisibleItem 4 the result is 0.
                        int bookHeight = top.getHeight() * Math.max((firstVisibleItem - layoutMetrics.columnCount) / layoutMetrics.columnCount, 0);
                        // top.getTop() is zero or negative while the first row is partly scrolled
                        // off, so offset grows as the grid scrolls up.
                        int offset = bookHeight - top.getTop();
                        // The container only follows the scroll while imgFreshGuide reports
                        // isPending().
                        if (imgFreshGuide.isPending()) {
                            vgGuideContainer.scrollTo(0, offset);
                        }
                    }
                }
            });
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This throws ClassCastException unless getActivity() returns a BookDifficultyListActivity.
        listener = (BookDifficultyListActivity) getActivity();
    }

    private void applyGridLayout() {
        // qvBooks is null before binding and after unbind, and the CONFIG_CHANGE handler can also
        // call this method.
        if (qvBooks != null) {
            qvBooks.getRefreshableView().setNumColumns(layoutMetrics.columnCount);
            // The left and right padding both come from verticalPadding; the top gets 24dp and the
            // bottom 0.
            qvBooks.getRefreshableView().setPadding(layoutMetrics.verticalPadding, DisplayUtil.dpToPx(24.0F, getActivity()),
                    layoutMetrics.verticalPadding, 0);
            qvBooks.getRefreshableView().setHorizontalSpacing(layoutMetrics.horizontalSpacing);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast needs the host to be a BookDifficultyListActivity. When setFilter returns
        // false, an empty model refreshes from the top and a non-empty one only redraws; a true
        // result does nothing more here.
        if (!bookListModel.setFilter(((BookDifficultyListActivity) getActivity()).getFilterType())) {
            if (bookListModel.getBookCount() == 0) {
                qvBooks.refreshFromTop();
            } else {
                bookAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Nothing runs until the grid, the model and getActivity() are all non-null.
        if (qvBooks != null && bookListModel != null && getActivity() != null) {
            if (isVisibleToUser) {
                reportFilter();
                // A retry happens only after a failed query. An empty model refreshes the grid
                // from the top, otherwise the model refreshes itself.
                if (loading) {
                    if (bookListModel.getBookCount() == 0) {
                        qvBooks.refreshFromTop();
                    } else {
                        bookListModel.refresh();
                    }
                }
            }
        }
    }

    private void reportFilter() {
        // Reports only when a listener is set and this page is the one the user sees.
        if (listener != null && getUserVisibleHint()) {
            // The header values are read from the model's last query.
            listener.onHeaderInfoChanged(bookListModel.getTotalBookCount(), bookListModel.getDifficultyCount(),
                    bookListModel.getPkRoute(), bookListModel.isShowExplain());
        }
    }

    @Override
    public void onQueryFinished(boolean succeed, boolean finished, String errorText) {
        if (succeed) {
            // A successful query reports the header, clears the retry flag and starts the guide,
            // at most once.
            reportFilter();
            loading = false;
            if (showGuide) {
                showGuide = false;
                vgGuideContainer.setVisibility(View.VISIBLE);
                imgFreshGuide.startGuide();
            }

            // Only when the difficulty value is 1 is the model's guide text passed to the host.
            if (difficulty != null
                    && difficulty.getDifficulty() == 1
                    && listener != null) {
                listener.onShowGuide(bookListModel.getGuideText());
            }

        } else {
            // Failure leaves the grid unchanged and arms the retry in setUserVisibleHint.
            loading = true;
        }
    }

    @Override
    public void onItemClicked() {
        // Any item click ends the guide through stopAndConsume, hides its container and cancels a
        // pending retry.
        imgFreshGuide.stopAndConsume();
        vgGuideContainer.setVisibility(View.GONE);
        loading = false;
    }

    private void positionGuide() {
        if (getActivity() == null && vgGuideContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        // The guide's margins come from the metrics. For example, with itemWidth 200 and
        // verticalPadding 30 the left margin is 230, and the top margin is
        // BookView.computeHeight(200) plus 60dp.
        int height = BookView.computeHeight(layoutMetrics.itemWidth);
        int leftOffset = layoutMetrics.verticalPadding + layoutMetrics.itemWidth;
        ((ViewGroup.MarginLayoutParams) imgFreshGuide.getLayoutParams()).topMargin = height + DisplayUtil.dpToPx(60.0F, getActivity());
        ((ViewGroup.MarginLayoutParams) imgFreshGuide.getLayoutParams()).leftMargin = leftOffset;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees the cover bitmaps the adapter holds while the fragment is stopped.
        bookAdapter.clearCoverBitmaps();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
        // The model is released together with the view, but it was built in onCreate and is not
        // rebuilt when a new view is made.
        bookListModel.release();
        // This, together with the false flag written back into the arguments, keeps a recreated
        // view from showing the guide again.
        showGuide = false;
        // This undoes the register(this) call made in onViewCreated.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Every branch except CONFIG_CHANGE needs the model to exist. The filter branch also needs getActivity()
     * to be a BookDifficultyListActivity.
     */
    public void onEventMainThread(EnumValue event) {
        // EventBus calls this method by name on the main thread for each posted EnumValue.
        if (event.getType() == BookDifficultyListActivity.EventType.CONFIG_CHANGE) {
            // Metrics are rebuilt from getActivity() and pushed to the grid, the adapter and the guide
            // position, in that order.
            layoutMetrics = new BookGridMetrics(getActivity());
            applyGridLayout();
            if (bookAdapter != null) {
                bookAdapter.setMetrics(layoutMetrics);
            }
            positionGuide();
        } else if (event.getType() == BookDifficultyListActivity.EventType.BOOK_SELECT_FILTER_CHANGE) {
            bookListModel.setFilter(((BookDifficultyListActivity) getActivity()).getFilterType());
        } else if (event.getType() == ProductManager.ProductEvent.ProductListenFinish) {
            // The payload is cast without a check, so these event types must carry a
            // ProductEventPayload.
            ProductManager.ProductEventPayload payload = (ProductManager.ProductEventPayload) event.getValue();
            // The grid is redrawn only when markRead reports a change for that book id.
            if (bookListModel.markRead(payload.bookId)) {
                bookAdapter.notifyDataSetChanged();
            }
        } else if (event.getType() == ProductManager.ProductEvent.ProductPublishFinish) {
            ProductManager.ProductEventPayload payload = (ProductManager.ProductEventPayload) event.getValue();
            // The grid is redrawn only when publishBook reports a change.
            if (bookListModel.publishBook(payload.bookId)) {
                bookAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * onActivityCreated assigns the BookDifficultyListActivity to this type, so that activity
     * implements it.
     */
    public interface DetailListener {
        void onHeaderInfoChanged(long bookCount, long totalDifficulty, String pkRoute, boolean isShowExplain);
        void onShowGuide(String text);
    }
}
