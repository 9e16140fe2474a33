package cc.ixveria.wallpaper

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 隐私政策（which = "privacy"）或用户协议（which = "terms"）的正文。 */
class PolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val terms = intent.getStringExtra("which") == "terms"
        val root = Ui.page(this, getString(if (terms) R.string.policy_terms_title else R.string.policy_privacy_title))
        root.addView(ScrollView(this).apply {
            addView(TextView(context).apply {
                text = getString(if (terms) R.string.policy_terms else R.string.policy_privacy)
                textSize = 13f; setTextColor(Ui.TEXT1); setLineSpacing(0f, 1.4f)
                setPadding(Ui.dp(context, 20), Ui.dp(context, 8), Ui.dp(context, 20), Ui.dp(context, 24))
            })
        }, LinearLayout.LayoutParams(-1, 0, 1f))
    }
}
