/*
 * Shows the home screen: it loads the wallpaper catalog through Repo once it is attached, then
 * fills a staggered grid and an auto-playing featured banner. Data flows from Repo.items through
 * applyFilter, which combines the category chip, the sub chip, the favorite ids and the debounced
 * search text, and hands the result to WallAdapter. The state curCat and curSub is written by the
 * chip listeners, selectCategory and selectFav, and read by applyFilter and buildSubChips. All
 * coroutines use the view tree's lifecycle scope, so loading and auto-play can only start after
 * attach; detaching cancels auto-play and re-attaching restarts it.
 */
package cc.ixveria.wallpaper

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import coil.load
import coil.size.Size

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 首页：分类筛选 + 瀑布流 */
class HomePage(ctx: Context) : LinearLayout(ctx) {

    private val search: EditText
    private val cats: ChipGroup
    private val subs: ChipGroup
    private val subRow: View
    internal val loading: ProgressBar
    internal val error: TextView
    internal val grid: RecyclerView
    private val adapter: WallAdapter
    /**
     * Holds the pending search filter. Each keystroke cancels it, so only the last edit within 300
     * ms reaches applyFilter.
     */
    private var searchJob: Job? = null

    /**
     * The all_walls and fav_tab labels double as category values, so applyFilter and the chip
     * builders compare them as plain strings against real category names.
     */
    private var curCat = ctx.getString(R.string.all_walls)
    private var curSub = ctx.getString(R.string.all_walls)

    /**
     * Set as soon as a load starts, so a second attach during a fetch does not start another one.
     * It goes back to false only on failure, so the next attach retries.
     */
    internal var loaded = false

    // 首页精选轮播 banner：圆点 + 自动轮播
    internal val featured: FrameLayout
    internal val bannerPager: RecyclerView
    private val bannerDots: LinearLayout
    private val bannerTitle: TextView

    init {
        orientation = VERTICAL
        LayoutInflater.from(ctx).inflate(R.layout.activity_home, this, true)

        search  = findViewById(R.id.search)
        cats    = findViewById(R.id.cats)
        subs    = findViewById(R.id.subs)
        subRow  = findViewById(R.id.sub_row)
        loading = findViewById(R.id.loading)
        error   = findViewById(R.id.error)
        grid    = findViewById(R.id.grid)
        featured         = findViewById(R.id.featured)
        bannerPager   = findViewById(R.id.banner_pager)
        bannerDots       = findViewById(R.id.banner_dots)
        bannerTitle      = findViewById(R.id.featured_title)
        // 轮播卡圆角裁剪
        featured.clipToOutline = true
        // The 14 dp rounded outline is recomputed from the view's current size each time it is
        // queried, so the clipping follows resizes.
        featured.outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(v: android.view.View, o: android.graphics.Outline) {
                o.setRoundRect(0, 0, v.width, v.height, Ui.dp(ctx, 14).toFloat())
            }
        }

        adapter = WallAdapter()
        // The span count is fixed here at construction; WallAdapter reads it back from this layout
        // manager to size its cells.
        grid.layoutManager = StaggeredGridLayoutManager(spanCount(), StaggeredGridLayoutManager.VERTICAL)
        grid.adapter = adapter

        // 顶部 insets：状态栏高度加到根布局的顶部内边距上
        val root = findViewById<android.view.View>(R.id.root)
        // The original top padding is captured once, so repeated insets dispatches add the status
        // bar height to that base instead of stacking on earlier results.
        val baseTop = root.paddingTop
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val b = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, baseTop + b.top, v.paddingRight, v.paddingBottom)
            insets
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchJob?.cancel()
                // Typing "a", "b", "c" 100 ms apart cancels the first two jobs, so applyFilter
                // runs once, 300 ms after "c".
                searchJob = lifecycleScope.launch { delay(300); applyFilter() }
            }
        })
    }

    // A banner already built restarts the auto-play that detaching stopped.
    override fun onAttachedToWindow() { super.onAttachedToWindow(); loadData(); bannerAdapter?.let { startAuto(it.itemCount) } }

    /**
     * The owner is looked up from the view tree on every access. Anything that launches through it
     * (loadData, startAuto, the favorite refreshes) therefore throws until the view is attached
     * under a lifecycle owner.
     */
    internal val lifecycleScope: LifecycleCoroutineScope
        get() = ViewTreeLifecycleOwner.get(this)?.lifecycleScope
            ?: throw IllegalStateException("HomePage 未挂到窗口")

    /**
     * Takes one column per 165 dp of screen width, clamped to 2..4. At 411 dp, 2.49 gives 2; at
     * 720 dp, 4.36 gives 4; at 300 dp, 1 is raised to 2.
     */
    private fun spanCount(): Int {
        val dm = resources.displayMetrics
        val wdp = dm.widthPixels / dm.density
        return (wdp / 165).toInt().coerceIn(2, 4)
    }

    /**
     * Only this method starts the catalog fetch. It shows the spinner and hides the grid, error
     * text and banner until the result arrives.
     */
    private fun loadData() {
        if (loaded) return
        loaded = true
        loading.visibility = View.VISIBLE
        error.visibility = View.GONE
        grid.visibility = View.GONE
        featured.visibility = View.GONE
        lifecycleScope.launch(Dispatchers.IO) {
            // A non-null result from Repo.fetch is treated as a failure and shown in parentheses
            // under the load_fail text; a null result continues to the success branch.
            Repo.fetch()?.let { e -> withContext(Dispatchers.Main) {
                loading.visibility = View.GONE; error.visibility = View.VISIBLE
                error.text = getString(R.string.load_fail) + "\n($e)"; loaded = false
            }; return@launch }
            withContext(Dispatchers.Main) {
                loading.visibility = View.GONE; grid.visibility = View.VISIBLE
                // The chips are built before applyFilter runs, and paintFeatured shows the banner.
                // applyFilter then hides the banner again if the current category is not
                // all_walls.
                buildChips(); paintFeatured()
                // With a session, favorites are refreshed in a second IO job and the filter is
                // reapplied when it finishes. The applyFilter just below runs first with whatever
                // ids FavRepo already holds.
                if (Session.has(context)) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        FavRepo.refresh(context)
                        withContext(Dispatchers.Main) { applyFilter() }
                    }
                }
                applyFilter()
            }
        }
    }

    /**
     * Stays null until paintFeatured finds candidates. applyFilter, onPage and onAttachedToWindow
     * all treat null as no banner.
     */
    private var bannerAdapter: BannerAdapter? = null
    private var autoJob: Job? = null

    /** 精选池：有宽高的静态图 */
    internal fun paintFeatured() {
        // Candidates are items whose type is "image", whose category is not the one excluded
        // throughout this class, and whose width and height are both positive. The size check
        // keeps the ratio below from dividing by zero.
        val pool = Repo.items.filter {
            it.type == "image" && it.category != "电脑动态壁纸" && it.w > 0 && it.h > 0
        }
        if (pool.isEmpty()) return
        // 优先横向大图（宽高比 1.9～3.3），没有则用整个池
        val wide = pool.filter { val r = it.w.toFloat() / it.h; r in 1.9f..3.3f }
        val use = if (wide.isNotEmpty()) wide else pool
        // 每日按日期错开起点
        val day = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date())
        val n = minOf(6, use.size)
        val start = abs((day + "_ixveria").hashCode()) % use.size
        // With 20 candidates, n is 6 and step is 3; a start of 5 picks 5, 8, 11, 14, 17 and 0.
        // Wrapping can repeat an index, which the set drops. The loop still ends because stepping
        // visits size/gcd(step, size) distinct indices, and that is at least n.
        val step = maxOf(1, use.size / n)
        val data = LinkedHashSet<WallItem>().also { set ->
            var i = start
            while (set.size < n) { set.add(use[i % use.size]); i += step }
        }.toList()

        bannerAdapter = BannerAdapter(data)
        bannerPager.layoutManager = LinearLayoutManager(
            context, RecyclerView.HORIZONTAL, false
        )
        // Makes each fling or drag settle on exactly one banner page.
        PagerSnapHelper().attachToRecyclerView(bannerPager)
        bannerPager.adapter = bannerAdapter
        buildDots(data.size)
        onPage(0)
        bannerPager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as? LinearLayoutManager ?: return
                // This returns -1 while two pages are both partly visible. That case is skipped,
                // so the title and dots change only once a page settles.
                val p = lm.findFirstCompletelyVisibleItemPosition()
                if (p >= 0 && p < data.size) onPage(p)
            }
        })
        // Touching pauses auto-play, and releasing restarts it with a 5 s first wait. The listener
        // still forwards the event to the RecyclerView, so manual swiping keeps working.
        bannerPager.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> autoJob?.cancel()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startAuto(data.size, 5000)
            }
            v.onTouchEvent(ev)
        }
        featured.visibility = View.VISIBLE
        startAuto(data.size)
    }

    private fun buildDots(count: Int) {
        // A banner with zero or one page gets no dots.
        bannerDots.removeAllViews(); if (count < 2) return
        for (i in 0 until count) {
            val d = View(context)
            d.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(0x80FFFFFF.toInt())
            }
            val lp = LinearLayout.LayoutParams(Ui.dp(context, 6), Ui.dp(context, 6))
            lp.marginStart = Ui.dp(context, 4); bannerDots.addView(d, lp)
        }
    }

    /**
     * Shows the title of the item at pos and redraws every dot, giving the current one the opaque
     * accent color and the rest translucent white. Positions outside the data are ignored.
     */
    internal fun onPage(pos: Int) {
        val ad = bannerAdapter ?: return
        if (pos !in ad.data.indices) return
        bannerTitle.text = ad.data[pos].title
        for (i in 0 until bannerDots.childCount) {
            val d = bannerDots.getChildAt(i)
            d.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(if (i == pos) 0xFFFFD27A.toInt() else 0x66FFFFFF)
            }
        }
    }

    /**
     * Cancelling first keeps a single loop running. In the loop, a tick is skipped while the
     * banner or window is hidden, but the loop keeps waiting. With 6 pages and page 5 showing, (5
     * + 1) % 6 scrolls back to 0; if no page is fully visible mid-scroll, cur becomes 0 and the
     * banner moves to page 1.
     */
    private fun startAuto(count: Int, delayMs: Long = 4000) {
        autoJob?.cancel()
        if (count < 2) return
        autoJob = lifecycleScope.launch {
            delay(delayMs)
            while (true) {
                if (featured.visibility == View.VISIBLE && windowVisibility == View.VISIBLE) {
                    (bannerPager.layoutManager as? LinearLayoutManager)?.let { lm ->
                        val cur = lm.findFirstCompletelyVisibleItemPosition().coerceAtLeast(0)
                        bannerPager.smoothScrollToPosition((cur + 1) % count)
                    }
                }
                delay(delayMs)
            }
        }
    }

    /**
     * Stops auto-play when the view leaves the window; onAttachedToWindow restarts it if a banner
     * exists.
     */
    override fun onDetachedFromWindow() { autoJob?.cancel(); super.onDetachedFromWindow() }

    /** 外部指定分类。null sub = 全部。 */
    fun selectCategory(cat: String, sub: String? = null) {
        // A null sub means the all_walls label. Both chip rows are rebuilt so their checked state
        // matches, and the grid jumps to the top.
        curCat = cat; curSub = sub ?: getString(R.string.all_walls)
        buildChips(); buildSubChips(); applyFilter(); grid.scrollToPosition(0)
    }

    /** 展示收藏夹（未登录则提示登录）。 */
    fun selectFav() {
        // applyFilter then shows favorites, or the login prompt if there is no session.
        curCat = getString(R.string.fav_tab); curSub = getString(R.string.all_walls)
        buildChips(); buildSubChips(); applyFilter(); grid.scrollToPosition(0)
    }

    internal fun buildChips() {
        // The old listener goes first, so checking the current chip below does not reset curSub.
        cats.setOnCheckedStateChangeListener(null)
        cats.removeAllViews()
        // Chips are ordered as all_walls, the Repo categories (minus the excluded one), then the
        // favorites tab.
        val names = mutableListOf(getString(R.string.all_walls)).apply {
            addAll(Repo.categories.filter { it != "电脑动态壁纸" }); add(getString(R.string.fav_tab))
        }
        names.forEach { name ->
            val chip = Chip(context); chip.text = name; chip.isCheckable = true
            chip.id = View.generateViewId(); cats.addView(chip)
            // Checking happens while no listener is attached, so restoring the selection does not
            // trigger a refilter.
            if (name == curCat) cats.check(chip.id)
        }
        cats.setOnCheckedStateChangeListener { group, ids ->
            ids.firstOrNull()?.let { id ->
                val chip = group.findViewById<Chip>(id)
                // Picking a new category always resets the sub filter to all_walls before the sub
                // row is rebuilt. An event with no checked ids changes nothing.
                curCat = chip.text.toString(); curSub = getString(R.string.all_walls)
                buildSubChips(); applyFilter()
            }
        }
    }

    private fun buildSubChips() {
        // A category with no subMap entry, such as all_walls or the favorites tab, gets an empty
        // list and hides the sub row.
        val si = Repo.subMap[curCat] ?: emptyList()
        if (si.isEmpty()) { subs.removeAllViews(); subRow.visibility = View.GONE; return }
        subs.removeAllViews()
        (listOf(getString(R.string.all_walls)) + si).forEach { name ->
            val chip = Chip(context); chip.text = name; chip.isCheckable = true
            chip.id = View.generateViewId(); subs.addView(chip)
            if (name == curSub) subs.check(chip.id)
        }
        subs.setOnCheckedStateChangeListener { group, ids ->
            ids.firstOrNull()?.let { id ->
                curSub = group.findViewById<Chip>(id).text.toString(); applyFilter()
            }
        }
        subRow.visibility = View.VISIBLE
    }

    internal fun applyFilter() {
        // The banner appears only on the all_walls tab, and only once paintFeatured has built an
        // adapter.
        featured.visibility = if (curCat == getString(R.string.all_walls) && bannerAdapter != null) View.VISIBLE else View.GONE
        val kw = search.text.toString().trim()
        val favIds = FavRepo.ids(context)
        // The filters run in order: drop the excluded category, apply the category or favorites
        // rule, then keep items whose title, sub or category contains the trimmed keyword as a
        // case-sensitive substring. With curCat "X" and curSub "Y", only items in category X with
        // sub Y pass.
        val list = Repo.items.asSequence()
            .filter { it.category != "电脑动态壁纸" }
            .filter {
                when {
                    curCat == getString(R.string.all_walls) -> true
                    curCat == getString(R.string.fav_tab) -> it.id in favIds
                    else -> it.category == curCat && (curSub == getString(R.string.all_walls) || it.sub == curSub)
                }
            }
            .filter { kw.isEmpty() || it.title.contains(kw) || it.sub.contains(kw) || it.category.contains(kw) }
            .toList()
        // The grid is updated even when the list is empty, so old results never stay behind the
        // message.
        adapter.submit(list)
        if (list.isEmpty()) {
            grid.visibility = View.GONE; error.visibility = View.VISIBLE
            // The message is chosen in this order: login needed for favorites without a session,
            // then an empty favorites list, then no search results.
            val needLogin = curCat == getString(R.string.fav_tab) && !Session.has(context)
            error.text = when {
                needLogin -> getString(R.string.need_login)
                curCat == getString(R.string.fav_tab) -> "还没有收藏\n看到喜欢的点右下角心心"
                else -> getString(R.string.empty_search)
            }
            // The listener is replaced on every empty result but acts only in the login case, and
            // only when the context is an AppCompatActivity.
            error.setOnClickListener {
                if (needLogin) (context as? androidx.appcompat.app.AppCompatActivity)?.let { act ->
                    LoginDialog.show(act, {
                        // After a successful login, favorites are fetched off the main thread and
                        // the filter is reapplied so the newly loaded ids show.
                        lifecycleScope.launch(Dispatchers.IO) {
                            FavRepo.refresh(act)
                            withContext(Dispatchers.Main) { applyFilter() }
                        }
                    })
                }
            }
        } else {
            grid.visibility = View.VISIBLE; error.visibility = View.GONE
        }
    }

    /**
     * Shortcut so the filter and chip code can read string resources from the view's context.
     */
    internal fun getString(res: Int): String = context.getString(res)

    // ── Banner 画廊 ──
    inner class BannerAdapter(val data: List<WallItem>) :
        RecyclerView.Adapter<BVH>() {
        // Each banner page is a bare ImageView filling the pager and cropped to fill.
        override fun onCreateViewHolder(p: ViewGroup, vt: Int): BVH {
            val img = ImageView(p.context)
            img.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            )
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            return BVH(img)
        }
        override fun getItemCount() = data.size
        override fun onBindViewHolder(h: BVH, pos: Int) {
            val it = data[pos]
            h.img.load(Repo.previewUrl(it)) { crossfade(true) }
            // A tap records the item in history before opening DetailActivity with the item id as
            // the "id" extra.
            h.itemView.setOnClickListener { _ ->
                HistStore.record(context, it.id)
                context.startActivity(Intent(context, DetailActivity::class.java).putExtra("id", it.id))
            }
        }
    }
    /**
     * Holds the banner ImageView, which is also the item view.
     */
    class BVH(val img: ImageView) : RecyclerView.ViewHolder(img)

    // ── 瀑布流 ──
    inner class WallAdapter : RecyclerView.Adapter<VH>() {
        private val data = ArrayList<WallItem>()
        /**
         * Replaces the whole list and rebinds everything.
         */
        fun submit(list: List<WallItem>) { data.clear(); data += list; notifyDataSetChanged() }
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_wall, parent, false)
            val dm = parent.resources.displayMetrics
            // Cell height is 1.8 × column width, with a minimum of 400 px. At 1080 px wide, 2
            // spans and density 2.75, that is 540 − 33 = 507, so the height is 912 px.
            val span = (grid.layoutManager as StaggeredGridLayoutManager).spanCount
            // Before the grid is laid out its width is 0, so the screen width is used instead.
            val total = if (parent.width > 0) parent.width else dm.widthPixels
            val colW = total / span - (12 * dm.density).toInt()
            val img = v.findViewById<ImageView>(R.id.thumb)
            img.layoutParams.height = (colW * 1.8f).toInt().coerceAtLeast(400)
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            return VH(v)
        }
        override fun onBindViewHolder(h: VH, pos: Int) {
            val it = data[pos]; h.title.text = it.title
            // The video badge shows only for items whose type is "video".
            h.badge.visibility = if (it.type == "video") View.VISIBLE else View.GONE
            val url = Repo.previewUrl(it)
            h.thumb.load(url) {
                crossfade(true)
                size(Size.ORIGINAL)
                // 0.5555556 is 1/1.8, matching the cell's height-to-width factor. The image is
                // loaded at original size and handed to SmartCrop.Crop along with its URL.
                transformations(SmartCrop.Crop(url, 0.5555556f))
            }
            h.itemView.setOnClickListener { _ ->
                HistStore.record(context, it.id)
                context.startActivity(Intent(context, DetailActivity::class.java).putExtra("id", it.id))
            }
        }
        override fun getItemCount() = data.size
    }
    /**
     * Looks up the cell's three views once, so binding does not search the layout again.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val thumb: ImageView = v.findViewById(R.id.thumb)
        val title: TextView = v.findViewById(R.id.title)
        val badge: View = v.findViewById(R.id.badge_video)
    }
}
