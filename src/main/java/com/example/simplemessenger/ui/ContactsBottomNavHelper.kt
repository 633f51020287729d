/*
 * Styles the contacts screen's six menu buttons so the chosen tab stands out, and plays a short
 * jitter animation on a single button. applyTabStyle looks up every button and passes each one to
 * applySelected. The button for the chosen tab gets full opacity and a 4% enlargement, and the
 * others are dimmed to 0.58 alpha. playGlitch schedules five posted frames 26 ms apart that nudge
 * the button's position, alpha and scale, and the last frame ends at zero offset, full alpha and
 * the button's base scale.
 */
package com.example.simplemessenger.ui

import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.example.simplemessenger.R

object ContactsBottomNavHelper {
    fun applyTabStyle(activity: AppCompatActivity, tab: ContactsNavTab) {
        // If any of the six buttons is missing from the activity's layout, the method returns
        // before styling any of them.
        val profile = activity.findViewById<ImageButton?>(R.id.btnMenuProfile) ?: return
        val contacts = activity.findViewById<ImageButton?>(R.id.btnMenuContacts) ?: return
        val search = activity.findViewById<ImageButton?>(R.id.btnMenuSearch) ?: return
        val wip = activity.findViewById<ImageButton?>(R.id.btnMenuWip) ?: return
        val blocked = activity.findViewById<ImageButton?>(R.id.btnMenuBlocked) ?: return
        val exit = activity.findViewById<ImageButton?>(R.id.btnMenuExit) ?: return

        applySelected(profile, tab == ContactsNavTab.PROFILE)
        applySelected(contacts, tab == ContactsNavTab.CONTACTS)
        applySelected(search, tab == ContactsNavTab.SEARCH)
        applySelected(wip, tab == ContactsNavTab.WIP)
        applySelected(blocked, tab == ContactsNavTab.BLOCKED)
        applySelected(exit, tab == ContactsNavTab.EXIT)
    }

    private fun applySelected(button: ImageButton, selected: Boolean) {
        val alpha = if (selected) 1.0f else 0.58f
        // Clears any tint so the icon keeps its own colours; selection is shown only through alpha
        // and scale.
        button.imageTintList = null
        button.alpha = alpha
        button.scaleX = if (selected) 1.04f else 1.0f
        button.scaleY = if (selected) 1.04f else 1.0f
    }

    fun playGlitch(button: ImageButton) {
        val density = button.resources.displayMetrics.density
        // Each frame: translationX, translationY, alpha
        val frames = listOf(
            Triple(-2f * density, -1f * density, 0.78f),
            Triple(2f * density, 1f * density, 1.0f),
            Triple(-1f * density, 0f, 0.88f),
            Triple(1.5f * density, -0.5f * density, 1.0f),
            Triple(0f, 0f, 1.0f)
        )
        // Stops a running ViewPropertyAnimator on the button. The frames below are posted
        // callbacks rather than animator steps, so callbacks queued by an earlier call still run.
        button.animate().cancel()
        frames.forEachIndexed { index, (tx, ty, alpha) ->
            button.postDelayed({
                button.translationX = tx
                button.translationY = ty
                button.alpha = alpha
                // Selected buttons keep their enlarged base scale; an unselected one stretched by an
                // earlier frame stays below it.
                val baseScale = if (button.scaleX >= 1.04f) 1.04f else 1f
                // Even frames stretch the icon, e.g. selected gives scaleX 1.07 and scaleY 1.02.
                // Odd frames and the last return to base.
                val stretch = index % 2 == 0 && index < frames.lastIndex
                button.scaleX = if (stretch) baseScale + 0.03f else baseScale
                button.scaleY = if (stretch) baseScale - 0.02f else baseScale
            }, index * 26L)
        }
    }
}
