/*
 * Builds a category page: a two-column grid of cover cards in a scroll view, with a spinner and
 * error text stacked on top. Attaching or showing the page calls load, which waits for a lifecycle
 * owner, then fetches through Repo on the IO dispatcher. On failure it shows the error and clears
 * loaded so a later call retries; on success it calls paintGrid. paintGrid turns Repo's categories
 * and items into one card per category with an item count. Tapping a card hands the name to
 * MainActivity.
 */
package cc.ixveria.wallpaper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import coil.load
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 分类发现：全部分类的封面网格。 */
@SuppressLint("ViewConstructor")
class CategoryPage(ctx: Context) : FrameLayout(ctx) {
    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val gridBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    val loading = ProgressBar(ctx)
    val error = TextView(ctx)
    /**
     * Set before the fetch starts, so a second load call during a fetch returns at once; only a
     * failed fetch sets it back to false.
     */
    internal var loaded = false
    private val vipCats = setOf("动态壁纸", "电脑动态壁纸")

    /**
     * Attaching and onShow both go through load, and the loaded flag turns repeat calls into
     * no-ops.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); load() }
    fun onShow() { load() }

    init {
        setBackgroundColor(Ui.BG)
        val inner = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val head = TextView(ctx).apply {
            text = "分类发现"; textSize = 18f; setTextColor(Ui.TEXT1)
            setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 4))
        }
        inner.addView(head)
        val scroll = ScrollView(ctx).apply { isVerticalScrollBarEnabled = false }
        scroll.addView(body, LayoutParams(-1, -2))
        // A height of 0 with weight 1 lets the scroll view take all the height left below the
        // heading.
        inner.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(inner, LayoutParams(-1, -1))

        body.addView(sectionLabel(ctx, "全部分类", null))
        gridBox.setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12), Ui.dp(ctx, 24))
        body.addView(gridBox, LayoutParams(-1, -2))

        // The overlay (spinner, error text) lies over the list.
        val overlay = FrameLayout(ctx)
        overlay.addView(loading, FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER })
        error.gravity = Gravity.CENTER; error.setTextColor(Ui.TEXT2); error.textSize = 14f
        error.visibility = View.GONE
        overlay.addView(error, FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER })
        // Added after the content, so the overlay draws above it.
        addView(overlay, LayoutParams(-1, -1))
    }

    @SuppressLint("SetTextI18n")
    private fun load() {
        if (loaded) return
        // Not attached to a lifecycle yet: retry shortly
        val owner = ViewTreeLifecycleOwner.get(this) ?: run { postDelayed({ load() }, 200); return }
        loaded = true
        loading.visibility = View.VISIBLE; error.visibility = View.GONE
        Log.d("CategoryPage", "load start")
        // The fetch runs off the main thread, and all view changes switch back to Main. The
        // lifecycleScope ties the job to the owner's lifecycle.
        owner.lifecycleScope.launch(Dispatchers.IO) {
            val err = Repo.fetch()
            Log.d("CategoryPage", "fetch err=${err ?: "null"} items=${Repo.items.size} cats=${Repo.categories.size}")
            withContext(Dispatchers.Main) {
                if (err != null) {
                    loading.visibility = View.GONE; error.visibility = View.VISIBLE
                    // Clearing loaded lets the next attach or onShow fetch again.
                    error.text = "加载失败，切一下标签页重试\n($err)"; loaded = false
                } else { loading.visibility = View.GONE; paintGrid() }
            }
        }
    }

    internal fun paintGrid() {
        val ctx = context
        gridBox.removeAllViews()
        // Each entry pairs a category name with the number of items in it.
        var cats = Repo.categories
            .filter { it != "电脑动态壁纸" }
            .ifEmpty {
                Repo.items.asSequence()
                    .map { it.category }
                    .filter { it.isNotEmpty() && it != "电脑动态壁纸" }
                    .distinct()
                    .toList()
            }
            .map { c -> c to Repo.items.count { it.category == c } }
        Log.d("CategoryPage", "paintGrid cats=${cats.size}")
        // With no categories, the grid stays cleared and no message is shown.
        if (cats.isEmpty()) return
        val gap = Ui.dp(ctx, 8)
        var row: LinearLayout? = null
        for ((i, cat) in cats.withIndex()) {
            // A new row starts at each even index. Five categories give rows [0,1], [2,3], [4],
            // and the lone last cell fills its row because it holds the only weight.
            if (i % 2 == 0) {
                row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
                gridBox.addView(row, margins(LinearLayout.LayoutParams(-1, -2), 0, 0, 0, gap))
            }
            val cell = coverCard(ctx, cat.first, cat.second)
            val lp = LinearLayout.LayoutParams(0, -2, 1f)
            // Only the left cell gets a right margin of gap/2, so with gap = 8dp the two cells are
            // 4dp apart.
            margins(lp, 0, 0, if (i % 2 == 0) gap / 2 else 0, 0)
            // Index 0 is even, so a row always exists before the first cell is added.
            row!!.addView(cell, lp)
        }
    }

    private fun coverCard(ctx: Context, name: String, count: Int): android.view.View {
        val card = FrameLayout(ctx).apply {
            background = Ui.round(Ui.PANEL, 12, ctx)
            clipToOutline = true
        }
        val img = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setColorFilter(0x5E000000) }
        // The cover is the first "image" item in the category, else any of its items. With
        // neither, the ImageView stays empty over the panel background.
        val cover = Repo.items.firstOrNull { it.category == name && it.type == "image" }
            ?: Repo.items.firstOrNull { it.category == name }
        cover?.let { img.load(Repo.thumbUrl(it)) { crossfade(true) } }
        card.addView(img, FrameLayout.LayoutParams(-1, Ui.dp(ctx, 100)))
        if (name in vipCats) {
            val tag = TextView(ctx).apply {
                text = "订阅优先"; textSize = 9f
                setTextColor(Color.rgb(0xff, 0xd2, 0x7a))
                background = Ui.round(0x66000000, 6, ctx)
                setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 2), Ui.dp(ctx, 6), Ui.dp(ctx, 2))
            }
            card.addView(tag, FrameLayout.LayoutParams(-2, -2).apply {
                gravity = Gravity.TOP or Gravity.START; topMargin = Ui.dp(ctx, 8); leftMargin = Ui.dp(ctx, 10)
            })
        }
        val cnt = TextView(ctx).apply {
            // A category with zero items shows no count label.
            text = if (count > 0) "${count}张" else ""; textSize = 10f; setTextColor(Color.rgb(0xff, 0xd2, 0x7a))
        }
        card.addView(cnt, FrameLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.TOP or Gravity.END; topMargin = Ui.dp(ctx, 8); rightMargin = Ui.dp(ctx, 10)
        })
        val title = TextView(ctx).apply {
            text = name; textSize = 13f; setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            maxLines = 1
        }
        card.addView(title, FrameLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.BOTTOM or Gravity.START; leftMargin = Ui.dp(ctx, 10); bottomMargin = Ui.dp(ctx, 8)
        })
        // If the context is not a MainActivity, the click does nothing.
        card.setOnClickListener { (ctx as? MainActivity)?.openCategoryInHome(name) }
        return card
    }

    /**
     * When sub is null, only the bold title line is added.
     */
    private fun sectionLabel(ctx: Context, text: String, sub: String?): android.view.View {
        val wrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 12), Ui.dp(ctx, 16), Ui.dp(ctx, 8))
        }
        wrap.addView(TextView(ctx).apply {
            this.text = text; textSize = 14f; setTextColor(Ui.TEXT1); setTypeface(null, Typeface.BOLD)
        })
        if (sub != null) wrap.addView(TextView(ctx).apply {
            this.text = sub; textSize = 10f; setTextColor(Ui.TEXT3); setPadding(0, Ui.dp(ctx, 2), 0, 0)
        })
        return wrap
    }
}
