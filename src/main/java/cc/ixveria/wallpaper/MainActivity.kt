package cc.ixveria.wallpaper

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 主界面：底部三个标签（首页 / 分类 / 我的）。三页常驻，切换只改可见性。 */
class MainActivity : AppCompatActivity() {

    internal lateinit var home: HomePage
    internal lateinit var category: CategoryPage
    internal lateinit var mine: MinePage
    private lateinit var pages: List<View>
    private val tabs = ArrayList<LinearLayout>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        home = HomePage(this); category = CategoryPage(this); mine = MinePage(this)
        pages = listOf(home, category, mine)
        val box = FrameLayout(this)
        pages.forEach { box.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        // 页面区在底栏之上，占满剩余高度
        findViewById<LinearLayout>(R.id.root).addView(box, 0, LinearLayout.LayoutParams(-1, 0, 1f))
        val bar = findViewById<LinearLayout>(R.id.bottom_bar)
        tab(bar, R.drawable.ic_home, "首页")
        tab(bar, R.drawable.ic_grid, "分类")
        tab(bar, R.drawable.ic_person, "我的")
        select(0)
        // 启动时静默检查更新
        Updater.check(this, false)
    }

    private fun tab(bar: LinearLayout, icon: Int, label: String) {
        val i = tabs.size
        val t = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(0, Ui.dp(context, 6), 0, Ui.dp(context, 6))
            addView(ImageView(context).apply { setImageResource(icon) }, LinearLayout.LayoutParams(Ui.dp(context, 22), Ui.dp(context, 22)))
            addView(TextView(context).apply { text = label; textSize = 11f; gravity = Gravity.CENTER })
            setOnClickListener { select(i) }
        }
        tabs += t
        bar.addView(t, LinearLayout.LayoutParams(0, -2, 1f))
    }

    /** 切到第 i 个标签：选中的标签用主色，其余灰色。 */
    fun select(i: Int) {
        pages.forEachIndexed { k, p -> p.visibility = if (k == i) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { k, t ->
            val c = if (k == i) Ui.BRAND else Ui.TEXT3
            (t.getChildAt(0) as ImageView).setColorFilter(c)
            (t.getChildAt(1) as TextView).setTextColor(c)
        }
        when (i) {
            1 -> category.onShow()
            2 -> mine.onShow()
        }
    }

    /** 分类页点封面：回到首页并选中该分类。 */
    fun openCategoryInHome(name: String) {
        select(0)
        home.selectCategory(name)
    }
}
