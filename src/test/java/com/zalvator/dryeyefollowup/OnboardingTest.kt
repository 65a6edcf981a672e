/*
 * Robolectric tests that walk the app's first run. MainActivity starts PrivacyActivity until the
 * privacy flag is stored, then NavigationActivity until register() has run, and after that shows a
 * nine-button menu. Further tests swipe through the presentation pages with synthetic touch
 * events, compare the navigation tabs for new and registered users, and check that the help panels
 * match the help asset folder. Tests set the privacy flag directly through PzJsonManager to skip
 * earlier steps of this gate.
 */
package com.zalvator.dryeyefollowup

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Opening the app, the presentation and privacy acceptance, navigation, help. */
class OnboardingTest : AppTest() {

    /**
     * Looks up the ids main_button_0 to main_button_8 by name at run time, so each list index
     * equals the id's numeric suffix.
     */
    private fun mainButtons(main: MainActivity) = (0..8).map {
        main.findViewById<ImageButton>(main.resources.getIdentifier("main_button_$it", "id", main.packageName))
    }

    @Test
    fun freshInstallShowsPrivacyThenNavigationThenTheMainMenu() {
        start(MainActivity::class.java)
        // The !! makes the test fail with a NullPointerException if no activity start was
        // recorded.
        assertEquals(PrivacyActivity::class.java.name, nextStarted()!!.component!!.className)

        // Stores acceptance without going through the accept screen, which moves MainActivity's
        // gate on to its second step.
        PzJsonManager(null, app).acceptPrivacy()
        start(MainActivity::class.java)
        assertEquals(NavigationActivity::class.java.name, nextStarted()!!.component!!.className)

        register()
        val main = start(MainActivity::class.java)
        // Once registered, MainActivity starts nothing else, and all 9 buttons must be both
        // visible and enabled.
        assertNull(nextStarted())
        assertEquals(9, mainButtons(main).count { it.visibility == View.VISIBLE && it.isEnabled })
        // The clinic's logo is fetched and shown.
        waitUntil { main.findViewById<View>(R.id.logoBottomImageView).visibility == View.VISIBLE }

        // A button locks the menu and opens its screen after 100 ms; button 0 opens the exams.
        click(mainButtons(main)[0])
        assertEquals(ExamsListActivity::class.java.name, nextStarted()!!.component!!.className)
        // After button 0 is clicked, button 1 is disabled. This is the menu lock described above.
        assertFalse(mainButtons(main)[1].isEnabled)
    }

    @Test
    fun presentationPagesSwipeAndAcceptance() {
        val privacy = start(PrivacyActivity::class.java)
        val title = privacy.findViewById<TextView>(R.id.presentationTitleView)
        assertEquals(app.getString(R.string.presentation_page1_title), title.text)

        click(privacy.findViewById<Button>(R.id.presentationNextButton))
        assertEquals(app.getString(R.string.presentation_page2_title), title.text)
        // The drawable's shadow gives the resource it was created from, so the page-2 dot is
        // checked to be page_active.
        val dot2 = shadowOf(privacy.findViewById<ImageView>(R.id.page2IndImageView).drawable).createdFromResId
        assertEquals(R.mipmap.page_active, dot2)

        val presentation = privacy.findViewById<View>(R.id.presentationLayout)
        fling(presentation, 300f)        // right: back to page 1
        assertEquals(app.getString(R.string.presentation_page1_title), title.text)
        // Here dy (300) exceeds dx (280), and the page must stay on page 1.
        fling(presentation, 280f, 300f)  // mostly vertical: no page change
        assertEquals(app.getString(R.string.presentation_page1_title), title.text)
        // From page 1, three left flings reach page 4. The fourth fling, on the next lines, leaves
        // the pages for acceptLayout.
        repeat(3) { fling(presentation, -300f) }
        assertEquals(app.getString(R.string.presentation_page4_title), title.text)
        fling(presentation, -300f)       // left on page 4: the accept screen
        assertEquals(View.VISIBLE, privacy.findViewById<View>(R.id.acceptLayout).visibility)

        val accept = privacy.findViewById<Button>(R.id.acceptStuffButton)
        click(privacy.findViewById(R.id.notYoungCheckButton))
        // With only one of the two boxes ticked, the accept button stays disabled.
        assertFalse(accept.isEnabled)
        click(privacy.findViewById(R.id.acceptPrivacyCheckButton))
        assertTrue(accept.isEnabled)
        click(privacy.findViewById(R.id.acceptPrivacyTextView))
        assertEquals(View.VISIBLE, privacy.findViewById<View>(R.id.privacyLayout).visibility)
        privacy.onBackPressed()
        click(privacy.findViewById(R.id.acceptEulaTextView))
        assertEquals(View.VISIBLE, privacy.findViewById<View>(R.id.eulaLayout).visibility)
        privacy.onBackPressed()
        // Back to the accept screen, ticks cleared.
        assertFalse(accept.isEnabled)
        assertFalse(PzJsonManager(null, app).isPrivacyAccepted())
        click(privacy.findViewById(R.id.notYoungCheckButton))
        click(privacy.findViewById(R.id.acceptPrivacyCheckButton))
        click(accept)
        assertTrue(PzJsonManager(null, app).isPrivacyAccepted())
        // Accepting stores the flag and finishes PrivacyActivity.
        assertTrue(privacy.isFinishing)
    }

    /** A quick fling across the view by dx to the right (negative: left) and dy down. */
    private fun fling(view: View, dx: Float, dy: Float = 0f) {
        // All three events share down time t and start at (320, 100). The move is at t+20 and
        // halfway along; the up is at t+40 at the full offset. For example, dx = -300 ends at (20,
        // 100).
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 320f, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 320f + dx / 2, 100f + dy / 2, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 320f + dx, 100f + dy, 0))
        idle()
    }

    @Test
    fun navigationTabsForNewAndRegisteredUsers() {
        PzJsonManager(null, app).acceptPrivacy()
        // With privacy accepted but no registration, NavigationActivity at once starts
        // HelpActivity and offers the DEQ5 and Register tabs.
        val controller = open(NavigationActivity::class.java)
        val navigation = controller.get()
        assertEquals(HelpActivity::class.java.name, nextStarted()!!.component!!.className)
        val menu = navigation.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu
        assertTrue(menu.findItem(R.id.pageDEQ5) != null && menu.findItem(R.id.pageRegister) != null)

        // Each page returns its index; the host opens that page.
        shadowOf(navigation).receiveResult(helpPage(navigation), 1, null)
        assertEquals(MapsActivity::class.java.name, nextStarted()!!.component!!.className)
        shadowOf(navigation).receiveResult(helpPage(navigation), 2, null)
        val deq5 = nextStarted()!!
        assertEquals(QuestionnaireActivity::class.java.name, deq5.component!!.className)
        // The default of 0 makes a missing SBMQuestionnaireType extra fail the check.
        assertEquals(1, deq5.getIntExtra("SBMQuestionnaireType", 0))
        shadowOf(navigation).receiveResult(helpPage(navigation), 3, null)
        assertEquals(RegistrationActivity::class.java.name, nextStarted()!!.component!!.className)

        register()
        val registered = start(NavigationActivity::class.java)
        val registeredMenu = registered.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu
        // After register(), the DEQ5 and Register tabs are removed and a Store tab appears.
        assertNull(registeredMenu.findItem(R.id.pageDEQ5))
        assertNull(registeredMenu.findItem(R.id.pageRegister))
        assertTrue(registeredMenu.findItem(R.id.pageStore) != null)
    }

    /** The page that the host opened first; each page's result comes back for it. */
    private fun helpPage(activity: NavigationActivity) =
        android.content.Intent(activity, HelpActivity::class.java)

    @Test
    fun helpShowsOnePanelAnArticleAndOpensIt() {
        val help = start(HelpActivity::class.java)
        val panels = help.findViewById<LinearLayout>(R.id.mainLayout)
        // Counts assets under help whose ".html" occurs after position 0, so a file named just
        // ".html" is not counted.
        val articles = app.assets.list("help")!!.filter { it.indexOf(".html") > 0 }
        // Drops children that yield no text, so the comparison is one panel per article.
        val panelTexts = (0 until panels.childCount).map { texts(panels.getChildAt(it)) }.filter { it.isNotEmpty() }
        assertEquals(articles.size, panelTexts.size)
        assertEquals("What is dry eye?", panelTexts[0][0])
        // An intro over 120 characters is cut to 117 and "...".
        assertEquals(120, panelTexts[0][1].length)
        assertTrue(panelTexts[0][1].endsWith("..."))
        assertEquals("Small habits help: blink often at the screen, take breaks & keep the air moist.", panelTexts[1][1])

        // Flattens one level of nested LinearLayouts in the first panel and takes the first
        // Button. The call to first throws if the panel has none.
        val findOutMore = (panels.getChildAt(0) as LinearLayout).let { panel ->
            (0 until panel.childCount).map { panel.getChildAt(it) }.flatMap { if (it is LinearLayout) (0 until it.childCount).map(it::getChildAt) else listOf(it) }
                .first { it is Button }
        }
        click(findOutMore)
        val web = nextStarted()!!
        assertEquals(WebviewActivity::class.java.name, web.component!!.className)
        // The first panel opens the first article, help/01.html, as an asset URL.
        assertEquals("file:///android_asset/help/01.html", web.getStringExtra("SBMPageUrl"))
        // Starts WebviewActivity with that intent to check that it opens.
        start(WebviewActivity::class.java, web)
    }
}
