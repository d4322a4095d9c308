/*
 * Lists the topics of one homework as book rows, each with a cover, a title, an "n/total finished"
 * line and a state button. setData copies the topic list, adopts the given book map (keeping the
 * previous one when null), stores the class head count and refreshes. getView finds each topic's
 * book by its business id and picks one of three button states: expired, finished (status 1) or
 * open to read. Because rows are recycled, each state branch sets the button's text, color,
 * enabled flag and click listener again, so nothing carries over from a row's earlier use.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.classroom.homework.HomeworkTopic;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeworkBookAdapter extends BaseAdapter {

    /**
     * Fixed at construction; when true, every row shows the expired state and its state button
     * opens nothing, though the cover and the row itself stay tappable.
     */
    private boolean expired;
    private Context context;
    /**
     * Denominator of each row's progress text; it comes from setData unchecked, so a value of 0
     * shows as "n/0".
     */
    private int headCount;
    private List<HomeworkTopic> topics = new ArrayList<>();
    /**
     * Books keyed by a topic's business id. setData stores the caller's map itself rather than a
     * copy, so later changes to that map show up on the next getView.
     */
    private android.support.v4.util.LongSparseArray<BookInfo> books = new android.support.v4.util.LongSparseArray<>();

    public HomeworkBookAdapter(Context context, boolean expired) {
        this.context = context;
        this.expired = expired;
    }

    /**
     * A null books argument keeps the map from the previous call, while the topic list and head
     * count are replaced and the view refreshed in either case.
     */
    public void setData(List<HomeworkTopic> list, android.support.v4.util.LongSparseArray<BookInfo> books, int headCount) {
        topics.clear();
        topics.addAll(list);
        if (null != books) {
            this.books = books;
        }
        this.headCount = headCount;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not stay with a topic across setData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // A recycled view already carries the BookItemHolder set as its tag in the inflate branch,
        // so the tag lookup below works on both paths.
        if (null != convertView) {
            v = convertView;
        }
        else {
            v = LayoutInflater.from(context).inflate(R.layout.homework_book_item, parent, false);
            BookItemHolder holder = new BookItemHolder();
            holder.cover = (ImageView)v.findViewById(R.id.imvCover);
            holder.finishDesc = (TextView)v.findViewById(R.id.tvFinishDesc);
            holder.name = (TextView)v.findViewById(R.id.tvName);
            holder.finishState = (TextView)v.findViewById(R.id.tvFinishState);
            holder.finishStateLayout = v.findViewById(R.id.vgFinishState);
            v.setTag(holder);
        }
        BookItemHolder holder = (BookItemHolder) v.getTag();

        final HomeworkTopic topic = (HomeworkTopic)getItem(position);
        // bookInfo may be null. In that case the cover and title are cleared, and the cover
        // and read taps do nothing.
        final BookInfo bookInfo = books.get(topic.getTopicBussId());

        // Covers are drawn with 4dp rounded corners, converted to pixels for this context.
        int dp4 = DisplayUtil.dp(4, context);
        if (bookInfo != null) {
            AppComponents.getImageLoader().displayRounded(bookInfo.getOriginCoverUrl(), holder.cover, dp4);
            holder.name.setText(bookInfo.getTitle());
        } else {
            holder.cover.setImageDrawable(null);
            holder.name.setText("");
        }

        // The cover listener is replaced on every bind, so a recycled view opens the book of its
        // current topic and not an earlier one.
        holder.cover.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (bookInfo != null) {
                    PictureBookDetailActivity.startDetailFromContext(context,
                            bookInfo.getBookId());
                }
            }
        });

        // Progress reads as finished count over head count plus the localized suffix; 3 done in a
        // class of 20 gives "3/20" followed by the class_finished text, and the same text is built
        // in all three branches.
        if (expired) {
            String finish = topic.getFinishCount() + "/" + headCount +
                    context.getString(R.string.class_finished);
            holder.finishDesc.setText(finish);
            holder.finishState.setEnabled(false);
            holder.finishState.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.text_gray));
            holder.finishState.setText(context.getString(R.string.buy_course_expired));
            // Clearing the listener and disabling the layout matter for recycled views that last
            // showed a readable topic.
            holder.finishStateLayout.setOnClickListener(null);
            holder.finishStateLayout.setEnabled(false);
            holder.finishStateLayout.setClickable(false);
        }else {
            holder.finishState.setEnabled(true);
            // Status 1 marks the topic as finished; any other status value falls through to the
            // readable state.
            if (topic.getStatus() == 1) {
                String finish = topic.getFinishCount() + "/" + headCount +
                        context.getString(R.string.class_finished);
                holder.finishDesc.setText(finish);
                // Selected is false here and true in the readable branch, so the flag flips when a
                // view moves between those two states.
                holder.finishState.setSelected(false);
                holder.finishState.setText(context.getString(R.string.homework_book_finish));
                holder.finishState.setTextColor(context.getResources().getColor(R.color.main_blue));
                holder.finishStateLayout.setOnClickListener(null);
                holder.finishStateLayout.setEnabled(false);
                holder.finishStateLayout.setClickable(false);
            }
            else {
                String finish = topic.getFinishCount() + "/" + headCount +
                        context.getString(R.string.class_finished);
                holder.finishDesc.setText(finish);
                holder.finishState.setSelected(true);
                holder.finishState.setText(context.getString(R.string.read_product_header_read));
                holder.finishState.setTextColor(
                        context.getResources().getColor(R.color.white));
                holder.finishStateLayout.setEnabled(true);
                holder.finishStateLayout.setClickable(true);
                holder.finishStateLayout.setOnClickListener(new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View v) {
                        ClickTracker.reportClick(v);
                        // The reading tap is tracked before the book check, so it is reported even
                        // when the book is missing and nothing opens.
                        ShareReport.reportEvent(context, "Class_Event", "TAB作业-02点击录绘本");
                        if (bookInfo != null) {
                            ReadingPagesBaseActivity.openVerticalReading(context, bookInfo.getBookId(),
                                    bookInfo.getScreen());
                        }
                    }
                });
            }
        }
        // Tapping anywhere else on the row opens the completeness page for the topic id, whether
        // or not its book was found and even when the homework has expired.
        v.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                HomeworkCompletenessActivity.openCompleteness(context, topic.getTopicId());
            }
        });
        return v;
    }

    /**
     * Keeps a row's child views so recycled rows skip the findViewById lookups.
     */
    class BookItemHolder {
        ImageView cover;
        TextView finishDesc;
        TextView name;
        TextView finishState;
        View finishStateLayout;
    }
}
