package cc.ixveria.wallpaper

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 按 id 列表（最近的在前）展示壁纸网格，点开详情；下载记录与浏览历史共用。 */
abstract class WallListActivity : AppCompatActivity() {
    protected abstract val pageTitle: String
    protected abstract val emptyText: String
    protected abstract fun ids(): List<String>

    private lateinit var grid: RecyclerView
    private lateinit var empty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.page(this, pageTitle)
        grid = RecyclerView(this).apply { layoutManager = GridLayoutManager(context, 3) }
        empty = TextView(this).apply { text = emptyText; textSize = 14f; setTextColor(Ui.TEXT2); visibility = View.GONE }
        root.addView(FrameLayout(this).apply {
            addView(grid, FrameLayout.LayoutParams(-1, -1))
            addView(empty, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        }, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /** 每次回到页面重读列表（在详情里下载后这里跟着变）。 */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            if (Repo.items.isEmpty()) withContext(Dispatchers.IO) { Repo.fetch() }
            val byId = Repo.items.associateBy { it.id }
            val list = ids().mapNotNull { byId[it] }
            empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            grid.adapter = Adapter(list)
        }
    }

    private inner class Adapter(val data: List<WallItem>) : RecyclerView.Adapter<HomePage.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
            HomePage.VH(LayoutInflater.from(parent.context).inflate(R.layout.item_wall, parent, false))
        override fun getItemCount() = data.size
        override fun onBindViewHolder(h: HomePage.VH, pos: Int) {
            val it = data[pos]
            h.title.text = it.title
            h.badge.visibility = if (it.type == "video") View.VISIBLE else View.GONE
            h.thumb.scaleType = ImageView.ScaleType.CENTER_CROP
            h.thumb.load(Repo.thumbUrl(it)) { crossfade(true) }
            h.itemView.setOnClickListener { _ ->
                HistStore.record(this@WallListActivity, it.id)
                startActivity(Intent(this@WallListActivity, DetailActivity::class.java).putExtra("id", it.id))
            }
        }
    }
}

/** 下载记录：HistStore.downloadIds。 */
class DownloadsActivity : WallListActivity() {
    override val pageTitle = "下载记录"
    override val emptyText = "还没有下载记录"
    override fun ids() = HistStore.downloadIds(this)
}

/** 浏览历史：HistStore.ids。 */
class HistoryActivity : WallListActivity() {
    override val pageTitle = "浏览历史"
    override val emptyText = "还没有浏览记录"
    override fun ids() = HistStore.ids(this)
}
