/*
 * Runs a first-launch flow in four phases: four presentation pages, then an acceptance screen,
 * plus privacy and EULA text screens. These are four ScrollViews, and each show method sets all
 * four visibilities so only one is visible at a time. The field presentationPage holds the current
 * page, and privacyAccepted is loaded through PzJsonManager. The back and up handlers read both to
 * choose the previous screen. Once acceptance is stored, later launches open straight on the
 * privacy text and back leaves normally.
 */
package com.zalvator.dryeyefollowup

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class PrivacyActivity : AppCompatActivity() {
    /**
     * Read from storage in onCreate and read again after the user accepts. When true,
     * onBackPressed outside the presentation pages defers to the default behaviour instead of
     * routing back to the acceptance screen.
     */
    private var privacyAccepted = false
    /**
     * Current presentation page, 1 to 4 once showPresentationPage has run, and 0 before that. The
     * swipe and back handlers step it by one.
     */
    var presentationPage = 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        val pzJson = PzJsonManager(findViewById<LinearLayout>(R.id.backLayout), this)
        // The flag covers the whole window for this activity's lifetime, because nothing here
        // clears it.
        if (pzJson.readPassCodeFromSettings().isNotEmpty()) { // block screenshots when a pass code is set
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        privacyAccepted = pzJson.isPrivacyAccepted()

        val presentationLayout = findViewById<ScrollView>(R.id.presentationLayout)
        // The listener is attached only to presentationLayout, so swipes act only while a
        // presentation page is showing. A left swipe on page 4 opens the acceptance screen instead
        // of a fifth page. A right swipe on page 1 does nothing.
        presentationLayout.setOnTouchListener(object: OnSwipeTouchListener(this) {
            override fun onSwipeLeft() {
                super.onSwipeLeft()
                if (presentationPage < 4) {
                    showPresentationPage(presentationPage + 1)
                } else {
                    showAcceptStuff()
                }
            }
            override fun onSwipeRight() {
                super.onSwipeRight()
                if (presentationPage > 1) {
                    showPresentationPage(presentationPage-1)
                }
            }
        })

        // Users who have already accepted skip the presentation and see the privacy text. Everyone
        // else starts at page 1.
        if (privacyAccepted) {
            showPrivacy()
        } else {
            showPresentationPage(1)
        }
    }

    /**
     * Makes the presentation layout the only visible one and records the page. It highlights the
     * matching indicator dot and fills in the title, text, image and next-button target for that
     * page. A value outside 1 to 4 still hides the other layouts and greys every dot, but it
     * leaves the previous page's content in place.
     */
    fun showPresentationPage(page: Int) {
        findViewById<ScrollView>(R.id.acceptLayout).visibility = View.GONE
        findViewById<ScrollView>(R.id.presentationLayout).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.eulaLayout).visibility = View.GONE
        findViewById<ScrollView>(R.id.privacyLayout).visibility = View.GONE

        presentationPage = page
        findViewById<ImageView>(R.id.page1IndImageView).setImageResource(
            if (page == 1) R.mipmap.page_active else R.mipmap.page_inactive
        )
        findViewById<ImageView>(R.id.page2IndImageView).setImageResource(
            if (page == 2) R.mipmap.page_active else R.mipmap.page_inactive
        )
        findViewById<ImageView>(R.id.page3IndImageView).setImageResource(
            if (page == 3) R.mipmap.page_active else R.mipmap.page_inactive
        )
        findViewById<ImageView>(R.id.page4IndImageView).setImageResource(
            if (page == 4) R.mipmap.page_active else R.mipmap.page_inactive
        )

        // These listeners are set again on every call. setOnClickListener replaces the old
        // listener, so nothing piles up.
        findViewById<ImageView>(R.id.page1IndImageView).setOnClickListener { showPresentationPage(1) }
        findViewById<ImageView>(R.id.page2IndImageView).setOnClickListener { showPresentationPage(2) }
        findViewById<ImageView>(R.id.page3IndImageView).setOnClickListener { showPresentationPage(3) }
        findViewById<ImageView>(R.id.page4IndImageView).setOnClickListener { showPresentationPage(4) }

        val actionBar = supportActionBar
        if (page == 1) {
            // The non-null assertion throws a NullPointerException if the activity has no support
            // action bar. The same holds in every show method here.
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar.title = resources.getString(R.string.presentation_page1_title)

            findViewById<TextView>(R.id.presentationTitleView).text = resources.getString(R.string.presentation_page1_title)
            findViewById<TextView>(R.id.presentationTextView).text = resources.getString(R.string.presentation_page1_text)
            findViewById<ImageView>(R.id.presentationImageView).setImageResource(R.mipmap.ciao1)
            // The next button's listener is replaced on each page, so it always points one page
            // ahead. On page 4 it opens the acceptance screen instead.
            findViewById<Button>(R.id.presentationNextButton).setOnClickListener {
                showPresentationPage(2)
            }
        }
        if (page == 2) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar.title = resources.getString(R.string.presentation_page2_title)

            findViewById<TextView>(R.id.presentationTitleView).text = resources.getString(R.string.presentation_page2_title)
            findViewById<TextView>(R.id.presentationTextView).text = resources.getString(R.string.presentation_page2_text)
            findViewById<ImageView>(R.id.presentationImageView).setImageResource(R.mipmap.ciao2)
            findViewById<Button>(R.id.presentationNextButton).setOnClickListener {
                showPresentationPage(3)
            }
        }
        if (page == 3) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar.title = resources.getString(R.string.presentation_page3_title)

            findViewById<TextView>(R.id.presentationTitleView).text = resources.getString(R.string.presentation_page3_title)
            findViewById<TextView>(R.id.presentationTextView).text = resources.getString(R.string.presentation_page3_text)
            findViewById<ImageView>(R.id.presentationImageView).setImageResource(R.mipmap.ciao3)
            findViewById<Button>(R.id.presentationNextButton).setOnClickListener {
                showPresentationPage(4)
            }
        }
        if (page == 4) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar.title = resources.getString(R.string.presentation_page4_title)

            findViewById<TextView>(R.id.presentationTitleView).text = resources.getString(R.string.presentation_page4_title)
            findViewById<TextView>(R.id.presentationTextView).text = resources.getString(R.string.presentation_page4_text)
            findViewById<ImageView>(R.id.presentationImageView).setImageResource(R.mipmap.ciao4)
            findViewById<Button>(R.id.presentationNextButton).setOnClickListener {
                showAcceptStuff()
            }
        }
    }

    /**
     * Each call resets both check buttons to unticked (tag 0) and disables the accept button.
     * Returning here from page 4 or from the privacy or EULA text therefore discards earlier
     * ticks.
     */
    fun showAcceptStuff() {
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.title = resources.getString(R.string.privacy_title)

        findViewById<ScrollView>(R.id.acceptLayout).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.presentationLayout).visibility = View.GONE
        findViewById<ScrollView>(R.id.eulaLayout).visibility = View.GONE
        findViewById<ScrollView>(R.id.privacyLayout).visibility = View.GONE

        // The tag holds the ticked state as the Int 0 or 1. The comparisons below test it against
        // 1.
        findViewById<ImageButton>(R.id.notYoungCheckButton).tag = 0
        findViewById<ImageButton>(R.id.acceptPrivacyCheckButton).tag = 0
        findViewById<ImageButton>(R.id.notYoungCheckButton).setImageResource(R.mipmap.accept_tick_unchecked)
        findViewById<ImageButton>(R.id.acceptPrivacyCheckButton).setImageResource(R.mipmap.accept_tick_unchecked)
        findViewById<Button>(R.id.acceptStuffButton).isEnabled = false

        findViewById<ImageButton>(R.id.notYoungCheckButton).setOnClickListener {
            acceptButtons(findViewById(R.id.notYoungCheckButton))
        }
        findViewById<ImageButton>(R.id.acceptPrivacyCheckButton).setOnClickListener {
            acceptButtons(findViewById(R.id.acceptPrivacyCheckButton))
        }
        // Tapping either text swaps to that document. For a user who has not accepted, back from
        // there ends up in onBackPressed's last branch, which rebuilds this screen.
        findViewById<TextView>(R.id.acceptPrivacyTextView).setOnClickListener {
            showPrivacy()
        }
        findViewById<TextView>(R.id.acceptEulaTextView).setOnClickListener {
            showEula()
        }

        // Both tags are checked again here, although the button is enabled only when both are 1.
        // The handler stores acceptance, reads the flag back into privacyAccepted, and then calls
        // onBackPressed. With the flag now true, that call reaches super.onBackPressed.
        findViewById<Button>(R.id.acceptStuffButton).setOnClickListener {
            if (findViewById<ImageButton>(R.id.notYoungCheckButton).tag == 1 &&
                    findViewById<ImageButton>(R.id.acceptPrivacyCheckButton).tag == 1
            ) {
                val pzJson = PzJsonManager(findViewById<LinearLayout>(R.id.backLayout), this)
                pzJson.acceptPrivacy()
                privacyAccepted = pzJson.isPrivacyAccepted()
                onBackPressed()
            }
        }
    }

    /**
     * Flips the tag between 0 and 1 and shows the matching tick image. It enables the accept
     * button only when both tags are 1. For example, with notYoung at 1 and privacy at 0 the
     * button stays disabled, and ticking privacy enables it.
     */
    private fun acceptButtons(imageButton: ImageButton) {
        imageButton.tag = if (imageButton.tag == 0) 1 else 0
        imageButton.setImageResource(
                if (imageButton.tag == 0) R.mipmap.accept_tick_unchecked
                else R.mipmap.accept_tick_checked
            )
        findViewById<Button>(R.id.acceptStuffButton).isEnabled =
            (findViewById<ImageButton>(R.id.notYoungCheckButton).tag == 1 &&
                    findViewById<ImageButton>(R.id.acceptPrivacyCheckButton).tag == 1)
    }

    private fun showPrivacy() {
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.title = resources.getString(R.string.privacy_title)

        findViewById<ScrollView>(R.id.acceptLayout).visibility = View.GONE
        findViewById<ScrollView>(R.id.presentationLayout).visibility = View.GONE
        findViewById<ScrollView>(R.id.eulaLayout).visibility = View.GONE
        findViewById<ScrollView>(R.id.privacyLayout).visibility = View.VISIBLE
    }

    private fun showEula() {
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.title = resources.getString(R.string.eula_title)

        findViewById<ScrollView>(R.id.acceptLayout).visibility = View.GONE
        findViewById<ScrollView>(R.id.presentationLayout).visibility = View.GONE
        findViewById<ScrollView>(R.id.eulaLayout).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.privacyLayout).visibility = View.GONE
    }

    /**
     * Sends the toolbar's up arrow through the same routing as the back key. Returning true marks
     * the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * On a presentation page, back steps to the previous page. On page 1 it sends the task to the
     * background instead of finishing. Outside the presentation, an accepted user gets the default
     * back. A user who has not accepted goes from the acceptance screen back to page 4, and from
     * the privacy or EULA text back to the acceptance screen.
     */
    override fun onBackPressed() {
        if (findViewById<ScrollView>(R.id.presentationLayout).visibility == View.VISIBLE) {
            if (presentationPage > 1) {
                showPresentationPage(presentationPage - 1)
            } else {
                // Passing true moves the task behind others even if this is not its root activity.
                // The activity is not finished, so the flow resumes where it was.
                moveTaskToBack(true)
            }
            // The return keeps the acceptance checks below from also running for presentation
            // pages.
            return
        }

        if (privacyAccepted) {
            super.onBackPressed()
        } else if (findViewById<ScrollView>(R.id.acceptLayout).visibility == View.VISIBLE) {
            showPresentationPage(4)
        } else {
            showAcceptStuff()
        }
    }

}
