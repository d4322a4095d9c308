/*
 * Screen that shows the finished homework products of one class, with the class id passed in as a
 * long extra. initData reads that id and builds the product cache. initViews binds the cache to
 * the list view through a rank adapter and starts the first load.
 */
package com.alvevel.reading.classroom.ui.homework

import android.app.Activity
import android.content.Intent
import cn.cydevex.route.Router
import cn.cydevex.ui.widget.queryview.QueryListView
import cn.obvalia.talk.ui.base.BaseActivity
import com.alvevel.reading.R
import com.alvevel.reading.book.ui.ReadProductRankAdapter
import com.alvevel.reading.classroom.homework.ClassHomeworkProductCache

class ClassHomeworkProductListActivity : BaseActivity() {

    companion object LAUNCHER {

        private val EXTRA_BUSSID = "bussid"

        fun getExtraKey(): String {
            return EXTRA_BUSSID
        }

        /**
         * Opens by route instead of by intent; a classId of 42 gives the path
         * /im/group/homework/done/42.
         */
        fun openDoneRoute(activity: Activity, classId : Long) {
            Router.getInstance().open(activity, String.format("/im/group/homework/done/%d",classId))
        }

        fun launch(activity: Activity, classId: Long) {
            val intent = Intent(activity, ClassHomeworkProductListActivity::class.java)
            intent.putExtra(getExtraKey(), classId)
            activity.startActivity(intent)
        }
    }

    private lateinit var productCache: ClassHomeworkProductCache

    private lateinit var productListView: QueryListView

    private lateinit var adapter: ReadProductRankAdapter

    private var classId: Long = 0

    override fun initData(): Boolean {
        classId = intent.getLongExtra(LAUNCHER.getExtraKey(), 0)
        // A missing extra reads as 0, so setup reports failure here. productCache is only assigned
        // past this check, and initViews relies on it having passed.
        if (0L == classId)
            return false
        productCache = ClassHomeworkProductCache(classId)
        return true
    }

    override fun getViews() {
        productListView = findViewById<QueryListView>(R.id.qvClassHomeworkProduct)!!
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_class_homework_product_list
    }

    override fun initViews() {
        adapter = ReadProductRankAdapter(this, productCache, false,true)
        productListView.bind(productCache, adapter)
        productListView.refreshFromTop()
    }

    override fun registerListeners() {}
}
