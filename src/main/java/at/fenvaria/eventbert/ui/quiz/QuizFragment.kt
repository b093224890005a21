/*
 * Runs a quiz by swapping a start screen and one screen per challenge inside a single container.
 * The quiz does not travel in the arguments: newInstance writes its JSON to a shared preference,
 * and onCreate and onCreateView read it back and parse it with Gson. onResume loads or creates the
 * stored result, then either resumes at the next unanswered challenge or shows the start screen.
 * The child screens report progress through the two listener callbacks. The toolbar back arrow
 * either pauses a running challenge or leaves the fragment, depending on which child is showing.
 */
package at.fenvaria.eventbert.ui.quiz

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.LocationServiceManager
import at.fenvaria.eventbert.util.quiz.QuestionAnsweredListener
import at.fenvaria.eventbert.util.quiz.QuizStartedListener

import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.util.Date

class QuizFragment : Fragment(), QuizStartedListener,
    QuestionAnsweredListener {

    /**
     * The child that is shown now, if any. Back navigation and onStop check its type, and the show
     * methods remove it before adding the next one.
     */
    var currentChildFragment: Fragment? = null

    val TAG = this::class.java.simpleName

    var quiz: Quiz? = null
    var quizResult: QuizResult? = null
    var title: String? = null
    var serializedQuiz: String? = null
    /**
     * Whether the start screen offers a back arrow. When it does, pressing that arrow on the start
     * screen leaves the fragment.
     */
    var fragmentBack = false

    companion object {
        val QUIZ_TYPE: Type = object : TypeToken<Quiz>() {}.getType()
        val QUIZ_RESULT_TYPE: Type = object : TypeToken<QuizResult>() {}.getType()
        val CURRENT_QUIZ_KEY_QUIZ_FRAGMENT = "current_quiz_key_quiz_fragment"
        /**
         * Filled in with the quiz id through String.format, so each quiz keeps its own paused
         * flag.
         */
        val QUIZ_PAUSED = "quiz_paused_%d"
        /**
         * Filled in with the quiz id, so each quiz keeps its own stored result JSON.
         */
        val QUIZ_RESULT_KEY = "quiz_result_%d"
        val CURRENT_QUIZ_LINK = "current_universal_link"
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"
        val QUIZ = "quiz"
        val PERMISSION_REQUEST_FINE_LOCATION = 1
        val PERMISSION_REQUEST_COARSE_LOCATION = 2

        /**
         * Only the title and back flag go into the arguments. The quiz JSON goes under one fixed
         * preference key, so a newer instance overwrites the quiz that every earlier instance
         * reads. A null fragmentBack is stored as false.
         */
        fun newInstance(title: String?, serializedQuiz: String, fragmentBack: Boolean?,
                        context: Context): QuizFragment {
            val fragment = QuizFragment()
            val args = Bundle()
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            args.putString(TITLE, title)

            preferences.edit().putString(CURRENT_QUIZ_KEY_QUIZ_FRAGMENT, serializedQuiz).apply()
            args.putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
            fragment.arguments = args
            return fragment
        }

    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "onCreateView")

        val view = inflater.inflate(
                R.layout.quiz_controller_layout,
                container,
                false
        )

        this.title = arguments?.getString(TITLE)
        // Defaults to true when the key is absent. If the fragment has no arguments at all, the !!
        // throws.
        this.fragmentBack = arguments?.getBoolean(FRAGMENT_BACK, true)!!


        // A missing or empty title becomes "Quiz". A non-null quiz title below replaces either
        // one.
        if(title == null || title!!.isEmpty()) {
            this.title = "Quiz"
        }

        val toolbar = view.findViewById<Toolbar>(R.id.fragment_quiz_toolbar)
        showBackButton(this.fragmentBack)

        BigImageViewer.initialize(GlideImageLoader.with(activity?.applicationContext))
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // When the key is missing, the empty default string is parsed. The title check below uses
        // safe calls, so it copes with a null quiz.
        this.serializedQuiz = preferences.getString(CURRENT_QUIZ_KEY_QUIZ_FRAGMENT, "")

        this.quiz = Gson().fromJson(serializedQuiz, QUIZ_TYPE)

        if (this.quiz?.title != null) {
            this.title = this.quiz?.title
        }
        (activity as MainActivity).setToolbarStyle(toolbar, this.title)

        return view
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        // Reads the quiz before any view exists, so that onResume and the callbacks have it. Any
        // parse failure, or an analytics failure such as a null title hitting !!, is only printed.
        try {
            this.serializedQuiz = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString(CURRENT_QUIZ_KEY_QUIZ_FRAGMENT, "")
            this.quiz = Gson().fromJson(serializedQuiz, QUIZ_TYPE)
            val activity = requireActivity() as MainActivity
            activity.logFirebaseEvent(getString(R.string.fa_quiz_opened), quiz!!.id,
                    quiz!!.title!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        Log.d(TAG, "onResume")
        LocationServiceManager.stopService(requireContext())
        // Holds an in-memory result. The callbacks below change its startDate, but this class
        // never writes it back to preferences.
        this.quizResult = loadOrCreateQuizResult()

        // Resumes only a quiz that was started, is not finished and is not paused. The number of
        // answers is the next index: with 2 answers stored, challenge 2 opens.
        if (this.quizResult!!.startDate != null && this.quizResult!!.endDate == null && !isQuizPaused()) {
            Log.d(TAG, "resumingQuiz")
            onQuizStarted(quizResult!!.answers.size)
        } else {
            Log.d(TAG, "showQuizStartFragment")
            showQuizStartFragment(false)
        }
        // Publishes the link to the open quiz while it is visible. Completion removes it again.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(CURRENT_QUIZ_LINK, universalQuizLink).apply()

        super.onResume()
    }

    override fun onStop() {
        // When the app leaves the foreground during an unpaused challenge, location tracking moves
        // to the background service. onResume stops that service again.
        if (currentChildFragment != null && currentChildFragment is QuizChallengeFragment && !isQuizPaused()) {
            (currentChildFragment as QuizChallengeFragment).startLocationBackgroundService()
        }
        super.onStop()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        currentChildFragment = null
        super.onDestroy()
    }

    /**
     * Server base URL plus "quiz/" plus the id. A null quiz puts the text "null" at the end.
     */
    private val universalQuizLink: String
        get() {
            return SyncManager.getCurrentUrl(requireContext()) + "quiz/" + this.quiz?.id
        }

    private fun resetUniversalQuizLink(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(CURRENT_QUIZ_LINK).apply()
    }

    override fun onQuizStarted(challengeIndex: Int) {
        Log.d(TAG, "onQuizStarted with challenge index: $challengeIndex")

        // Only index 0 counts as a fresh start for analytics, so a quiz resumed at a later index
        // logs nothing here.
        if (challengeIndex == 0) {
            try {
                val activity = requireActivity() as MainActivity
                activity.logFirebaseEvent(getString(R.string.fa_quiz_started),
                        quiz!!.id, quiz!!.title!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // If challenges are null or empty, nothing is shown and the current child stays.
        if (quiz?.challenges != null && quiz?.challenges?.size!! > 0) {
            val universalLink = universalQuizLink
            showChallengeFragment(challengeIndex)
        }
    }

    override fun onQuestionAnswered(challengeIndex: Int) {
        Log.d(TAG, "onQuestionAnswered with challenge index: $challengeIndex")

        // With 3 challenges, answering index 1 opens index 2. Answering index 2 gives nextIndex 3,
        // which equals the size, so the quiz is complete.
        val nextIndex = challengeIndex + 1
        if (nextIndex < quiz!!.challenges!!.size) {
            // The start time is stamped on the first advance, but only if no start date was
            // loaded.
            if (quizResult!!.startDate == null) {
                quizResult!!.startDate = Date()
            }
            showChallengeFragment(nextIndex)
        } else {
            try {
                val activity = requireActivity() as MainActivity
                activity.logFirebaseEvent(getString(R.string.fa_quiz_completed),
                        quiz!!.id, quiz!!.title!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            resetUniversalQuizLink(requireContext())
            // On completion the arrow is removed unless back navigation was requested. The start
            // screen then shows results, and the in-progress flag is cleared.
            if (!fragmentBack) {
                hideBackButton()
            }
            showQuizStartFragment(true)
            SyncFlagManager.removeQuizInProgressFlag(requireContext())
        }
    }

    private fun showChallengeFragment(challengeIndex: Int) {
        try {
            val challenge = quiz!!.challenges!![challengeIndex]
            val activity = requireActivity() as MainActivity
            activity.logFirebaseEvent(getString(R.string.fa_quiz_challenge_started),
                    challenge.id, challenge.title)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The child gets the same quiz JSON and its index, and it reports back through
        // onQuestionAnswered.
        val fragment =
            QuizChallengeFragment.newInstance(serializedQuiz!!, challengeIndex, requireContext())
        fragment.challengeAnsweredListener = this

        // The old child is removed in its own transaction, ahead of the replace.
        if (currentChildFragment != null) {
            childFragmentManager
                .beginTransaction()
                .remove(currentChildFragment!!)
                .commit()
        }
        currentChildFragment = fragment
        childFragmentManager
            .beginTransaction()
            .replace(R.id.quizFragmentContainer, fragment)
            .commit()
        // The arrow is always shown during a challenge, because it is the way to pause.
        showBackButton(true)
    }

    private fun showQuizStartFragment(shouldShowResults: Boolean) {
        Log.d(TAG, "in showQuizStartFragment")
        // shouldShowResults is true only on the completion path.
        val fragment = QuizStartFragment.newInstance(serializedQuiz!!, requireContext(), shouldShowResults)
        fragment.quizStartListener = this

        if (currentChildFragment != null) {
            childFragmentManager
                .beginTransaction()
                .remove(currentChildFragment!!)
                .commit()
        }
        currentChildFragment = fragment
        childFragmentManager
            .beginTransaction()
            .replace(R.id.quizFragmentContainer, fragment)
            .commit()
        // Passing false adds nothing and removes nothing, so an arrow that is already shown stays.
        showBackButton(fragmentBack)
    }

    private fun loadOrCreateQuizResult(): QuizResult {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // maxPoints is the sum of the challenge points. Challenges worth 10, 20 and 5 give 35.
        var maxPoints = 0
        for (challenge in quiz!!.challenges!!) {
            maxPoints += challenge.points
        }
        val serializedQuizResult = preferences.getString(String.format(QUIZ_RESULT_KEY, quiz!!.id), null)
        // No stored result means a new, empty result sized to the challenge count.
        if (serializedQuizResult == null) {
            val quizResult = QuizResult(quiz!!.id, quiz!!.challenges!!.size)
            quizResult.maxPoints = maxPoints
            return quizResult
        }
        val gson = Gson()
        try {
            val quizResult: QuizResult = gson.fromJson(serializedQuizResult, QUIZ_RESULT_TYPE)
            quizResult.maxPoints = maxPoints
            return quizResult
        } catch (exp: Exception) {
            // Stored JSON that cannot be parsed is replaced with a new result; the stored text is
            // left as it is.
            return QuizResult(quiz!!.id, quiz!!.challenges!!.size)
        }
    }

    private fun hideBackButton() {
        val toolbar = view?.findViewById<Toolbar>(R.id.fragment_quiz_toolbar)
        toolbar?.setNavigationIcon(null)
    }

    /**
     * Only ever adds and tints the arrow. Removing it is left to hideBackButton.
     */
    private fun showBackButton(showBackNavigation: Boolean) {
        if (showBackNavigation) {
            val backDrawable = ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)

            // The arrow is tinted only when styling exists, using its navBarTintColor string
            // through Color.parseColor. Android Q and later use BlendModeColorFilter, and older
            // versions use the PorterDuff overload.
            if(SyncManager.getStyling() != null) {
                //Change color depending on API level due to SDK compatibility
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    if (backDrawable != null) {
                        backDrawable.colorFilter = BlendModeColorFilter(Color.parseColor(SyncManager.getStyling()?.navBarTintColor),
                            BlendMode.SRC_ATOP)
                    }
                } else {
                    if (backDrawable != null) {
                        backDrawable.setColorFilter(Color.parseColor(SyncManager.getStyling()?.navBarTintColor), PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }
            val toolbar = view?.findViewById<Toolbar>(R.id.fragment_quiz_toolbar)
            toolbar?.setNavigationIcon(backDrawable)
            toolbar?.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
            // The listener is installed again each time the arrow is shown. What a click does
            // depends on the type of the current child.
            toolbar?.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Log.d(TAG, "onNavigationClickListener")
                    if (currentChildFragment != null && currentChildFragment is QuizChallengeFragment) {
                        Log.d(TAG, "backPressed")
                        try {
                            val challenge = (currentChildFragment as QuizChallengeFragment).currentChallenge
                            val mainActivity = requireActivity() as MainActivity
                            mainActivity.logFirebaseEvent(
                                    getString(R.string.fa_quiz_challenge_paused),
                                    challenge.id,
                                    challenge.title
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        (currentChildFragment as QuizChallengeFragment).also {
                            // Pausing clears the in-progress flag, stops location and beacon
                            // tracking, marks the quiz paused and cancels the pending
                            // notification. It then shows the start screen without results, so the
                            // next onResume does not resume the challenge.
                            SyncFlagManager.removeQuizInProgressFlag(requireContext())
                            it.stopLocationUpdates()
                            it.stopBeaconRanging()
                            it.setQuizPaused(true)
                            it.cancelLocationReachedNotification()
                            if (!fragmentBack) {
                                hideBackButton()
                            }
                            showQuizStartFragment(false)
                        }
                    } else if (currentChildFragment != null && currentChildFragment is QuizStartFragment) {
                        // On the start screen the arrow does nothing unless back navigation was
                        // requested.
                        if(fragmentBack) {
                            requireActivity().onBackPressed()
                        }
                    }
                }
            })
        }
    }

    /**
     * Reads this quiz's paused flag and defaults to false when none is stored. It throws if the
     * quiz is null.
     */
    private fun isQuizPaused(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        return preferences.getBoolean(String.format(QUIZ_PAUSED, quiz!!.id), false)
    }
}
