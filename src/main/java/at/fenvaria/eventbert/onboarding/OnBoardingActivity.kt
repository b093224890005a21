/*
 * Shows an onboarding pager built from an EventApp passed as a JSON string extra, plus optional
 * color strings for the background, titles and text. onCreate decodes the extras and sorts the
 * pages by seqnbr. It then creates one OnBoardingFragment per page, hands them to
 * OnBoardingViewPagerAdapter, and uses a TabLayout to show one dot per page. The fragments
 * themselves call setResult and finish. If the intent has no extras or the app has no onboarding
 * pages, the activity finishes.
 */
package at.fenvaria.eventbert.onboarding

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.EventApp
import at.fenvaria.eventbert.data.OnboardingPage
import at.fenvaria.eventbert.onboarding.ui.main.OnBoardingFragment
import at.fenvaria.eventbert.onboarding.ui.main.OnBoardingViewPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class OnBoardingActivity : AppCompatActivity() {

    /**
     * Updated by the page change listener: currentPage holds the selected index and previousPage
     * holds the one before it.
     */
    private var currentPage = 0
    private var previousPage = 0
    private val fragments: ArrayList<Fragment> = ArrayList()

    var titleColor: String? = null
    var textColor: String? = null
    var backgroundColor: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        val onBoardingViewPagerAdapter = OnBoardingViewPagerAdapter(this, supportFragmentManager)

        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        val tabs = findViewById<TabLayout>(R.id.tabDots)
        tabs.setupWithViewPager(viewPager, true)

        lateinit var onBoardingPages: MutableList<OnboardingPage>
        var eventApp: EventApp? = null

        // finish() only schedules the close, so without extras the code runs on with a null
        // eventApp until the return at the page lookup.
        if(intent != null && intent.extras != null) {
            eventApp = Gson().fromJson(intent.getStringExtra(EVENT_APP), EVENT_APP_TYPE)
            backgroundColor = intent.getStringExtra(ONBOARDING_BACKGROUND_COLOR)
            titleColor = intent.getStringExtra(ONBOARDING_TITLE_COLOR)
            textColor = intent.getStringExtra(ONBOARDING_TEXT_COLOR)
        }else {
            finish()
        }

        // Color.parseColor throws on a null or malformed string, and the catch then keeps the
        // layout's own background.
        try {
            findViewById<CoordinatorLayout>(R.id.onboarding_main_layout).setBackgroundColor(Color.parseColor(backgroundColor))
        } catch (e: Exception) {
        }

        onBoardingPages = eventApp?.onBoarding?.pages ?: run { finish(); return }
        // Keeps every page alive besides the visible one. For a single page this is 0, which
        // ViewPager raises to its minimum of 1.
        viewPager.offscreenPageLimit = onBoardingPages.size - 1

        if (onBoardingPages.size > 1) {
            // Sorts in place by ascending seqnbr, so the order of the JSON list does not matter.
            onBoardingPages.sortBy {it.seqnbr}
        }

        for(page in onBoardingPages){
            val fragment = OnBoardingFragment.newInstance(page.title, page.description, page.image, page.action, titleColor, textColor)
            // The last page's fragment is flagged so that its buttons report FINISH_WITH_RESULT_OK
            // instead of skip.
            if(page == onBoardingPages.last()){
                (fragment as OnBoardingFragment).shouldShowFinishButton = true
            }
            fragments.add(fragment)
        }

        onBoardingViewPagerAdapter.addFragments(fragments)
        viewPager.adapter = onBoardingViewPagerAdapter

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                previousPage = currentPage
                currentPage = position
            }

            override fun onPageScrollStateChanged(state: Int) {
                
            }

        })
    }

    companion object{
        val EVENT_APP_TYPE: Type = object: TypeToken<EventApp>(){}.type

        val EVENT_APP: String = "event_app"

        val ONBOARDING_BACKGROUND_COLOR: String = "background_color"

        val ONBOARDING_TITLE_COLOR: String = "title_color"
        val ONBOARDING_TEXT_COLOR: String = "text_color"

        /**
         * Result codes the fragments pass to setResult: OK when closing from the last page, SKIP
         * when the skip button is pressed on an earlier page.
         */
        val FINISH_WITH_RESULT_OK: Int = 1
        val FINISH_WITH_RESULT_SKIP: Int = -1

    }

}
