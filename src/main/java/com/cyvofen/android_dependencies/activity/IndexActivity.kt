/*
 * Shows a row of tabs over a ViewPager2 in which each page is a WebViewContainer loading one
 * TabConfig's URL. onCreate reads the tab list from the intent and passes it to submitTabs.
 * submitTabs copies the list into the activity's own list, which the TabLayoutMediator reads to
 * fill each CustomTabView, and then into the adapter's separate list through a DiffUtil pass. Both
 * lists must hold the same configs, because the mediator indexes the activity's list by adapter
 * position. API events go only to the page currently shown, and all pages share one
 * PlatformHandler and one WebViewOption.
 */
package com.cyvofen.android_dependencies.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.cyvofen.android_dependencies.BaseActivity
import com.cyvofen.android_dependencies.webview.WebViewContainer
import com.cyvofen.android_dependencies.webview.types.ApiEvent
import com.cyvofen.android_dependencies.webview.types.AppBarOption
import com.cyvofen.android_dependencies.webview.types.SafeAreaConfig
import com.cyvofen.android_dependencies.webview.types.UIConfig
import com.cyvofen.android_dependencies.webview.types.WebViewOption
import com.cyvofen.android_dependencies.webview.types.models.TabConfig
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayoutMediator

import app.layout.TabPagerBinding
import app.platform.PlatformHandler
import app.serialization.Logger
import api.ApiEventHandler
import unnamed.ColorAlphaHelper

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IndexActivity : BaseActivity(), ApiEventHandler {
    companion object {
        const val EXTRA_TABS = "extra_tabs"

        const val TAG = "Tag_IndexActivity"
    }

    /**
     * Assigned in onCreate. Calling submitTabs or handleEvent before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: TabPagerBinding

    private val webViewOption by lazy {
        // Read the first time onCreateViewHolder runs, then handed to every page's container.
        intent.getSerializableExtra("extra_webview_options") as WebViewOption
    }

    val bridge by lazy {
        // One handler for the whole activity, passed to every page's container.
        PlatformHandler(this)
    }

    /**
     * The activity's copy of the tab list, read by the mediator callback. TabAdapter keeps its own
     * list so its DiffUtil pass can compare old and new.
     */
    private val tabs = ArrayList<TabConfig>()

    val adapter by lazy {
        TabAdapter()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun submitTabs(newConfigs: List<TabConfig>) {
        // Read before either list changes so the selected tab can be restored afterwards.
        val currentItem = binding.viewPager.currentItem
        tabs.clear()
        tabs.addAll(newConfigs)
        // Keeps every tab's page alive offscreen, so switching tabs does not rebind and reload its
        // URL. The pager takes no limit under 1, even with no tabs.
        binding.viewPager.offscreenPageLimit = tabs.size.coerceAtLeast(1)
        adapter.updateTabs(tabs)
        // Restores only a non-zero position that still exists. For example, with item 2 shown and
        // a new list of two tabs, index 2 is out of range and nothing is selected.
        if (currentItem > 0 && currentItem < tabs.size) {
            // Posted so the selection runs after the mediator has rebuilt the tabs for the adapter
            // change.
            binding.viewPager.post {
                binding.tabs.getTabAt(currentItem)?.select()
            }
        }
    }

    override fun handleEvent(event: ApiEvent<Any>) {
        // ViewPager2 holds its pages in an internal RecyclerView at child 0. If no holder exists
        // yet at the current position, the chain yields null and the event is dropped.
        binding.viewPager.currentItem.let { pos ->
            if (pos >= 0 && pos < tabs.size) {
                (binding.viewPager.getChildAt(0) as? RecyclerView)?.findViewHolderForAdapterPosition(pos)
                    ?.let { it as? TabAdapter.TabViewHolder }
                    ?.container
                    ?.handleEvent(event)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.debug("Tag_Application", "onCreate")
        super.onCreate(savedInstanceState)
        binding = TabPagerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        enableEdgeToEdge()

        // Only the bottom system-bar inset becomes padding, so the tab row sits above the
        // navigation bar. The other paddings are kept, and the insets are returned so children
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            insets
        }

        // disable pager touch events
        binding.viewPager.isUserInputEnabled = false
        binding.viewPager.adapter = adapter

        binding.tabs.setSelectedTabIndicator(null)
        // With autoRefresh true, tabs are rebuilt whenever the adapter's data changes. With
        // smoothScroll false, a tab tap jumps straight to its page.
        TabLayoutMediator(
            binding.tabs,
            binding.viewPager,
            true,
            false
        ) { tab, position ->
            val customTabView = (tab.customView as CustomTabView?) ?: run {
                // A tab that already has a custom view keeps it when the mediator rebuilds tabs; a
                // new tab gets a fresh one.
                val view = CustomTabView(this)
                tab.customView = view
                view
            }
            customTabView.setConfig(tabs[position])
        }.attach()

        // Without this extra the activity stays with no tabs and no pages.
        val tabConfigs = intent.getSerializableExtra(EXTRA_TABS) as List<TabConfig>?
            ?: return

        submitTabs(tabConfigs)
    }

    inner class TabAdapter : RecyclerView.Adapter<TabAdapter.TabViewHolder>() {
        init {
            // Ids come from getItemId, so a page keeps its identity across list updates.
            setHasStableIds(true)
        }

        /**
         * Inside the adapter this list shadows the activity's tabs.
         */
        val tabs = ArrayList<TabConfig>()

        inner class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val container: WebViewContainer = itemView as WebViewContainer
        }

        override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
            Logger.debug(TAG, "onBindViewHolder pos: $position")
            // A page is laid out in the safe area only when inSafeArea is true, and false or null
            // both give NONE. Each bind calls loadUrl, so rebinding a page reloads it.
            tabs[position].let { tab ->
                holder.container.updateSafeAreaConfig(
                    if (tab.inSafeArea == true) {
                        // copy() gives each container its own instance rather than the shared
                        // constant.
                        SafeAreaConfig.ALL.copy()
                    } else {
                        SafeAreaConfig.NONE.copy()
                    }
                )
                holder.container.loadUrl(tab.webUrl)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
            val context = parent.context
            // viewType is ignored, and every page is a new container filling the pager. The ALL
            // safe area set here is replaced at bind time.
            val container = WebViewContainer(context)
            container.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            container.setup(
                webViewOptions = webViewOption,
                uiConfig = UIConfig(
                    safeAreaConfig = SafeAreaConfig.ALL.copy(),
                ),
                appBarOption = AppBarOption(),
                platformHandler = bridge
            )
            return TabViewHolder(container)
        }

        fun updateTabs(newConfigs: List<TabConfig>) {
            // A snapshot is needed because the callback reads the old list during calculateDiff,
            // and the field is cleared afterwards.
            val oldList = ArrayList(tabs)
            val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = oldList.size
                override fun getNewListSize() = newConfigs.size

                override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
                    // Elvis binds tighter than ==, so this compares keys: the name, or the webUrl
                    // when the name is null.
                    return oldList[oldPos].name ?: oldList[oldPos].webUrl == (newConfigs[newPos].name ?: newConfigs[newPos].webUrl)
                }

                override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
                    val oldItem = oldList[oldPos]
                    val newItem = newConfigs[newPos]
                    // Only the fields onBindViewHolder uses are compared. A changed title, icon or
                    // color does not rebind or reload the page.
                    return oldItem.webUrl == newItem.webUrl && oldItem.inSafeArea == newItem.inSafeArea
                }
            })

            // The new data must be in place before dispatching, since the dispatched notifications
            // can trigger binds that read tabs.
            tabs.clear()
            tabs.addAll(newConfigs)
            diffResult.dispatchUpdatesTo(this) // 精准推送变更
        }

        override fun getItemCount(): Int = tabs.size

        /**
         * Uses the same key as areItemsTheSame. A tab named "home" gets
         * "home".hashCode().toLong(), whatever its URL.
         */
        override fun getItemId(position: Int): Long = (tabs[position].name ?: tabs[position].webUrl).hashCode().toLong()
    }

    @SuppressLint("ViewConstructor")
    class CustomTabView(context: Context) : LinearLayout(context), CoroutineScope {

        /**
         * Cancelled in onDetachedFromWindow, which stops any icon load still running.
         */
        private val scope = MainScope()
        override val coroutineContext: CoroutineContext get() = scope.coroutineContext


        private val icon = ImageView(context)
        private val title = TextView(context)

        init {
            // with(ColorAlphaHelper) brings the dp extension into scope for the sizes below.
            with(ColorAlphaHelper) {
                setPadding(
                    0,
                    4.dp,
                    0,
                    4.dp
                )
                // Stacks the icon above the title, both centered.
                orientation = VERTICAL
                gravity = Gravity.CENTER

                icon.apply {
                    layoutParams = LayoutParams(
                        30.dp,
                        30.dp
                    ).apply {
                        topMargin = 4.dp
                    }
                }
                addView(icon)

                title.apply {
                    setTextSize(12f)
                    gravity = Gravity.CENTER
                    layoutParams = LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                }
                addView(title)
            }
        }

        /**
         * A ColorStateList takes the first entry that matches. The empty state array matches any
         * state, so it must come last: selected gives activeColor, otherwise color.
         * Color.parseColor throws IllegalArgumentException on a string it cannot parse.
         */
        fun setConfig(tabConfig: TabConfig) {
            // text color
            val colorStateList = ColorStateList(
                /* states = */ arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf()
                ),
                /* colors = */ intArrayOf(
                    Color.parseColor(tabConfig.activeColor),
                    Color.parseColor(tabConfig.color)
                )
            )
            title.setTextColor(colorStateList)
            title.text = tabConfig.title

            // The Glide get() calls block, so they run on Dispatchers.IO. The drawable is
            // assembled and set on the main thread of MainScope. An icon that fails to load leaves
            // the tab without one.
            launch(CoroutineExceptionHandler { _, e -> Logger.warn(TAG, "tab icon error: $e") }) {
                val stateDrawable = StateListDrawable()
                // icons are loaded off the main thread
                val activeDrawable = withContext(Dispatchers.IO) {
                    Glide.with(context)
                        .asDrawable()
                        .load(tabConfig.activeImage)
                        .submit()
                        .get()
                }
                // 选中状态
                stateDrawable.addState(
                    intArrayOf(android.R.attr.state_selected),
                    activeDrawable
                )
                // Starts only after the active icon has finished, so the two loads run one after
                // the other.
                val drawable = withContext(Dispatchers.IO) {
                    Glide.with(context)
                        .asDrawable()
                        .load(tabConfig.image)
                        .submit()
                        .get()
                }
                // Added after the selected state because StateListDrawable also takes the first
                // match, and this empty array would otherwise match every state.
                stateDrawable.addState(
                    intArrayOf(/* Base State 未选中状态 */),
                    drawable
                )
                // Reached only when both loads succeed.
                icon.setImageDrawable(stateDrawable)
            }
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // Cancels the scope's job and every coroutine launched in it.
            cancel()
        }
    }
}
