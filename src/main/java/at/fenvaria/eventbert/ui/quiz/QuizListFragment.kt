/*
 * Shows a list of quizzes passed in as JSON, pairs each quiz with any result saved for it in
 * default shared preferences, and opens a tapped quiz as a child fragment of MainActivity. The
 * toolbar takes its title from the arguments and can show a back arrow tinted with the synced
 * styling. It is restyled on resume when the new-data flag is set, and whenever a styling sync
 * finishes, through a callback registered in onCreate and removed in onDestroy. On each resume, a
 * quiz id saved under the navigation-target key is opened by simulating a click on its row, and
 * the saved id is then cleared.
 */
package at.fenvaria.eventbert.ui.quiz

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.quiz.QuizListViewAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import retrofit2.Call
import retrofit2.Response

class QuizListFragment : Fragment(), StylingSyncCallback {
    companion object {
        /**
         * Gson type token used to parse the JSON list argument into Quiz objects.
         */
        val QUIZ_LIST_TYPE = object : TypeToken<List<Quiz>>() {}.type
        val QUIZ_LIST = "quiz_list"
        val TITLE = "title"
        /**
         * The adapter lives in the companion object, so all instances of this fragment share it,
         * and each onCreateView replaces it.
         */
        lateinit var listAdapter: QuizListViewAdapter
        val FRAGMENT_BACK = "showBackButton"
        val QUIZ_LIST_NAVIGATION_TARGET = "quiz_list_navigation_target"

        /**
         * quizList must be the JSON of a list of Quiz; a null fragmentBack is stored as false,
         * which hides the back arrow.
         */
        fun newInstance(
            quizList: String,
            title: String?,
            fragmentBack: Boolean?
        ): QuizListFragment {
            val fragment = QuizListFragment()
            val args = Bundle()
            args.putString(QUIZ_LIST, quizList)
            args.putString(TITLE, title)
            args.putBoolean(FRAGMENT_BACK, fragmentBack ?: false)

            fragment.arguments = args
            return fragment
        }
    }

    lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(this::class.java.simpleName, "onCreate")
        SyncManager.registerStylingCallBack(this)
        // If the cast to MainActivity or the logging throws, the error is printed and ignored, so
        // fragment creation still completes.
        try {
            (requireActivity() as MainActivity).logFirebaseEvent(getString(R.string.fa_quiz_list_openend))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.quiz_list_fragment, container, false)
        val title = arguments?.getString(TITLE)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(toolbar, title)

        arguments?.let {
            toolbar.title = it.getString(TITLE)
            if (it.getBoolean(FRAGMENT_BACK) == true) {
                val drawable = ResourcesCompat.getDrawable(
                    resources, R.drawable.baseline_arrow_back, null
                );
                // The arrow is tinted only once styling has synced; navBarTintColor must be a
                // string Color.parseColor accepts, or the call throws here.
                if (SyncManager.styling != null) {
                    // BlendModeColorFilter exists only from API 29 (Q), so older versions use
                    // setColorFilter with the equivalent PorterDuff SRC_ATOP mode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        drawable?.colorFilter = BlendModeColorFilter(
                            Color.parseColor(
                                SyncManager.styling?.navBarTintColor
                            ), BlendMode.SRC_ATOP
                        )
                    } else {
                        drawable?.setColorFilter(
                            Color.parseColor
                                (SyncManager.styling?.navBarTintColor), PorterDuff.Mode.SRC_ATOP
                        )
                    }
                }
                toolbar.navigationIcon = drawable
                toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
                toolbar.setNavigationOnClickListener(View.OnClickListener {
                    requireActivity().onBackPressed()
                })
            }
        }
        val gson = Gson()
        // The argument is expected to hold a JSON list; the loop below uses the parsed list as
        // non-null.
        val quizList =
            gson.fromJson<ArrayList<Quiz>>(arguments?.getString(QUIZ_LIST), QUIZ_LIST_TYPE)
        val quizResultList = ArrayList<QuizResult>()
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        for (quiz in quizList) {
            // The key is QUIZ_RESULT_KEY formatted with the quiz id. A quiz with no saved result,
            // or an unparsable one, adds nothing, so quizResultList can be shorter than quizList
            // and is not index-aligned with it.
            val key = String.format(QuizFragment.QUIZ_RESULT_KEY, quiz.id)
            quizResultStringToQuizResult(preferences.getString(key, null))?.let { quizResult ->
                quizResultList.add(quizResult)
            }
        }
        listView = view.findViewById<ListView>(R.id.quizListView)
        listAdapter = QuizListViewAdapter(
            activity as Context, R.layout.quiz_list_fragment, quizList, quizResultList
        )
        listView.adapter = listAdapter

        // The row's Quiz is serialized back to JSON and passed with its title to QuizFragment,
        // which is opened as a child fragment.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val quiz = listAdapter.getItem(position) as Quiz
            val quizString = gson.toJson(quiz)
            (activity as MainActivity).addChildFragment(
                QuizFragment.newInstance(
                    quiz.title, quizString,
                    true, requireContext()
                )
            )
        }

        return view
    }

    // Opens the quiz stored as pending navigation target, then clears the target.
    private fun checkAndOpenSavedNavigationTarget() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // -1 is the "no target" value, so a quiz whose id is -1 can never be opened this way.
        val quizId = prefs.getLong(QUIZ_LIST_NAVIGATION_TARGET, -1)
        if (quizId != -1L) {
            Log.d(this::class.java.simpleName, "checkAndOpenSavedNavigationTarget quizId: $quizId")
            val quizList = listAdapter.quizList
            for (quiz in quizList) {
                if (quiz.id == quizId) {
                    // The adapter position is used as the child index, which matches only while
                    // the visible rows start at position 0. If clickedView is null,
                    // performItemClick still passes the position to the click listener, which
                    // ignores the view.
                    val position: Int = listAdapter.getPosition(quiz)
                    val clickedView: View? = listView?.getChildAt(position)
                    listView?.performItemClick(
                        clickedView,
                        position,
                        listAdapter.getItemId(position)
                    )
                    // The target is removed only when a matching quiz is found; an id that is not
                    // in this list stays saved for later resumes.
                    prefs.edit().remove(QUIZ_LIST_NAVIGATION_TARGET).apply()
                }

            }

        }
    }

    override fun onResume() {
        // When the new-data flag is set, the toolbar is restyled once and the flag is cleared, so
        // later resumes skip this step.
        if (PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean(PreferenceHelper.NEW_DATA_KEY, false)
        ) {
            (getActivity() as MainActivity).setToolbarStyle(getView()?.findViewById<Toolbar>(R.id.toolbar)!!)
            PreferenceHelper.removeNewDataFlag(requireContext())
        }
        // Runs on every resume, after onCreateView has set up listAdapter and listView, which this
        // method relies on.
        checkAndOpenSavedNavigationTarget()
        super.onResume()
    }

    override fun onDestroy() {
        SyncManager.deregisterStylingCallback(this)
        super.onDestroy()
    }

    private fun quizResultStringToQuizResult(quizResultString: String?): QuizResult? {
        val gson = Gson()
        // A null string means no result is stored; malformed JSON is caught and also returns null,
        // so one bad entry does not break the list.
        if (quizResultString == null) return null
        try {
            return gson.fromJson<QuizResult>(quizResultString, QuizFragment.QUIZ_RESULT_TYPE)
        } catch (ex: Exception) {
            return null
        }
    }

    override fun onStylingSyncSucess(call: Call<List<Styling>>, response: Response<List<Styling>>) {
        // The sync callback can arrive while the fragment is detached or has no view, so both are
        // checked before the toolbar is looked up.
        if (getActivity() != null && getView() != null) {
            (getActivity() as MainActivity).setToolbarStyle(getView()?.findViewById<Toolbar>(R.id.toolbar)!!)
        }
    }

    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {
        // A failed sync also restyles the toolbar, applying whatever styling is currently held.
        if (getActivity() != null && getView() != null) {
            (getActivity() as MainActivity).setToolbarStyle(getView()?.findViewById<Toolbar>(R.id.toolbar)!!)
        }
    }
}
