package cc.ixveria.wallpaper

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/** 我的收藏：复用首页的网格，直接切到收藏标签（未登录时提示登录）。 */
class FavActivity : AppCompatActivity() {
    internal lateinit var page: HomePage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = HomePage(this)
        Ui.page(this, getString(R.string.fav_tab)).addView(page, LinearLayout.LayoutParams(-1, 0, 1f))
        page.selectFav()
    }
}
