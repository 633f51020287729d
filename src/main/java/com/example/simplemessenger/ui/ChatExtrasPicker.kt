/*
 * Shows a bottom-sheet picker with three tabbed pages (emoji, text stickers and Tenor GIFs) and
 * hands the user's choice back to ChatActivity. The sheet is inflated once and its three page
 * views are switched by visibility through showPage, driven by the TabLayout listener. Emoji and
 * sticker pages use a fixed-list TextCellAdapter, while the GIF page fills a GifThumbAdapter from
 * TenorGifSearch.search results. A picked GIF is downloaded into the cache directory and then
 * passed to uploadGifFromPicker. Network work runs on Dispatchers.IO in the activity's
 * lifecycleScope, and views are touched only after switching back to Main.
 */
package com.example.simplemessenger.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.simplemessenger.BuildConfig
import com.example.simplemessenger.R
import com.example.simplemessenger.media.TenorGifSearch
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ChatExtrasPicker {

    /**
     * Builds and shows a new dialog on every call; no state is kept between calls, so each opening
     * starts with an empty GIF grid.
     */
    fun show(activity: ChatActivity) {
        val dialog = BottomSheetDialog(activity)
        val sheet = LayoutInflater.from(activity).inflate(
            R.layout.bottom_sheet_chat_extras,
            activity.findViewById<ViewGroup>(android.R.id.content),
            false,
        )
        dialog.setContentView(sheet)

        val tabs = sheet.findViewById<TabLayout>(R.id.tabChatExtras)
        val rvEmoji = sheet.findViewById<RecyclerView>(R.id.rvEmoji)
        val rvSticker = sheet.findViewById<RecyclerView>(R.id.rvStickers)
        val gifPage = sheet.findViewById<View>(R.id.gifPage)
        val etGifSearch = sheet.findViewById<TextInputEditText>(R.id.etGifSearch)
        val btnGifSearch = sheet.findViewById<MaterialButton>(R.id.btnGifSearch)
        val rvGif = sheet.findViewById<RecyclerView>(R.id.rvGif)
        val tvTenorHint = sheet.findViewById<TextView>(R.id.tvTenorHint)

        tabs.addTab(tabs.newTab().setText(activity.getString(R.string.chat_extras_tab_emoji)))
        tabs.addTab(tabs.newTab().setText(activity.getString(R.string.chat_extras_tab_stickers)))
        tabs.addTab(tabs.newTab().setText(activity.getString(R.string.chat_extras_tab_gif)))

        // When the key is blank, the hint stays visible and every GIF search is refused in
        // runGifSearch instead of reaching the network.
        val tenorKey = BuildConfig.TENOR_API_KEY
        if (tenorKey.isBlank()) {
            tvTenorHint.visibility = View.VISIBLE
        } else {
            tvTenorHint.visibility = View.GONE
        }

        rvEmoji.layoutManager = GridLayoutManager(activity, 8)
        // An emoji tap leaves the sheet open, unlike sticker and GIF picks, which dismiss it
        // first.
        rvEmoji.adapter = TextCellAdapter(EMOJI_GRID, 22f) { picked ->
            activity.sendStickerOrEmojiFromPicker(picked)
        }

        rvSticker.layoutManager = GridLayoutManager(activity, 2)
        rvSticker.adapter = TextCellAdapter(STICKER_KAOMOJI, 13f) { picked ->
            dialog.dismiss()
            activity.sendStickerFromPicker(picked)
        }

        rvGif.layoutManager = GridLayoutManager(activity, 3)
        val gifAdapter = GifThumbAdapter(emptyList()) { gifUrl ->
            dialog.dismiss()
            // The coroutine belongs to the activity's scope, not the dialog's, so the download
            // keeps running after the dismiss above.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                // The millisecond timestamp in the name keeps separate sends from reusing one
                // cache file.
                val out = File(activity.cacheDir, "gif_send_${System.currentTimeMillis()}.gif")
                val ok = TenorGifSearch.downloadToFile(gifUrl, out)
                withContext(Dispatchers.Main) {
                    // The downloaded file is deleted whenever it will not be handed to
                    // uploadGifFromPicker, so failed or abandoned downloads do not pile up in the
                    // cache.
                    if (activity.isFinishing) {
                        out.delete()
                    } else if (ok) {
                        activity.uploadGifFromPicker(out)
                    } else {
                        out.delete()
                        Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        rvGif.adapter = gifAdapter

        // A null field text becomes an empty query string, which is passed to search unchanged.
        fun runGifSearch() {
            val q = etGifSearch.text?.toString().orEmpty()
            if (tenorKey.isBlank()) {
                Toast.makeText(activity, R.string.chat_extras_tenor_hint, Toast.LENGTH_LONG).show()
                return
            }
            activity.lifecycleScope.launch(Dispatchers.IO) {
                val items = TenorGifSearch.search(tenorKey, q)
                withContext(Dispatchers.Main) {
                    // Results that arrive after the activity starts finishing are dropped rather
                    // than bound to the sheet's views.
                    if (!activity.isFinishing) {
                        gifAdapter.submit(items)
                    }
                }
            }
        }

        btnGifSearch.setOnClickListener { runGifSearch() }

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to the emoji page.
                val pos = tab?.position ?: 0
                showPage(rvEmoji, rvSticker, gifPage, pos)
                // The search runs automatically only when the GIF page is opened while the grid is
                // empty. If a search returned no items, leaving the tab and coming back searches
                // again. Reselecting the current tab does nothing, because onTabReselected is
                // empty.
                if (pos == 2 && tenorKey.isNotBlank() && gifAdapter.isEmpty()) {
                    runGifSearch()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // The tabs were added before the listener was registered, so the listener did not run for
        // the first tab's selection; the first page is therefore set here by hand.
        showPage(rvEmoji, rvSticker, gifPage, 0)
        dialog.show()
    }

    /**
     * Exactly one page is visible for index 0, 1 or 2; any other index hides all three.
     */
    private fun showPage(
        emoji: RecyclerView,
        sticker: RecyclerView,
        gif: View,
        index: Int,
    ) {
        emoji.visibility = if (index == 0) View.VISIBLE else View.GONE
        sticker.visibility = if (index == 1) View.VISIBLE else View.GONE
        gif.visibility = if (index == 2) View.VISIBLE else View.GONE
    }

    /**
     * Holds a fixed list with no update path, which suits the two constant lists at the bottom.
     */
    private class TextCellAdapter(
        private val items: List<String>,
        private val textSizeSp: Float,
        private val onPick: (String) -> Unit,
    ) : RecyclerView.Adapter<TextCellAdapter.VH>() {

        class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(
                R.layout.item_emoji_cell,
                parent,
                false,
            ) as TextView
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val text = items[position]
            holder.tv.text = text
            holder.tv.textSize = textSizeSp
            // The click listener is rebound on every bind, so a recycled cell always sends its
            // current text.
            holder.tv.setOnClickListener { onPick(text) }
        }

        override fun getItemCount(): Int = items.size
    }

    private class GifThumbAdapter(
        private var items: List<TenorGifSearch.GifItem>,
        private val onPick: (String) -> Unit,
    ) : RecyclerView.Adapter<GifThumbAdapter.VH>() {

        class VH(val iv: ImageView) : RecyclerView.ViewHolder(iv)

        fun isEmpty(): Boolean = items.isEmpty()

        /**
         * DiffUtil identifies items by gifUrl and compares their contents with ==, so only changed
         * cells rebind. The diff runs on the calling thread, which in runGifSearch is Main.
         */
        fun submit(newItems: List<TenorGifSearch.GifItem>) {
            val old = items
            val diff = DiffUtil.calculateDiff(
                object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int = old.size
                    override fun getNewListSize(): Int = newItems.size
                    override fun areItemsTheSame(o: Int, n: Int): Boolean =
                        old[o].gifUrl == newItems[n].gifUrl
                    override fun areContentsTheSame(o: Int, n: Int): Boolean =
                        old[o] == newItems[n]
                },
            )
            /**
             * The list must be swapped before dispatchUpdatesTo; otherwise the rebinds it triggers
             * would read the old list.
             */
            items = newItems
            diff.dispatchUpdatesTo(this)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(
                R.layout.item_gif_thumb,
                parent,
                false,
            ) as ImageView
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // The grid shows the smaller preview image, but a tap sends the full gifUrl.
            holder.iv.load(item.previewUrl) {
                crossfade(true)
            }
            holder.itemView.setOnClickListener { onPick(item.gifUrl) }
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * 48 entries fill exactly six rows of the 8-column emoji grid.
     */
    private val EMOJI_GRID = listOf(
        "😀", "😃", "😄", "😁", "😆", "🥹", "😂", "🤣",
        "😊", "😍", "🥰", "😘", "😎", "🤩", "🥳", "🔥",
        "💯", "✨", "⭐", "🌟", "💫", "❤️", "🧡", "💛",
        "💚", "💙", "💜", "🖤", "💔", "👍", "👎", "👏",
        "🙏", "✌️", "🤝", "💪", "🎉", "🎊", "🎁", "🚀",
        "💻", "🖥️", "📱", "⌨️", "🛡️", "⚡", "🧿", "😭",
    )

    /**
     * Shown at 13sp in a 2-column grid; a tap dismisses the sheet and passes the string as-is to
     * sendStickerFromPicker.
     */
    private val STICKER_KAOMOJI = listOf(
        "> ACCESS_GRANTED",
        "root@session:~#",
        "[ ENCRYPTED ]",
        "0xDEADBEEF",
        "ACK // OK",
        "▓▓▒▒░░",
        ":: PING",
        "[ SIGNAL ]",
        "(ツ)",
        "(っ◕‿◕)っ",
        "¯\\_(ツ)_/¯",
        "(╯°□°）╯︵ ┻━┻",
        "ಠ_ಠ",
        "( ͡° ͜ʖ ͡°)",
        "ヽ(◕\u15dc◕)ﾉ",
        "(｡◕‿◕｡)",
        "¯\\(°_o)/¯",
        "(づ｡◕‿‿◕｡)づ",
        "ʕ•ᴥ•ʔ",
        "(ง'̀-'́)ง",
        "ᕦ(ò_óˇ)ᕤ",
        "♡",
        "✧",
        "☆",
        "⚑",
        "⚐",
        "≧◡≦",
    )
}
