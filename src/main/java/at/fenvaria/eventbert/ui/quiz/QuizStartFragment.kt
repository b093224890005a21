/*
 * Shows a quiz's start screen: title, text and header image, a summary of the saved result, and a
 * start, continue or restart button. The quiz arrives as JSON in shared preferences, and its
 * result is stored as JSON under a per-quiz key built from QuizFragment.QUIZ_RESULT_KEY.
 * loadOrCreateQuizResult reads that result and saveQuizResults writes it back, so the in-memory
 * quizResult mirrors that stored entry. Each button writes a start date and then tells
 * quizStartListener which answer index to begin at. When the fragment is opened with results
 * requested, it scores the answers, marks the result ended and may start a highscore upload
 * through a child HighscoreUploadFragment.
 */
package at.fenvaria.eventbert.ui.quiz

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.Highscore
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.quiz.ManualHighscoreUploadClickListener
import at.fenvaria.eventbert.util.quiz.QuizStartedListener

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.util.Calendar
import java.util.Date
import java.util.Locale

class QuizStartFragment : Fragment(), ManualHighscoreUploadClickListener {
    val TAG = this::class.java.simpleName

    /**
     * Parsed in onCreateView; loadOrCreateQuizResult and every button handler dereference it and
     * its challenges with !!, so it must be set before any of them runs.
     */
    internal var quiz: Quiz? = null

    internal var quizHeaderImage: ImageView? = null
    var quizRestartDialog: AlertDialog? = null
    private var quizHighscoreUploadDialog: AlertDialog? = null

    private var quizTitleTextView: TextView? = null
    private var quizTextView: TextView? = null
    private var quizRestartButton: TextView? = null
    private var quizStartButton: TextView? = null
    private var quizResultLayout: ConstraintLayout? = null
    private var quizResultTitle: TextView? = null
    private var quizResultDate: TextView? = null
    private var quizResultImage: ImageView? = null
    private var quizResultImagePatch: ConstraintLayout? = null
    private var quizResultPointsLayout: ConstraintLayout? = null
    private var quizResultPointsText: TextView? = null
    private var quizResultTimeLayout: ConstraintLayout? = null
    private var quizResultTimeText: TextView? = null
    private var quizResultTimeIcon: ImageView? = null
    private var quizHighscoreLayout: ConstraintLayout? = null
    /**
     * Read from the SHOW_RESULTS argument; when true, onCreateView scores the quiz once.
     */
    private var shouldShowResults = false
    /**
     * In-memory copy of the stored result; reloaded in onResume and replaced whenever a restart
     * deletes the stored entry.
     */
    private var quizResult: QuizResult? = null

    /**
     * Glide hands the header bitmap to this listener instead of loading it straight into
     * quizHeaderImage; the listener is built with this fragment.
     */
    val requestListener: RequestListener<Bitmap> = QuizStartFragmentRequestListenerClosure(this)

    /**
     * Receives the answer index to start from: 0 for a new or restarted run, or the number of
     * answers already given when continuing.
     */
    var quizStartListener: QuizStartedListener? = null

    companion object {
        /**
         * Gson type token used to parse the quiz JSON held in shared preferences.
         */
        val QUIZ_TYPE: Type = object : TypeToken<Quiz>() {}.type

        val QUIZ: String = "quiz"
        val CURRENT_QUIZ_KEY_QUIZ_START_FRAGMENT =
            "current_quiz_key_quiz_start_fragment"
        val SHOW_RESULTS: String = "show_results"

        val RESULT_DATE_FORMAT = "dd.MM.yyyy, HH:mm"

        /**
         * The quiz JSON goes into one shared-preferences slot rather than the argument bundle, so
         * a later call overwrites the quiz that any existing instance reads the next time it
         * builds its view; only the show-results flag travels in the arguments.
         */
        fun newInstance(serializedQuiz: String, context: Context, shouldShowResults: Boolean) : QuizStartFragment {
            val quizStartFragment = QuizStartFragment()
            val args = Bundle()
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPrefs.edit()
            editor.putString(CURRENT_QUIZ_KEY_QUIZ_START_FRAGMENT, serializedQuiz).apply()

            args.putBoolean(SHOW_RESULTS, shouldShowResults)
            quizStartFragment.arguments = args
            return quizStartFragment
        }
    }

    override fun onDestroy() {
        // Drops the views inside the results layout of a still-attached view before the fragment
        // goes away.
        view?.findViewById<ConstraintLayout>(R.id.resultsLayout)?.removeAllViews()

        // Releases the listener so the fragment no longer holds a reference to whatever started
        // the quiz.
        quizStartListener = null
        quizTextView = null
        quizTitleTextView = null
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "onCreateView")
        val root =
            inflater.inflate(R.layout.quiz_start_layout_new, container, false)

        // An empty default string makes Gson return null, leaving quiz null;
        // loadOrCreateQuizResult below then fails on its !! check.
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val quizJSON = sharedPrefs.getString(
            CURRENT_QUIZ_KEY_QUIZ_START_FRAGMENT,
            ""
        )
        val gson = Gson()
        // The quiz must be parsed before the result is loaded, because the result's key, challenge
        // count and max points all come from it.
        quiz = gson.fromJson<Quiz>(quizJSON, QUIZ_TYPE)

        // Throws if the fragment was created without arguments; newInstance always sets them.
        shouldShowResults = arguments?.getBoolean(SHOW_RESULTS, false)!!

        // check if quiz was started already -> show result?
        quizResult = loadOrCreateQuizResult()

        // Views must be bound before setQuizHeader writes into them.
        initViews(root)
        setQuizHeader()

        Log.d(TAG, "shouldShowResults: $shouldShowResults")
        if (shouldShowResults) {
            // The flag is removed so that recreating the view, for example after rotation, does
            // not score the quiz and set a new end date a second time.
            arguments?.remove(SHOW_RESULTS)
            Log.d(TAG, "shouldShowResults - evaluateAndShowResults")
            // quiz ended -> show result!
            evaluateAndShowResults()
        }

        return root
    }

    override fun onResume() {
        Log.d(TAG, "onResume")

        // Reloaded on every resume so that answers or an end date saved elsewhere under the same
        // key appear on this screen.
        quizResult = loadOrCreateQuizResult()

        showResultLayout(quizResult!!)
        setQuizStartButton()
        super.onResume()
    }

    override fun onPause() {
        Log.d(TAG, "onPause")

        // Dismissing here keeps the dialogs from outliving the window they were attached to.
        quizHighscoreUploadDialog?.dismiss()
        quizRestartDialog?.dismiss()

        super.onPause()
    }

    /**
     * Computes elapsed time from startDate to endDate, or to now while the quiz is still running;
     * startDate must be set. For example, 5,400,000 ms gives 1 complete hour and (5,400,000 −
     * 3,600,000) / 60,000 = 30 minutes. The hour part is left out when zero, and under one minute
     * the "less than one minute" text replaces the minute part, so the result is never empty.
     */
    private fun getTimeStringFromQuizResult(quizResult: QuizResult): String {
        val c = Calendar.getInstance()
        if (quizResult.endDate != null) {
            c.time = quizResult.endDate!!
        }

        val ms = c.timeInMillis - quizResult.startDate!!.time

        val completeHours = ms / (1000 * 60 * 60)
        val completeMinutes = (ms - completeHours * 1000 * 60 * 60) / (1000 * 60)

        val hourText = if (completeHours > 0) {
            String.format(
                getString(R.string.quiz_result_time_text_hour), completeHours.toString()
            )
        } else {
            ""
        }

        val minuteText = if (completeMinutes > 0) {
            String.format(
                getString(R.string.quiz_result_time_text_minute), completeMinutes.toString()
            )
        } else {
            getString(R.string.quiz_result_time_less_than_one_minute)
        }

        return "${hourText}${minuteText}${getString(R.string.quiz_result_time_text)}"
    }

    private fun getCompletionPercentage(quizResult: QuizResult): Int {
        // Guards the division below: a zero question count would make the step 0 and the quotient
        // infinite.
        if (quizResult.questionCount == 0)
            return 0

        if (quizResult.answers.size == 0)
            return 0

        // Size of one percent in questions; for example, 8 questions gives a step of 0.08, and 2
        // answers / 0.08 = 25 %, truncated by toInt.
        val percentageStep = quizResult.questionCount/100f
        return (quizResult.answers.size/percentageStep).toInt()
    }

    /**
     * Picks one of three states from the two dates: started but not ended (in progress), ended
     * (finished), or neither (no result shown). A result with an end date but no start date falls
     * into the finished branch.
     */
    private fun showResultLayout(quizResult: QuizResult) {
        if (quizResult.startDate != null && quizResult.endDate == null) {
            quizResultImagePatch?.visibility = View.VISIBLE
            quizResultTitle?.text = getString(R.string.quiz_result_title_ongoing)
            quizResultPointsLayout?.visibility = View.GONE
            quizResultImage?.setImageResource(R.drawable.quiz_result_in_progress_image)
            quizResultDate?.visibility = View.GONE

            val completionPercentage = getCompletionPercentage(quizResult)
            // The in-progress text combines the completion percentage with the elapsed time on a
            // second line.
            var timeString = String.format(
                getString(R.string.quiz_result_ongoing_text),
                completionPercentage
            )

            val timeStringResult = getTimeStringFromQuizResult(quizResult)

            if (timeStringResult.isNotEmpty()) {
                timeString = "${timeString}\n${timeStringResult}"
            }

            quizResultTimeText?.text = timeString
        } else if (quizResult.endDate != null) {
            quizResultImagePatch?.visibility = View.GONE
            quizResultTitle?.text = getString(R.string.quiz_result_title_finished)
            quizResultImage?.setImageResource(R.drawable.quiz_result_complete_image)
            quizResultLayout?.visibility = View.VISIBLE
            quizResultPointsLayout?.visibility = View.VISIBLE

            // The finished date is shown relative to now, and getRelativeTimeSpanUnit chooses the
            // granularity from how long ago it was.
            val current = System.currentTimeMillis()
            quizResultDate?.text =
                DateUtils.getRelativeTimeSpanString(
                    quizResult.endDate!!.time,
                    current,
                    getRelativeTimeSpanUnit(current - quizResult.endDate!!.time)
                )

            val quizPointText = getString(R.string.quiz_result_points_text)
            // Points are shown as reached out of max; maxPoints is recomputed from the challenges
            // on every load.
            quizResultPointsText?.text = String.format(
                quizPointText,
                quizResult.reachedPoints,
                quizResult.maxPoints
            )

            val timeString = getTimeStringFromQuizResult(quizResult)
            if (timeString.isEmpty()) {
                quizResultTimeLayout?.visibility = View.GONE
            } else {
                quizResultTimeLayout?.visibility = View.VISIBLE
                quizResultTimeText?.text = timeString
            }
            quizResultTimeText?.text = getTimeStringFromQuizResult(quizResult)
        } else if (quizResult.startDate == null && quizResult.endDate == null) {
            quizResultImagePatch?.visibility = View.GONE
            quizResultLayout?.visibility = View.GONE
        }
    }

    private fun initViews(root: View) {
        quizHeaderImage = root.findViewById(R.id.quiz_header_image)
        quizTitleTextView = root.findViewById(R.id.quizTitle)
        quizTextView = root.findViewById(R.id.quizText)
        quizResultLayout = root.findViewById(R.id.quiz_result_layout)
        quizResultTitle = root.findViewById(R.id.quiz_result_title)
        quizResultDate = root.findViewById(R.id.quiz_result_date)
        quizResultImage = root.findViewById(R.id.quiz_result_image)
        quizResultImagePatch = root.findViewById(R.id.quiz_result_image_patch_layout)
        quizResultPointsLayout = root.findViewById(R.id.quiz_result_detail_points_layout)
        quizResultPointsText = root.findViewById(R.id.quiz_result_points_text)
        quizResultTimeLayout = root.findViewById(R.id.quiz_result_detail_time_layout)
        quizResultTimeIcon = root.findViewById(R.id.quiz_result_time_icon)
        quizResultTimeText = root.findViewById(R.id.quiz_result_time_text)
        quizHighscoreLayout = root.findViewById(R.id.quiz_result_highscore_layout)
        quizRestartButton = root.findViewById(R.id.quiz_restart_button)
        quizStartButton = root.findViewById(R.id.quiz_start_button)

        // One tap target serves two cases: a finished, unsynced result offers the upload dialog,
        // and anything else opens the highscore list page.
        quizHighscoreLayout?.setOnClickListener {
            Log.d(
                TAG,
                "highscore click - synced: ${
                    quizResult?.synced
                }"
            )

            // finished but not yet synced -> offer the upload (only when online)
            if (quizResult?.endDate != null && quizResult?.synced != true) {
                // When offline, the tap on an unsynced finished result does nothing and does not
                // fall through to the list page.
                if (isInternetAvailable(requireContext())) {
                    showHighscoreUploadDialog(Highscore.highscoreFromQuizResult(quizResult!!))
                }
                return@setOnClickListener
            }

            // A null body and null result make HighscoreUploadFragment open the page without
            // submitting anything.
            val url = getHighscoreUrl(quiz!!.id)
            val f = HighscoreUploadFragment.newInstance(
                url,
                null,
                null,
                getString(R.string.quiz_result_highscore)
            )
            (activity as MainActivity).addChildFragment(f)
        }
    }

    /**
     * Offers three choices for an unsynced result: skip the upload permanently, only view the
     * highscores, or upload now.
     */
    private fun showHighscoreUploadDialog(highscore: Highscore) {
        quizHighscoreUploadDialog = AlertDialog.Builder(requireContext()).create()
        quizHighscoreUploadDialog?.setTitle(getString(R.string.highscore_upload_dialog_title))
        quizHighscoreUploadDialog?.setMessage(getString(R.string.highscore_upload_dialog_text))

        // Skipping marks the result as uploaded and persists it, so the dialog is not offered
        // again for this result, and then opens the list.
        quizHighscoreUploadDialog?.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            getString(R.string.highscore_upload_dialog_negative_button)
        ) { _, _ ->
            quizResult?.markAsUploaded()
            saveQuizResults()

            val url = getHighscoreUrl(quiz!!.id)
            val f = HighscoreUploadFragment.newInstance(
                url,
                null,
                null,
                getString(R.string.quiz_result_highscore)
            )
            (activity as MainActivity).addChildFragment(f)
        }

        // Viewing the list leaves the synced flag untouched, so the dialog is offered again on the
        // next tap.
        quizHighscoreUploadDialog?.setButton(
            AlertDialog.BUTTON_NEUTRAL,
            getString(R.string.highscore_upload_dialog_neutral_button)
        ) { _, _ ->
            val url = getHighscoreUrl(quiz!!.id)
            val f = HighscoreUploadFragment.newInstance(
                url,
                null,
                null,
                getString(R.string.quiz_result_highscore)
            )
            (activity as MainActivity).addChildFragment(f)
        }

        quizHighscoreUploadDialog?.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(R.string.highscore_upload_dialog_positive_button)
        ) { _, _ ->
            Log.d(TAG, "highscoreUpload")
            showHighscoreUpload(highscore)
        }

        quizHighscoreUploadDialog?.show()
    }

    private fun setQuizHeader() {
        quizTitleTextView?.text = quiz?.title
        quizTextView?.text = quiz?.text

        // A quiz with an image is fetched as a bitmap and handed to requestListener; without one,
        // the bundled placeholder is drawn center-cropped directly into the header view.
        if (!quiz?.image.isNullOrEmpty()) {
            val requestBuilderTextHeader = Glide.with(this)
                .asBitmap()
                .load(quiz?.image)
            requestBuilderTextHeader.listener(requestListener).submit()
        } else {
            quizHeaderImage?.scaleType = ImageView.ScaleType.CENTER_CROP
            val requestBuilderTextHeader: RequestBuilder<Drawable> =
                Glide.with(this)
                    .load(R.drawable.quizitem_placeholder)
                    .centerCrop()
            requestBuilderTextHeader.into(quizHeaderImage!!)
        }
    }

    /**
     * Rebinds the buttons from the current result state on each resume; each branch replaces the
     * previous click listener.
     */
    private fun setQuizStartButton() {
        if (quizResult?.startDate != null && quizResult?.endDate == null) {
            quizStartButton?.text = getString(R.string.quiz_continue_button)
            quizRestartButton?.visibility = View.VISIBLE

            // Continues at the index equal to the number of answers already saved.
            quizStartButton?.setOnClickListener {
                Log.d(TAG, "quizStartButton -> Resume")
                quizStartListener?.onQuizStarted(quizResult?.answers?.size!!)
            }
            quizRestartButton?.setOnClickListener {
                showQuizRestartConfirmationDialog()
            }
            return
        }

        if (quizResult?.endDate != null) {
            quizRestartButton?.visibility = View.GONE
            quizStartButton?.text = getString(R.string.quiz_start_button)
            // Restarting a finished quiz deletes the stored entry first, so loadOrCreateQuizResult
            // returns a fresh result that receives a new start date before it is saved.
            quizStartButton?.setOnClickListener {
                Log.d(TAG, "quizStartButton -> Restart")
                deleteSavedQuizResult(quiz!!.id)

                quizResult = loadOrCreateQuizResult()
                quizResult!!.startDate = Date()
                saveQuizResults()

                quizStartListener?.onQuizStarted(0)
            }
            return
        }

        if (quizResult?.startDate == null && quizResult?.endDate == null) {
            // quiz not started yet
            quizStartButton?.text = getString(R.string.quiz_start_button_start_initial)
            quizRestartButton?.visibility = View.GONE

            quizStartButton?.setOnClickListener {
                Log.d(TAG, "quizStartButton -> Start")
                // Starting is refused when the quiz has no challenges, because there would be
                // nothing to answer.
                if (quiz?.challenges.isNullOrEmpty()) {
                    Log.d(
                        TAG,
                        "wont start quiz<${quiz?.id}/${quiz?.title}> -> no challenges found"
                    )
                    return@setOnClickListener
                }

                // The start date is saved before the listener fires, so the screen shows the
                // in-progress state when the user returns.
                quizResult!!.startDate = Date()
                saveQuizResults()

                quizStartListener?.onQuizStarted(0)
            }
        }
    }

    private fun showQuizRestartConfirmationDialog() {
        quizRestartDialog = AlertDialog.Builder(requireContext()).create()
        quizRestartDialog?.setTitle(getString(R.string.quiz_restart_dialog_title))
        quizRestartDialog?.setMessage(getString(R.string.quiz_restart_dialog_message))
        quizRestartDialog?.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(R.string.default_cancel_button),
            QuizStartFragmentShowQuizRestartConfirmationDialogClosure
        )
        // Same reset sequence as restarting a finished quiz: delete, reload fresh, stamp the start
        // date, save, start at 0.
        quizRestartDialog?.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            getString(R.string.quiz_restart_dialog_restart_button)
        ) { _, _ ->
            deleteSavedQuizResult(quiz!!.id)

            quizResult = loadOrCreateQuizResult()
            quizResult!!.startDate = Date()
            saveQuizResults()

            quizStartListener?.onQuizStarted(0)
        }

        quizRestartDialog?.show()
    }

    /**
     * Requires quiz and its challenges to be non-null. maxPoints is the sum of challenge points
     * and is computed anew on each call. A missing entry yields a new result carrying the quiz id
     * and challenge count.
     */
    private fun loadOrCreateQuizResult(): QuizResult {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())

        var maxPoints = 0

        for (challenge in quiz?.challenges!!) {
            maxPoints += challenge.points
        }

        val quizResultJSON =
            sharedPrefs.getString(
                java.lang.String.format(
                    QuizFragment.QUIZ_RESULT_KEY,
                    quiz!!.id
                ), null
            ) ?: return QuizResult(quiz!!.id, quiz!!.challenges!!.size).also { it.maxPoints = maxPoints }

        val gson = Gson()
        // If the stored JSON cannot be parsed, a new result is returned in its place; that result
        // does not get maxPoints assigned.
        return try {
            gson.fromJson<QuizResult>(
                quizResultJSON,
                QuizFragment.QUIZ_RESULT_TYPE
            ).also { it.maxPoints = maxPoints }
        } catch (e: Exception) {
            QuizResult(quiz!!.id, quiz!!.challenges!!.size)
        }
    }

    private fun saveQuizResults() {
        Log.d(TAG, "saveQuizResults")
        val sharedPrefs =
            PreferenceManager.getDefaultSharedPreferences(requireContext())

        val gson = Gson()
        // Serializes whatever quizResult currently holds, so callers update the fields first and
        // then call this.
        var json = gson.toJson(quizResult)

        sharedPrefs.edit()
            .putString(
                java.lang.String.format(
                    QuizFragment.QUIZ_RESULT_KEY,
                    quiz!!.id
                ),
                json
            )
            .apply()
    }

    /**
     * Scores the run: total points come from the challenges, and each answer with positive points
     * counts as correct. For example, answers worth 10, 0 and 5 give reachedPoints 15 and
     * correctAnswers 2.
     */
    private fun evaluateAndShowResults() {
        val totalCount = quiz!!.challenges!!.size
        var totalPoints = 0
        val reachedPoints: Int
        var correctAnswers = 0
        for (challenge: Challenge in quiz!!.challenges!!) {
            totalPoints += challenge.points
        }
        reachedPoints = quizResult!!.answers.fold(0) { result, currentAnswer ->
            if (currentAnswer.points > 0) {
                correctAnswers++
            }
            result + currentAnswer.points
        }
        quizResult!!.reachedPoints = reachedPoints
        quizResult!!.correctAnswers = correctAnswers
        quizResult!!.questionCount = totalCount
        // Setting the end date here is what moves the result into the finished state on this
        // screen.
        quizResult!!.endDate = Date()

        saveQuizResults()
        // The result dialog gets an empty image string when the quiz has none.
        QuizResultDialogFragment.newInstance(quizResult!!, quiz?.image ?: "").show(requireActivity().supportFragmentManager, QuizResultDialogFragment.FRAGMENT_TAG)

        val highscore: Highscore = Highscore.highscoreFromQuizResult(quizResult!!)

        // The upload starts automatically only for an unsynced result while a network is
        // available; otherwise the user can start it later from the highscore area.
        if (quizResult != null && !quizResult!!.synced && isInternetAvailable(requireContext())) {
            showHighscoreUpload(highscore)
        }
    }

    /**
     * Builds the highscore page address from the stored host, the flavor path and the quiz id; it
     * ends with a slash so "submit/" can be appended.
     */
    private fun getHighscoreUrl(quizId: Long): String {
        val savedHostUrl =
            SyncManager.getCurrentHostUrl(requireContext())

        val flavor = SyncManager.getFlavorUrl(requireContext())
        return "$savedHostUrl${flavor}/quiz/${quizId}/highscore/"
    }

    private fun showHighscoreUpload(highscore: Highscore) {
        // show highscore step 1
        val sharedPrefs =
            PreferenceManager.getDefaultSharedPreferences(requireContext())

        val highscoreUrl = getHighscoreUrl(highscore.quiz)
        val highscoreSubmitUrl = "${highscoreUrl}submit/"

        // The device-id preference key is chosen by a substring of the submit address, so a
        // staging or dev host reads its own stored id; a missing id becomes "0".
        val deviceId: String = if (highscoreSubmitUrl.contains("eventbert-stg")) {
            sharedPrefs.getLong(
                "fcm_device_id_staging",
                0
            ).toString()
        } else if (highscoreSubmitUrl.contains("eventbert-dev")) {
            sharedPrefs.getLong(
                "fcm_device_id_dev",
                0
            ).toString()
        } else {
            sharedPrefs.getLong(
                "fcm_device_id_prod",
                0
            ).toString()
        }

        highscore.deviceId = deviceId

        // Assembles the first submit step as a form-encoded body of key=value pairs joined with &;
        // the values are not URL-encoded.
        var strEnd =
            "completionTimeStamp=" + highscore.completionTimeStamp
        // Locale.US keeps the decimal separator a dot whatever the device language; for example, a
        // duration of 12.345 becomes "12.35".
        val completionDurationFormatted = String.format(Locale.US, "%.2f", highscore.completionDuration)
        strEnd += "&" + "completionDuration=" + completionDurationFormatted
        strEnd += "&" + "points=" + highscore.points.toString()
        strEnd += "&" + "action=saveQuizResultStep1"
        strEnd += "&" + "device=" + highscore.deviceId

        // The result is passed along with the body so HighscoreUploadFragment can work with it
        // after submitting.
        val f = HighscoreUploadFragment.newInstance(
            highscoreSubmitUrl,
            strEnd,
            quizResult!!,
            getString(R.string.quiz_result_highscore)
        )
        (activity as MainActivity).addChildFragment(f)
    }

    private fun deleteSavedQuizResult(quizId: Long) {
        val sharedPrefs =
            PreferenceManager.getDefaultSharedPreferences(requireContext())

        sharedPrefs.edit()
            .remove(
                String.format(
                    QuizFragment.QUIZ_RESULT_KEY,
                    quizId
                )
            )
            .apply()

        // Clears the in-memory end date as well, so this object no longer reads as finished even
        // before it is reloaded.
        quizResult?.endDate = null
    }

    /**
     * Returns true when the quiz has no challenges, or when any challenge uses a beacon region for
     * activation or answering.
     */
    private fun checkIfBluetoothIsRequired(): Boolean {
        if (quiz?.challenges.isNullOrEmpty()) {
            return true
        }

        for (challenge in quiz?.challenges!!) {
            if (challenge.active_beacon_region == null && challenge.answer_beacon_region == null) continue
            return true
        }

        return false
    }

    private fun checkIfBluetoothIsEnabled(): Boolean {
        // A device without a Bluetooth adapter is reported as disabled.
        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            ?: return false

        return bluetoothAdapter.isEnabled
    }

    private fun showBluetoothWarning() {
        val builder =
            AlertDialog.Builder(requireContext())
        builder.setMessage(R.string.bluetooth_required)
            .setCancelable(false)
            .setPositiveButton(
                R.string.bluetooth_required_button,
                QuizStartFragmentShowBluetoothWarningClosure
            )
        val alert = builder.create()
        alert.show()
    }

    /**
     * Returns true when the quiz has no challenges, or when any challenge has any beacon or
     * geographic region.
     */
    private fun checkIfLocationPermissionNeeded(): Boolean {
        if (quiz?.challenges.isNullOrEmpty()) {
            return true
        }

        for (challenge in quiz?.challenges!!) {
            if (challenge.active_beacon_region != null
                || challenge.active_region != null
                || challenge.answer_beacon_region != null
                || challenge.answer_region != null
            ) return true
            continue
        }

        return false
    }

    private fun requestPermission() {
        // Runtime permissions exist only from Android 6; below that, nothing is requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(
                    TAG,
                    "showRationale FINE_LOCATION: ${shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)}"
                )
                Log.d(
                    TAG,
                    "showRationale COARSE_LOCATION: ${shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)}"
                )

                // Fine and coarse location are requested together whenever fine location is
                // missing; the request code comes from QuizFragment, and the result is delivered
                // to this fragment's permission callback.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                    QuizFragment.PERMISSION_REQUEST_FINE_LOCATION
                )
            }
        }
    }

    /**
     * Counts only Wi-Fi, cellular or Ethernet transports as online; having an active network with
     * none of these still returns false.
     */
    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    /**
     * Callback for a manual upload request; it builds the highscore from the current result, so
     * quizResult must already be loaded.
     */
    override fun onHighscoreUploadClicked() {
        Log.d(TAG, "onHighscoreUploadClicked")

        val highscore: Highscore = Highscore.highscoreFromQuizResult(quizResult!!)

        if (isInternetAvailable(requireContext())) {
            showHighscoreUpload(highscore)
        } else {
            Toast.makeText(
                context,
                getString(R.string.highscore_upload_offline_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Picks the smallest unit shown in the relative date; for example, an end 90 minutes ago is
     * under a day but not under an hour, so it is shown in hours.
     */
    private fun getRelativeTimeSpanUnit(dateDiff: Long): Long {
        return if (dateDiff < DateUtils.MINUTE_IN_MILLIS) {
           DateUtils.SECOND_IN_MILLIS
        } else if (dateDiff < DateUtils.HOUR_IN_MILLIS) {
            DateUtils.MINUTE_IN_MILLIS
        } else if (dateDiff < DateUtils.DAY_IN_MILLIS) {
            DateUtils.HOUR_IN_MILLIS
        } else {
           DateUtils.DAY_IN_MILLIS
        }
    }
}
