/*
 * Hosts the signed-in hub screen: a profile drawer, a bottom nav bar, a three-page ViewPager2 and
 * a find-user bottom sheet. The contacts list flows in one direction. refreshContactsList runs
 * appContainer.refreshContactsUseCase on IO, ContactsObserver pushes the cached list into adapter,
 * and the status helpers switch an overlay between loading, empty, offline and failed. The hub's
 * contacts page must call bindContactsHomeViews before any of this runs, because contactsHomeBound
 * gates every status helper and refresh, and the lateinit status views stay unset until that call.
 * Each onResume re-checks the app lock, uploads the public key, refreshes contacts and profile,
 * and restarts a 3-second polling loop that onPause cancels. An HTTP 401 anywhere ends the session
 * through forceRelogin and leaveSessionForLogin.
 */
package com.example.simplemessenger.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import coil.load
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.data.AddContactRequest
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.AppClearableCache
import com.example.simplemessenger.data.AppUpdateInfoResponse
import com.example.simplemessenger.data.AvatarUrlHelper
import com.example.simplemessenger.data.BlockUserRequest
import com.example.simplemessenger.data.BlockedUsersStore
import com.example.simplemessenger.data.ContactIdsStore
import com.example.simplemessenger.data.MessengerWebSocket
import com.example.simplemessenger.data.PingRequest
import com.example.simplemessenger.data.PublicKeySync
import com.example.simplemessenger.data.SimpleResponse
import com.example.simplemessenger.data.UserDto
import com.example.simplemessenger.data.UserIdFormatter
import com.example.simplemessenger.data.foundation.AppContainer
import com.example.simplemessenger.security.AppLockManager
import com.example.simplemessenger.update.AppUpdatePromptHelper
import com.example.simplemessenger.util.AppVersionInfo
import com.example.simplemessenger.util.AppVersionSnapshot
import com.example.simplemessenger.util.NetworkAvailability
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import java.io.ByteArrayOutputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import kotlin.LazyThreadSafetyMode

class ContactsActivity : AppCompatActivity() {
    private var skipUnlockOnceOnResume = false

    /**
     * Mirrors ContactsNavTab one to one; setMenuTab does the translation, so a new tab needs an
     * entry in both enums.
     */
    private enum class MenuTab { PROFILE, CONTACTS, SEARCH, WIP, BLOCKED, EXIT }

    /**
     * Computed once per activity on first read. NONE skips locking, and every read in this file
     * happens on the main thread.
     */
    internal val installedVersion: AppVersionSnapshot by lazy(LazyThreadSafetyMode.NONE) {
        AppVersionInfo.current(this)
    }

    /**
     * Resolves the application-wide container on first access; the use cases called below all come
     * from it.
     */
    internal val appContainer: AppContainer by lazy(LazyThreadSafetyMode.NONE) {
        SimpleMessengerApp.instance.appContainer
    }

    /**
     * Registered as a field initializer, because result launchers must be registered before the
     * activity reaches STARTED. The uri is null when the picker is cancelled, and a result that
     * arrives while finishing is dropped.
     */
    private val pickAvatarLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && !isFinishing) uploadProfileAvatar(uri)
    }

    /**
     * Stays -1 when the launching intent carries no "user_id" extra; that value is then passed to
     * every use case and request unchanged.
     */
    internal var currentUserId: Int = -1
    internal var currentUserName: String = ""

    /**
     * Main-looper handler and runnable pair for a delayed contacts reload, paced by
     * FCM_CONTACTS_REFRESH_DEBOUNCE_MS. onDestroy removes any pending post, and the runnable
     * rechecks isFinishing because it can run late.
     */
    internal val fcmContactsListRefreshHandler = Handler(Looper.getMainLooper())
    internal val fcmContactsListRefreshRunnable = Runnable {
        if (!isFinishing) refreshContactsList()
    }

    /**
     * At most one polling loop: startPolling cancels the previous job before launching, and
     * onPause cancels it.
     */
    private var pollingJob: Job? = null
    /**
     * Non-null only while a find-user sheet is showing; the sheet's dismiss listener resets it to
     * null, so nav buttons can call dismiss on it safely.
     */
    private var findUserSheet: BottomSheetDialog? = null

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerProfile: View
    private lateinit var btnMenuProfile: ImageButton
    private lateinit var btnMenuContacts: ImageButton
    private lateinit var btnMenuSearch: ImageButton
    private lateinit var btnMenuWip: ImageButton
    private lateinit var btnMenuBlocked: ImageButton
    private lateinit var btnMenuExit: ImageButton
    internal lateinit var tvProfileName: TextView
    internal lateinit var tvProfileLogin: TextView
    internal lateinit var tvProfileRegDate: TextView
    internal lateinit var tvProfileAppVersion: TextView
    private lateinit var tvProfileUpdateStatus: TextView
    internal lateinit var tvProfileUserId: TextView
    /**
     * Nullable, unlike the lateinit views, so refreshProfileShareQr and refreshProfileCacheSummary
     * return early when the layout has no such view.
     */
    internal var ivProfileShareQr: ImageView? = null
    private lateinit var ivProfileAvatar: ImageView
    private lateinit var btnProfileChangeAvatar: MaterialButton
    private lateinit var btnProfileRemoveAvatar: MaterialButton
    internal var tvProfileCacheSize: TextView? = null

    internal lateinit var btnDrawerCallHistory: MaterialButton
    internal lateinit var cardDrawerCallHistoryBadge: MaterialCardView
    internal lateinit var tvDrawerCallHistoryBadge: TextView

    private lateinit var hubViewPager: ViewPager2
    private lateinit var hubBackCallback: OnBackPressedCallback

    private lateinit var contactsStatusWrap: View
    private lateinit var pbContactsLoading: ProgressBar
    private lateinit var tvContactsEmpty: TextView

    /**
     * Becomes true once, in bindContactsHomeViews, and never goes back to false.
     */
    internal var contactsHomeBound = false
    internal lateinit var adapter: ContactsAdapter

    /**
     * Ids of the peers in the current contacts list; fetchContactsOrdered clears the set and
     * refills it on each fetch, so it never mixes two responses.
     */
    internal val contactPeerIds = mutableSetOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)
        // Must run before any ApiClient.api call below, including the IO launch two lines down and
        // the ones from onResume.
        ApiClient.initFromPrefs(this)

        currentUserId = intent.getIntExtra("user_id", -1)
        currentUserName = intent.getStringExtra("user_name") ?: ""
        lifecycleScope.launch(Dispatchers.IO) {
            // Failures are swallowed by runCatching; the missed-call badge then reflects whatever
            // history is already stored.
            runCatching { appContainer.syncCallHistoryUseCase(currentUserId) }
        }

        drawerLayout = findViewById(R.id.drawerLayout)
        drawerProfile = findViewById(R.id.drawerProfile)
        btnMenuProfile = findViewById(R.id.btnMenuProfile)
        btnMenuContacts = findViewById(R.id.btnMenuContacts)
        btnMenuSearch = findViewById(R.id.btnMenuSearch)
        btnMenuWip = findViewById(R.id.btnMenuWip)
        btnMenuBlocked = findViewById(R.id.btnMenuBlocked)
        btnMenuExit = findViewById(R.id.btnMenuExit)
        val btnLogout = findViewById<Button>(R.id.btnLogout)
        tvProfileName = findViewById(R.id.tvProfileName)
        tvProfileLogin = findViewById(R.id.tvProfileLogin)
        tvProfileRegDate = findViewById(R.id.tvProfileRegDate)
        tvProfileAppVersion = findViewById(R.id.tvProfileAppVersion)
        tvProfileUpdateStatus = findViewById(R.id.tvProfileUpdateStatus)
        ivProfileAvatar = findViewById(R.id.ivProfileAvatar)
        btnProfileChangeAvatar = findViewById(R.id.btnProfileChangeAvatar)
        btnProfileRemoveAvatar = findViewById(R.id.btnProfileRemoveAvatar)
        btnDrawerCallHistory = findViewById(R.id.btnDrawerCallHistory)
        cardDrawerCallHistoryBadge = findViewById(R.id.cardDrawerCallHistoryBadge)
        tvDrawerCallHistoryBadge = findViewById(R.id.tvDrawerCallHistoryBadge)
        tvProfileUserId = findViewById(R.id.tvProfileUserId)
        ivProfileShareQr = findViewById(R.id.ivProfileShareQr)
        tvProfileCacheSize = findViewById(R.id.tvProfileCacheSize)
        findViewById<MaterialButton>(R.id.btnProfileSecurity).setOnClickListener {
            // Asks AppLockManager to hold off locking for 15 000 ms around the switch to the
            // settings screen.
            AppLockManager.suppressLockTemporarily(15_000L)
            val openSecurity = {
                if (!isFinishing) {
                    startActivity(Intent(this, SecuritySettingsActivity::class.java))
                }
            }
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START)
                // The 220 ms delay lets the drawer finish closing before the new activity starts;
                // the isFinishing check inside openSecurity covers the case where the activity
                // ends within that window.
                Handler(Looper.getMainLooper()).postDelayed({ openSecurity() }, 220L)
            } else {
                openSecurity()
            }
        }

        findViewById<MaterialButton>(R.id.btnProfileClearCache).setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.profile_cache_confirm_title)
                .setMessage(R.string.profile_cache_confirm_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.profile_cache_clear) { _, _ ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        // Runs only after the user confirms; Cancel dismisses the dialog without
                        // starting the job.
                        CacheClearJob(this@ContactsActivity).run()
                    }
                }
                .show()
        }

        findViewById<MaterialCardView>(R.id.cardProfileId).setOnClickListener {
            copyProfileUserIdToClipboard()
        }

        tvProfileName.text = currentUserName
        // Placeholder texts stay until refreshProfile receives getMe and overwrites them on the
        // main thread.
        tvProfileLogin.text = "Логин: —"
        tvProfileRegDate.text = "Дата регистрации: —"
        tvProfileAppVersion.text = getString(
            R.string.profile_app_version_fmt,
            installedVersion.versionName,
            installedVersion.versionCode,
        )
        ivProfileAvatar.setImageResource(R.mipmap.ic_launcher)
        tvProfileUserId.text = UserIdFormatter.formatDisplayId(currentUserId)
        btnProfileChangeAvatar.setOnClickListener {
            pickAvatarLauncher.launch("image/*")
        }
        btnProfileRemoveAvatar.setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) {
                AvatarDeleteJob(this@ContactsActivity).run()
            }
        }
        drawerProfile.post {
            // Posted so that layoutParams exist. The drawer gets 80 % of the screen width, e.g.
            // 1080 px gives 864 px, and never less than 1 px. The params are reassigned only when
            // the width differs, which avoids an extra layout request.
            val dw = (resources.displayMetrics.widthPixels * 0.8f).toInt().coerceAtLeast(1)
            val lp = drawerProfile.layoutParams
            if (lp.width != dw) {
                lp.width = dw
                drawerProfile.layoutParams = lp
            }
        }

        hubViewPager = findViewById(R.id.hubViewPager)
        // Starts disabled, so on page 0 back falls through to the default behaviour (leaving the
        // activity). onPageSelected enables it for pages 1 and 2, where back instead returns to
        // page 0 with animation.
        hubBackCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                hubViewPager.setCurrentItem(0, true)
            }
        }
        onBackPressedDispatcher.addCallback(this, hubBackCallback)
        hubViewPager.adapter = ContactsHubPagerAdapter(this, currentUserId)
        // Swiping is off; pages change only through setCurrentItem from the nav buttons, back, or
        // the hub_page extra.
        hubViewPager.isUserInputEnabled = false
        // With three pages, a limit of 2 keeps every page attached wherever the user is.
        hubViewPager.offscreenPageLimit = 2
        // 20 dp as pixels, e.g. density 2.75 gives 55 px; at least 1 px.
        val pageMarginPx = (20f * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        hubViewPager.setPageTransformer(MarginPageTransformer(pageMarginPx))
        hubViewPager.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    hubBackCallback.isEnabled = position != 0
                    applyHubPageToNav(position)
                }
            },
        )
        hubViewPager.post {
            // Clamped to the three pages, e.g. an extra of 5 opens page 2 and -3 opens page 0. The
            // extra is removed so the same intent does not force this page again; the nav is then
            // synced explicitly because selecting the page that is already current may not report
            // a change.
            val startPage = intent.getIntExtra(EXTRA_HUB_PAGE, 0).coerceIn(0, 2)
            intent.removeExtra(EXTRA_HUB_PAGE)
            hubViewPager.setCurrentItem(startPage, false)
            applyHubPageToNav(hubViewPager.currentItem)
        }

        drawerLayout.addDrawerListener(
            object : DrawerLayout.SimpleDrawerListener() {
                override fun onDrawerOpened(drawerView: View) {
                    // Only the profile drawer counts. While it is open, contentRoot is made
                    // clickable so a tap on the dimmed content closes the drawer; the three
                    // refreshes update update-status, QR and cache size each time it opens.
                    if (drawerView.id == R.id.drawerProfile) {
                        setMenuTab(MenuTab.PROFILE)
                        refreshProfileUpdateStatus()
                        refreshProfileShareQr()
                        refreshProfileCacheSummary()
                        findViewById<View>(R.id.contentRoot)?.apply {
                            isClickable = true
                            setOnClickListener { drawerLayout.closeDrawer(Gravity.START) }
                        }
                    }
                }

                override fun onDrawerClosed(drawerView: View) {
                    if (drawerView.id == R.id.drawerProfile) {
                        // Hands the highlight back to the tab of the current hub page and removes
                        // the tap-to-close handler so contentRoot no longer swallows clicks.
                        applyHubPageToNav(hubViewPager.currentItem)
                        findViewById<View>(R.id.contentRoot)?.apply {
                            isClickable = false
                            setOnClickListener(null)
                        }
                    }
                }
            },
        )

        btnMenuProfile.setOnClickListener {
            ContactsBottomNavHelper.playGlitch(btnMenuProfile)
            // Toggles the drawer; the highlight change itself happens in the drawer listener's
            // open/close callbacks.
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START)
            } else {
                drawerLayout.openDrawer(Gravity.START)
            }
        }
        btnMenuContacts.setOnClickListener {
            ContactsBottomNavHelper.playGlitch(btnMenuContacts)
            // Each page button closes the sheet and the drawer first, so the page switch is never
            // hidden behind them.
            findUserSheet?.dismiss()
            drawerLayout.closeDrawer(Gravity.START)
            hubViewPager.setCurrentItem(0, true)
        }
        btnMenuSearch.setOnClickListener {
            ContactsBottomNavHelper.playGlitch(btnMenuSearch)
            drawerLayout.closeDrawer(Gravity.START)
            showFindUserSheet()
        }
        btnMenuWip.setOnClickListener {
            ContactsBottomNavHelper.playGlitch(btnMenuWip)
            drawerLayout.closeDrawer(Gravity.START)
            findUserSheet?.dismiss()
            hubViewPager.setCurrentItem(1, true)
        }
        btnMenuBlocked.setOnClickListener {
            ContactsBottomNavHelper.playGlitch(btnMenuBlocked)
            drawerLayout.closeDrawer(Gravity.START)
            findUserSheet?.dismiss()
            hubViewPager.setCurrentItem(2, true)
        }
        btnMenuExit.setOnClickListener {
            ContactsBottomNavHelper.playGlitch(btnMenuExit)
            // finishAffinity finishes this activity and the ones below it in the same task that
            // share its affinity; the session itself is not cleared here.
            setMenuTab(MenuTab.EXIT)
            finishAffinity()
        }
        // An empty message means leaveSessionForLogin shows no toast.
        btnLogout.setOnClickListener { forceRelogin("") }
        findViewById<MaterialButton>(R.id.btnDrawerNotificationCenter).setOnClickListener {
            drawerLayout.closeDrawer(Gravity.START)
            startActivity(Intent(this, NotificationsActivity::class.java))
        }
        btnDrawerCallHistory.setOnClickListener {
            drawerLayout.closeDrawer(Gravity.START)
            startActivity(Intent(this, CallHistoryActivity::class.java))
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Badge counts missed calls; DrawerBadgeCollector hides it at 0.
                appContainer.observeMissedCallCountUseCase(currentUserId)
                    .distinctUntilChanged()
                    .collect(DrawerBadgeCollector(this@ContactsActivity))
            }
        }

        // Starts empty; rows arrive from ContactsObserver once bindContactsHomeViews runs. A
        // blocked peer gets a toast instead of a chat, based on the local BlockedUsersStore.
        adapter = ContactsAdapter(
            emptyList(),
            onOpenChat = { u ->
                if (BlockedUsersStore.contains(this, currentUserId, u.id)) {
                    Toast.makeText(this, R.string.chat_blocked_peer, Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(Intent(this, ChatActivity::class.java).apply {
                        putExtra("current_user_id", currentUserId)
                        putExtra("current_user_name", currentUserName)
                        putExtra("target_user_id", u.id)
                        putExtra("target_user_name", u.name)
                    })
                }
            },
            onRemoveContact = { u -> confirmRemoveContact(u) },
            onBlockContact = { u -> confirmBlockContact(u) },
        )
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Realtime and push refresh signals (incoming messages, missed calls) trigger a
                // debounced reload, only while the activity is started.
                launch { MissedCallCountObserver(this@ContactsActivity).run() }
                PeerRefreshObserver(this@ContactsActivity).run()
            }
        }

        // Handles open-drawer / open-sheet requests carried by the launching intent; onNewIntent
        // repeats this for later intents.
        applyRouteExtras(intent)
    }

    override fun onDestroy() {
        // Removes any pending delayed reload so the runnable cannot run against a destroyed
        // activity.
        fcmContactsListRefreshHandler.removeCallbacks(fcmContactsListRefreshRunnable)
        super.onDestroy()
    }

    /** Привязывает виды страницы контактов хаба; повторные вызовы игнорируются. */
    fun bindContactsHomeViews(
        tvCurrentUser: TextView,
        rvContacts: RecyclerView,
        statusWrap: View,
        pbLoading: ProgressBar,
        tvEmpty: TextView,
    ) {
        // A second call, e.g. after the page is recreated, is ignored; the views from the first
        // call remain the ones the status helpers use.
        if (contactsHomeBound) return
        contactsStatusWrap = statusWrap
        pbContactsLoading = pbLoading
        tvContactsEmpty = tvEmpty
        tvCurrentUser.text = getString(
            R.string.contacts_user_chip_fmt,
            getString(R.string.you_prefix),
            currentUserName,
            UserIdFormatter.formatDisplayId(currentUserId),
        )
        rvContacts.layoutManager = LinearLayoutManager(this)
        rvContacts.adapter = adapter
        contactsHomeBound = true
        // Loading is shown before the first refresh; the refresh or the first cached list replaces
        // it.
        showContactsStatusLoading()
        refreshContactsList()
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The cache decides which contacts appear and in what order (ContactsObserver);
                // collected once the home is bound, so its first emission is not skipped.
                ContactsObserver(this@ContactsActivity).run()
            }
        }
    }

    private fun applyHubPageToNav(position: Int) {
        // Positions outside 0..2 leave the nav highlight unchanged.
        when (position) {
            0 -> setMenuTab(MenuTab.CONTACTS)
            1 -> setMenuTab(MenuTab.WIP)
            2 -> setMenuTab(MenuTab.BLOCKED)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this intent instead of the one that started
        // the activity.
        setIntent(intent)
        val page = intent.getIntExtra(EXTRA_HUB_PAGE, -1)
        // Unlike onCreate, an out-of-range page is ignored rather than clamped. The extra is
        // removed only when a page was applied, and only after the view pager exists.
        if (page in 0..2 && ::hubViewPager.isInitialized) {
            hubViewPager.setCurrentItem(page, false)
            intent.removeExtra(EXTRA_HUB_PAGE)
        }
        applyRouteExtras(intent)
    }

    private fun applyRouteExtras(intent: Intent?) {
        val openProfile = intent?.getBooleanExtra(EXTRA_OPEN_PROFILE_DRAWER, false) ?: false
        val openFindUser = intent?.getBooleanExtra(EXTRA_OPEN_FIND_USER_SHEET, false) ?: false
        // Both flags are read before either extra is removed; when neither is set the intent is
        // left untouched.
        if (!openProfile && !openFindUser) return
        intent?.removeExtra(EXTRA_OPEN_PROFILE_DRAWER)
        intent?.removeExtra(EXTRA_OPEN_FIND_USER_SHEET)
        // Posted so the drawer opens after the current layout pass; the isFinishing check covers
        // the activity ending before the post runs.
        drawerLayout.post {
            if (isFinishing) return@post
            if (openProfile) drawerLayout.openDrawer(Gravity.START)
            if (openFindUser) showFindUserSheet()
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag lets exactly one resume skip the unlock check and is cleared in the same step;
        // otherwise AppLockManager.ensureUnlocked runs on every resume.
        if (skipUnlockOnceOnResume) {
            skipUnlockOnceOnResume = false
        } else {
            AppLockManager.ensureUnlocked(this)
        }
        // Posted to the decor view so the update helpers run after the window is attached;
        // resuming a pending install comes before offering a new update.
        window.decorView.post {
            if (!isFinishing) {
                AppUpdatePromptHelper.resumePendingInstallIfNeeded(this)
                AppUpdatePromptHelper.maybeOfferUpdate(this)
            }
        }
        // The nav is re-synced to the hub page only when neither the sheet nor the drawer
        // currently owns the highlight.
        if (findUserSheet?.isShowing != true && !drawerLayout.isDrawerOpen(Gravity.START)) {
            applyHubPageToNav(hubViewPager.currentItem)
        }

        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on every resume without awaiting; its result is not checked here.
            PublicKeySync.uploadMyPublicKey(this@ContactsActivity)
        }

        // Order on resume: one immediate refresh, then the polling loop, the websocket connection
        // and the profile fetch; all four start without waiting for one another.
        refreshContactsList()
        startPolling()
        MessengerWebSocket.ensureConnected(this)
        refreshProfile()
    }

    override fun onPause() {
        super.onPause()
        // Only polling stops on pause; the websocket is left to MessengerWebSocket, and the
        // lifecycle collectors stop by themselves when the activity drops below STARTED.
        pollingJob?.cancel()
    }

    /**
     * Each status helper returns without effect until the contacts page is bound, because the
     * lateinit views would otherwise throw.
     */
    private fun showContactsStatusLoading() {
        if (!contactsHomeBound) return
        contactsStatusWrap.visibility = View.VISIBLE
        pbContactsLoading.visibility = View.VISIBLE
        tvContactsEmpty.visibility = View.VISIBLE
        tvContactsEmpty.setText(R.string.contacts_loading)
    }

    internal fun showContactsStatusEmpty() {
        if (!contactsHomeBound) return
        contactsStatusWrap.visibility = View.VISIBLE
        pbContactsLoading.visibility = View.GONE
        tvContactsEmpty.visibility = View.VISIBLE
        tvContactsEmpty.setText(R.string.contacts_empty)
    }

    internal fun showContactsStatusOffline() {
        if (!contactsHomeBound) return
        contactsStatusWrap.visibility = View.VISIBLE
        pbContactsLoading.visibility = View.GONE
        tvContactsEmpty.visibility = View.VISIBLE
        tvContactsEmpty.setText(R.string.contacts_offline)
    }

    private fun showContactsStatusLoadFailed() {
        if (!contactsHomeBound) return
        contactsStatusWrap.visibility = View.VISIBLE
        pbContactsLoading.visibility = View.GONE
        tvContactsEmpty.visibility = View.VISIBLE
        tvContactsEmpty.setText(R.string.contacts_load_failed)
    }

    internal fun hideContactsStatusOverlay() {
        if (!contactsHomeBound) return
        contactsStatusWrap.visibility = View.GONE
    }

    private fun isLikelyNetworkFailure(e: Throwable): Boolean {
        // With no connectivity every error counts as network failure. Otherwise the cause chain is
        // walked for the three socket-level types, e.g. an HttpException 500 wrapping nothing
        // returns false, while a wrapper whose cause is a SocketTimeoutException returns true.
        if (!NetworkAvailability.hasInternet(this)) return true
        var t: Throwable? = e
        while (t != null) {
            when (t) {
                is UnknownHostException, is ConnectException, is SocketTimeoutException -> return true
            }
            t = t.cause
        }
        return false
    }

    private fun copyProfileUserIdToClipboard() {
        // Copies the displayed, formatted id; nothing is copied and no toast shown if the view is
        // empty.
        val text = tvProfileUserId.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.my_user_id), text))
        Toast.makeText(this, R.string.profile_id_copied, Toast.LENGTH_SHORT).show()
    }

    internal fun refreshProfileCacheSummary() {
        if (tvProfileCacheSize == null) return
        lifecycleScope.launch(Dispatchers.IO) {
            // The byte count is computed on IO; only the binding hops to the main thread.
            val bytes = AppClearableCache.totalClearableBytes(this@ContactsActivity)
            withContext(Dispatchers.Main) {
                bindCacheSize(bytes)
            }
        }
    }

    private fun refreshProfileShareQr() {
        if (ivProfileShareQr == null) return
        // A 120 dp target clamped to 200..480 px, e.g. density 1.0 gives 120 → 200, 3.0 gives 360,
        // 4.5 gives 540 → 480; the QR is built on Default since it is CPU work.
        val sizePx = (resources.displayMetrics.density * 120f).toInt().coerceIn(200, 480)
        lifecycleScope.launch(Dispatchers.Default) {
            buildShareQr(sizePx)
        }
    }

    private fun confirmRemoveContact(u: UserDto) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.remove_from_contacts)
            .setMessage(R.string.remove_contact_confirm)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    // Runs only after the user confirms; the job receives the activity and the
                    // chosen user.
                    RemoveContactJob(this@ContactsActivity, u).run()
                }
            }
            .show()
    }

    private fun confirmBlockContact(u: UserDto) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.block_user)
            .setMessage(R.string.block_user_confirm)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.block_user) { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    // Runs only after the user confirms; the job receives the activity and the
                    // chosen user.
                    BlockContactJob(this@ContactsActivity, u).run()
                }
            }
            .show()
    }

    /** Контакты только из [ContactIdsStore], актуальные имена/аватары — из ответа [users]. */
    private fun mergeContactsWithServer(users: List<UserDto>): List<UserDto> {
        return ContactIdsStore.load(this, currentUserId).mapNotNull { id ->
            users.find { it.id == id }
        }
    }

    private suspend fun migrateLocalContactsToServerIfNeeded() {
        val p = getSharedPreferences("jambo", MODE_PRIVATE)
        if (p.getBoolean("server_contacts_synced_v1", false)) return
        for (id in ContactIdsStore.load(this, currentUserId)) {
            if (id == currentUserId) continue
            try {
                ApiClient.api.addContact(AddContactRequest(id))
            } catch (_: Exception) {
            }
        }
        p.edit().putBoolean("server_contacts_synced_v1", true).apply()
    }

    private suspend fun syncBlockedUsersWithServer() {
        try {
            val server = ApiClient.api.getBlockedIds().blocked_ids.toSet()
            val local = BlockedUsersStore.load(this, currentUserId)
            for (id in local - server) {
                try {
                    ApiClient.api.blockUser(BlockUserRequest(id))
                } catch (_: Exception) {
                }
            }
            val merged = ApiClient.api.getBlockedIds().blocked_ids.toSet()
            BlockedUsersStore.replace(this, currentUserId, merged)
        } catch (_: Exception) {
        }
    }

    internal fun messageForAddContactError(resp: SimpleResponse): String {
        // Two known error codes map to local strings; otherwise a non-blank server error text is
        // shown as is, and a null or blank one, e.g. " ", falls back to the generic message.
        when (resp.error_code) {
            "blocked_by_peer" -> return getString(R.string.add_contact_blocked_by_peer)
            "you_blocked_peer" -> return getString(R.string.add_contact_you_blocked_peer)
        }
        val api = resp.error?.takeIf { it.isNotBlank() }
        if (api != null) return api
        return getString(R.string.contact_add_failed_generic)
    }

    /** Контакты с сервера по давности переписки; при 404 — из [ContactIdsStore] и списка пользователей. */
    private suspend fun fetchContactsOrdered(): List<UserDto> {
        return try {
            val serverContacts = ApiClient.api.getContacts()
            val list = serverContacts.sortedWith(contactRecencyComparator())
            contactPeerIds.clear()
            contactPeerIds.addAll(list.map { it.id })
            list
        } catch (e: HttpException) {
            if (e.code() != 404) throw e
            val users = ApiClient.api.getUsers(currentUserId)
            val list = mergeContactsWithServer(users)
                .sortedWith(contactRecencyComparator())
            contactPeerIds.clear()
            contactPeerIds.addAll(list.map { it.id })
            list
        }
    }

    private fun contactRecencyComparator(): Comparator<UserDto> {
        return compareByDescending<UserDto> {
            parseServerInstant(it.last_message_at) ?: Instant.EPOCH
        }.thenBy { it.name }
            .thenBy { it.id }
    }

    private fun parseServerInstant(value: String?): Instant? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val iso = buildString {
            append(raw.replace(' ', 'T'))
            if (!raw.endsWith("Z") && !raw.contains('+')) append('Z')
        }
        return try {
            Instant.parse(iso)
        } catch (_: Exception) {
            null
        }
    }

    internal fun refreshContactsList() {
        if (!contactsHomeBound) return
        // Runs on the main dispatcher; only the use case call moves to IO, so every status update
        // below happens on the main thread.
        lifecycleScope.launch {
            if (!isFinishing) showContactsStatusLoading()
            try {
                withContext(Dispatchers.IO) {
                    appContainer.refreshContactsUseCase(currentUserId)
                }
                // A sync that changes nothing brings no new list from the cache, so the loading
                // status ends here; the cache's next list (ContactsObserver) has the last word.
                if (!isFinishing) {
                    if (adapter.itemCount == 0) showContactsStatusEmpty() else hideContactsStatusOverlay()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A 401 ends the session and returns early, leaving the overlay in its loading
                // state since the activity is being replaced.
                if (e is HttpException && e.code() == 401) {
                    if (!isFinishing) {
                        forceRelogin("Сессия истекла, войдите снова")
                    }
                    return@launch
                }
                if (!isFinishing) {
                    // Other failures are split: no connectivity or a socket-level cause shows
                    // offline, anything else (e.g. HTTP 500) shows load failed.
                    if (isLikelyNetworkFailure(e)) showContactsStatusOffline() else showContactsStatusLoadFailed()
                }
            }
        }
    }

    private fun showFindUserSheet() {
        // Only one sheet at a time: the old one is dismissed first, and its dismiss listener runs
        // before this sheet is created.
        findUserSheet?.dismiss()
        setMenuTab(MenuTab.SEARCH)

        val sheet = BottomSheetDialog(this)
        findUserSheet = sheet
        // The content root is passed for layout params only; attachToRoot is false because the
        // sheet owns the view.
        val sheetView = layoutInflater.inflate(
            R.layout.bottom_sheet_find_user,
            findViewById<ViewGroup>(android.R.id.content),
            false,
        )
        sheet.setContentView(sheetView)

        val edtId = sheetView.findViewById<TextInputEditText>(R.id.edtUserIdSearch)
        val btnSearch = sheetView.findViewById<MaterialButton>(R.id.btnSheetSearch)
        val cardResult = sheetView.findViewById<MaterialCardView>(R.id.cardSearchResult)
        val tvResultName = sheetView.findViewById<TextView>(R.id.tvSheetResultName)
        val tvResultLogin = sheetView.findViewById<TextView>(R.id.tvSheetResultLogin)
        val tvResultId = sheetView.findViewById<TextView>(R.id.tvSheetResultId)
        val btnAddSheet = sheetView.findViewById<MaterialButton>(R.id.btnSheetAddContact)

        // A mutable holder shared by the search and add listeners; it keeps the last found user
        // until a failed search resets it.
        val pendingFound = Ref.ObjectRef<UserDto?>()

        fun resetSearchResult() {
            resetFindUserResult(pendingFound, cardResult)
        }

        btnSearch.setOnClickListener {
            val rawInput = edtId.text?.toString().orEmpty()
            val searchedId = UserIdFormatter.parseSearchInput(rawInput)
            // Input that parseSearchInput rejects and the user's own id are both refused locally,
            // with no network call, and the earlier result is cleared.
            if (searchedId == null) {
                Toast.makeText(this, R.string.invalid_id, Toast.LENGTH_SHORT).show()
                resetSearchResult()
                return@setOnClickListener
            }
            if (searchedId == currentUserId) {
                Toast.makeText(this, R.string.cannot_add_self, Toast.LENGTH_SHORT).show()
                resetSearchResult()
                return@setOnClickListener
            }

            lifecycleScope.launch(Dispatchers.IO) {
                findUserLookup(
                    searchedId,
                    pendingFound,
                    tvResultName = tvResultName,
                    tvResultLogin = tvResultLogin,
                    tvResultId = tvResultId,
                    btnAdd = btnAddSheet,
                    cardResult = cardResult,
                )
            }
        }

        btnAddSheet.setOnClickListener {
            // Add needs both a found user and an enabled button; the lookup presumably disables
            // the button when adding is not allowed.
            val found = pendingFound.element ?: return@setOnClickListener
            if (!btnAddSheet.isEnabled) return@setOnClickListener
            lifecycleScope.launch(Dispatchers.IO) {
                sendAddContact(found, sheet)
            }
        }

        // Clearing the field lets nav buttons skip the dismissed sheet. The highlight returns to
        // CONTACTS, not to the current hub page, unless the drawer is open and owns it.
        sheet.setOnDismissListener {
            findUserSheet = null
            if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                setMenuTab(MenuTab.CONTACTS)
            }
        }
        sheet.show()
    }

    internal fun sessionExpiredFromChild() {
        // Entry point for code outside this class that hits an expired session; it uses the same
        // message as the local 401 paths.
        forceRelogin("Сессия истекла, войдите снова")
    }

    /**
     * Runs the remote session cleanup on the application scope so it outlives this activity, then
     * leaves for login ([leaveSessionForLogin]).
     */
    internal fun forceRelogin(message: String) {
        SimpleMessengerApp.instance.applicationScope.launch {
            ForceReloginJob().run()
        }
        // Runs right away; it does not wait for the remote cleanup launched above.
        leaveSessionForLogin(message)
    }

    internal fun bindProfileAvatar(avatarUpdatedAt: Int) {
        // A null url means no avatar, shown as the launcher icon; otherwise Coil loads the url,
        // with that icon as placeholder and on error.
        val url = AvatarUrlHelper.url(currentUserId, avatarUpdatedAt)
        if (url == null) {
            ivProfileAvatar.setImageResource(R.mipmap.ic_launcher)
            return
        }
        ivProfileAvatar.load(url) {
            placeholder(R.mipmap.ic_launcher)
            error(R.mipmap.ic_launcher)
        }
    }

    private fun uploadProfileAvatar(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // An unreadable uri (null stream) ends the upload silently; every other failure,
                // including a failed upload request, shows the failure message.
                val raw = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@launch
                val jpg = compressAvatarJpeg(raw)
                val body = jpg.toRequestBody("image/jpeg".toMediaTypeOrNull())
                // Sent as multipart field "file" named avatar.jpg, always as JPEG whatever the
                // picked format was.
                val part = MultipartBody.Part.createFormData("file", "avatar.jpg", body)
                val resp = ApiClient.api.uploadAvatar(part)
                withContext(Dispatchers.Main) {
                    showAvatarUploadResult(resp)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    showAvatarUploadFailure()
                }
            }
        }
    }

    private fun compressAvatarJpeg(src: ByteArray): ByteArray {
        // Bytes that do not decode as an image are sent as they are, cut to at most 2 400 000
        // bytes.
        val bmp = BitmapFactory.decodeByteArray(src, 0, src.size)
            ?: return src.copyOf(minOf(src.size, 2_400_000))
        return try {
            val maxSide = 1024
            val w = bmp.width
            val h = bmp.height
            // Scales so the longer side is 1024 px, keeping the aspect ratio, e.g. 4000×3000 gives
            // k = 0.256 and 1024×768. The source is recycled once a distinct copy exists.
            val scaled = if (w > maxSide || h > maxSide) {
                val k = maxSide.toFloat() / max(w, h)
                Bitmap.createScaledBitmap(bmp, (w * k).toInt().coerceAtLeast(1), (h * k).toInt().coerceAtLeast(1), true)
                    .also { if (it != bmp) bmp.recycle() }
            } else {
                bmp
            }
            val out = ByteArrayOutputStream()
            // Tries quality 90, 85, … down to 35 (at most 12 passes) until the JPEG fits in 900
            // 000 bytes; if even 35 is too large, that last output is sent anyway, and a failed
            // compress keeps whatever that pass wrote.
            var quality = 90
            while (quality >= 35) {
                out.reset()
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)) break
                if (out.size() <= 900_000) break
                quality -= 5
            }
            // Exactly one live bitmap remains at this point, the scaled copy or the original, and
            // it is recycled before the bytes are returned.
            if (scaled != bmp) scaled.recycle() else bmp.recycle()
            out.toByteArray()
        } catch (_: Exception) {
            // On any failure the raw input is used instead, with the same 2 400 000-byte cap as
            // the undecodable case.
            if (!bmp.isRecycled) bmp.recycle()
            src.copyOf(minOf(src.size, 2_400_000))
        }
    }

    private fun setMenuTab(tab: MenuTab) {
        val navTab = when (tab) {
            MenuTab.PROFILE -> ContactsNavTab.PROFILE
            MenuTab.CONTACTS -> ContactsNavTab.CONTACTS
            MenuTab.SEARCH -> ContactsNavTab.SEARCH
            MenuTab.WIP -> ContactsNavTab.WIP
            MenuTab.BLOCKED -> ContactsNavTab.BLOCKED
            MenuTab.EXIT -> ContactsNavTab.EXIT
        }
        // All highlight changes in this file go through here, so the bottom bar style is set in
        // one place.
        ContactsBottomNavHelper.applyTabStyle(this, navTab)
    }

    /** ISO-дата сервера в виде «дд.мм.гггг»; при непонятном формате — исходная дата. */
    internal fun formatRegistrationDate(rawIso: String?): String {
        // A null or blank value gives "—". Input such as yyyy-m-dThh:mm:ss becomes dd.mm.yyyy,
        // with day and month padded to two digits. Anything that is not three dash-separated parts
        // with a four-character year is returned as its part before "T", or whole if that part is
        // blank.
        val raw = (rawIso ?: "").trim()
        if (raw.isBlank()) return "—"
        val datePart = raw.substringBefore("T").trim()
        val parts = datePart.split("-")
        if (parts.size == 3) {
            val year = parts[0].trim()
            val month = parts[1].trim()
            val day = parts[2].trim()
            if (year.length == 4 && month.isNotEmpty() && day.isNotEmpty()) {
                return day.padStart(2, '0') + "." + month.padStart(2, '0') + "." + year
            }
        }
        return if (datePart.isNotBlank()) datePart else raw
    }

    internal fun bindProfileUpdateStatus(info: AppUpdateInfoResponse?) {
        // A null response (request failed) and one with success false both show the unknown state.
        if (info == null || !info.success) {
            tvProfileUpdateStatus.text = getString(R.string.profile_update_unknown)
            return
        }
        val remoteCode = info.versionCode ?: 0
        // "Available" needs the flag, a positive code and a code above the installed one, e.g.
        // installed 12 and remote 14 show the label, remote 12 or a missing code shows current. A
        // blank versionName becomes "build 14".
        if (info.updateAvailable && remoteCode > 0 && remoteCode > installedVersion.versionCode) {
            val label = info.versionName?.trim().orEmpty().ifBlank { "build $remoteCode" }
            tvProfileUpdateStatus.text = getString(R.string.profile_update_available_fmt, label, remoteCode)
        } else {
            tvProfileUpdateStatus.text = getString(R.string.profile_update_current)
        }
    }

    private fun refreshProfileUpdateStatus() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Any failure, network or HTTP, becomes null, which bindProfileUpdateStatus shows as
            // unknown.
            val update = try {
                ApiClient.api.getAppUpdateInfo()
            } catch (_: Exception) {
                null
            }
            withContext(Dispatchers.Main) {
                if (!isFinishing) bindProfileUpdateStatus(update)
            }
        }
    }

    internal fun refreshProfile() {
        // getMe failing leaves the profile texts as they were (401 aside), while a failed update
        // check alone still lets the profile bind with an unknown update status.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val me = ApiClient.api.getMe()
                val update = try {
                    ApiClient.api.getAppUpdateInfo()
                } catch (_: Exception) {
                    null
                }
                withContext(Dispatchers.Main) {
                    if (isFinishing) return@withContext
                    tvProfileName.text = me.name
                    tvProfileLogin.text = "Логин: ${me.login}"
                    tvProfileRegDate.text = "Дата регистрации: ${formatRegistrationDate(me.created_at)}"
                    // A missing avatar_revision counts as revision 0.
                    bindProfileAvatar(me.avatar_revision ?: 0)
                    tvProfileUserId.text = UserIdFormatter.formatDisplayId(currentUserId)
                    bindProfileUpdateStatus(update)
                    refreshProfileCacheSummary()
                    refreshProfileShareQr()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Only 401 is acted on; any other error is printed and ignored, with no message
                // for the user.
                if (e is HttpException && e.code() == 401) {
                    withContext(Dispatchers.Main) {
                        if (!isFinishing) {
                            forceRelogin("Сессия истекла, войдите снова")
                        }
                    }
                }
            }
        }
    }

    private fun startPolling() {
        // Every 3000 ms it refreshes contacts through the use case and pings; the delay also runs
        // after a failed pass, so transient errors retry on the same pace.
        pollingJob?.cancel()
        pollingJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    appContainer.refreshContactsUseCase(currentUserId)
                    ApiClient.api.ping(PingRequest(currentUserId))
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A 401 ends the session and stops the loop for good; polling restarts only on
                    // a later onResume.
                    if (e is HttpException && e.code() == 401) {
                        withContext(Dispatchers.Main) {
                            if (!isFinishing) {
                                forceRelogin("Сессия истекла, войдите снова")
                            }
                        }
                        return@launch
                    }
                    // A network failure cancels this same job from the main thread, so the loop
                    // ends at its next suspension; it also shuts the websocket down and shows
                    // offline. Other errors keep polling.
                    if (isLikelyNetworkFailure(e)) {
                        withContext(Dispatchers.Main) {
                            if (!isFinishing) {
                                pollingJob?.cancel()
                                pollingJob = null
                                MessengerWebSocket.shutdown()
                                showContactsStatusOffline()
                            }
                        }
                    }
                }
                delay(3000L)
            }
        }
    }

    companion object {
        /**
         * Delay in milliseconds for the debounced contacts reload posted through
         * fcmContactsListRefreshHandler.
         */
        internal const val FCM_CONTACTS_REFRESH_DEBOUNCE_MS = 400L
        const val EXTRA_OPEN_PROFILE_DRAWER = "open_profile_drawer"
        const val EXTRA_OPEN_FIND_USER_SHEET = "open_find_user_sheet"
        /** 0 — чаты/контакты, 1 — в разработке, 2 — заблокированные (см. [ContactsHubPagerAdapter]). */
        const val EXTRA_HUB_PAGE = "hub_page"
    }
}

/**
 * The local end of a session: the lock, token and socket are cleared at once. NEW_TASK with
 * CLEAR_TASK empties the back stack, so back cannot return to signed-in screens.
 */
internal fun Activity.leaveSessionForLogin(message: String) {
    AppLockManager.clearSessionLock()
    ApiClient.accessToken = null
    MessengerWebSocket.shutdown()

    // The toast is skipped for an empty message (plain logout) and when the activity is already
    // finishing.
    if (message.isNotBlank() && !isFinishing) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    startActivity(Intent(this, LoginActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    })
    // Finishing here also covers the case where the activity's own task was not the one cleared.
    finish()
}
