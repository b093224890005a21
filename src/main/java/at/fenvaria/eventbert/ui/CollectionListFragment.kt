/*
 * Shows a two-column grid of collections decoded from a JSON argument. Above the grid it shows a
 * row list of quizzes that were started but not finished, and a header that opens the full quiz
 * list. onCreateView does the loading: it parses the arguments, builds the grid adapter, collects
 * each collection's quiz and keeps those whose saved result in shared preferences is incomplete.
 * It then hands those to updateShownStartedQuizzes, which builds the rows by hand. The fragment
 * registers for styling sync in onCreate and deregisters in onDestroy, and taps open child
 * fragments through MainActivity.addChildFragment with JSON-serialized payloads.
 */
package at.fenvaria.eventbert.ui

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
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.ui.quiz.QuizFragment
import at.fenvaria.eventbert.ui.quiz.QuizListFragment
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.collection.CollectionListAdapter
import at.fenvaria.eventbert.util.quiz.QuizListViewAdapter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.Response

class CollectionListFragment : Fragment(),
    StylingSyncCallback {

    val TAG = this::class.java.simpleName
    /**
     * Assigned only in onCreateView when arguments exist; otherwise it stays null and the safe
     * calls in onResume and the click listener do nothing.
     */
    var collectionListAdapter: CollectionListAdapter? = null
    var quizListAdapter: QuizListViewAdapter? = null
    /**
     * Kept as a field so onDestroy can detach row click listeners and remove the rows.
     */
    var quizListViewReplacement: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        // Paired with deregisterStylingCallback in onDestroy; callbacks can arrive while no view
        // exists, which is why the handlers check view.
        SyncManager.registerStylingCallBack(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.collection_list_redesigned_fragment,
            container, false
        )
        val curTitle = arguments?.getString(TITLE)
        val toolBar = rootView.findViewById<Toolbar>(R.id.toolbar)

        (activity as MainActivity).setToolbarStyle(toolBar, curTitle)
        // Without arguments only the toolbar is styled; no grid, quiz rows or header listener are
        // set up.
        if (arguments != null) {
            if (arguments?.getBoolean(FRAGMENT_BACK) == true) {
                val upArrow = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.baseline_arrow_back, null
                )
                // The back arrow is tinted only when styling has been synced; otherwise the
                // drawable keeps its own colour.
                if (SyncManager.styling != null) {
                    // API 29+ takes a BlendModeColorFilter, older versions use the PorterDuff
                    // overload; both apply SRC_ATOP with the same tint colour.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        upArrow?.colorFilter =
                            BlendModeColorFilter(
                                Color.parseColor(SyncManager.styling?.navBarTintColor),
                                BlendMode.SRC_ATOP
                            )
                    } else {
                        upArrow?.setColorFilter(
                            Color.parseColor(
                                SyncManager.styling?.navBarTintColor
                            ), PorterDuff.Mode.SRC_ATOP
                        )
                    }
                }
                toolBar.navigationIcon = upArrow
                toolBar.setNavigationOnClickListener {
                    requireActivity().onBackPressed()
                }
            }
            val gson = Gson()
            // COLLECTION_LIST_TYPE tells Gson the element type, so the JSON array becomes a list
            // of Collection objects rather than generic maps.
            val collectionList: ArrayList<Collection> = gson.fromJson(
                arguments?.getString(
                    COLLECTION_LIST
                ), COLLECTION_LIST_TYPE
            )
            val recView = rootView.findViewById<RecyclerView>(R.id.collection_list_recycler_view)

            recView.layoutManager = GridLayoutManager(requireContext(), 2)
            recView.addItemDecoration(CollectionListAdapter.CollectionListItemDecoration(14))
            this.collectionListAdapter = CollectionListAdapter(collectionList, requireContext())
            // Stable ids must be enabled before the adapter is attached to the RecyclerView, which
            // refuses the change once it has observers.
            collectionListAdapter?.setHasStableIds(true)
            collectionListAdapter?.setItemClickListener(collectionListItemClickListener)
            recView.adapter = collectionListAdapter
            //quizes
            val quizList: ArrayList<Quiz> = ArrayList()
            // Each collection adds at most one quiz, and only when its quiz is non-null, so
            // quizList follows collection order.
            for (collection in collectionList) {
                if (collection.quiz != null) {
                    quizList.add(collection.quiz!!)
                }
            }
            ///Gestartete Quizzes, die nicht vollständig sind
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                context
            )
            val quizWithResult: ArrayList<Quiz> = ArrayList()
            val quizResultList: ArrayList<QuizResult> = ArrayList()
            for (quiz in quizList) {
                // The preference key is QUIZ_RESULT_KEY formatted with the quiz id; a quiz never
                // started has no entry and yields null.
                val quizShrdPrf = sharedPrefs.getString(
                    String.format(QuizFragment.QUIZ_RESULT_KEY, quiz.id),
                    null
                )
                if (!quizShrdPrf.isNullOrEmpty()) {
                    val quizResult = this.quizResultStringToQuizResult(quizShrdPrf)
                    if (quizResult != null) {
                        // Keeps only partly answered quizzes: 3 answers of 10 questions is kept,
                        // 10 of 10 is dropped. Both lists grow together, so index i in one matches
                        // index i in the other.
                        if (quizResult.answers.size < quizResult.questionCount) {
                            quizResultList.add(quizResult)
                            quizWithResult.add(quiz)
                        }
                    }
                }
            }
            // Called even with empty lists so the started-quiz area is cleared and hidden.
            this.updateShownStartedQuizzes(quizWithResult, quizResultList,rootView)

            // The header depends on all quizzes, not started ones: a collection whose quiz has no
            // saved progress still makes it visible.
            if (quizList.isEmpty()) {
                val collectionListHeader = rootView.findViewById<ConstraintLayout>(R.id.collection_list_header)
                collectionListHeader.visibility = View.GONE
            } else {
                val collectionListHeader = rootView.findViewById<ConstraintLayout>(R.id.collection_list_header)
                collectionListHeader.visibility = View.VISIBLE
                val allQuizesLinker = rootView.findViewById<ConstraintLayout>(R.id.all_quizzes)
                allQuizesLinker.setOnClickListener {
                    // The quiz list is serialized at click time and passed as the new fragment's
                    // argument.
                    val quizListGson = gson.toJson(quizList)
                    (activity as MainActivity).addChildFragment(
                        QuizListFragment.newInstance(
                            quizListGson, getString(R.string.collection_list_header_title), true
                        )
                    )

                }
            }
        }
        return rootView
    }

    private fun updateShownStartedQuizzes(
        quizWithResult: ArrayList<Quiz>,
        quizResultList: ArrayList<QuizResult>,
        rootView: View
    ) {
        // Clearing first means repeated calls replace the rows instead of appending duplicates.
        quizListViewReplacement = rootView.findViewById<LinearLayout>(R.id.quiz_list_view_replacement)
        quizListViewReplacement?.removeAllViews()
        val gson = Gson()
        if (quizWithResult.isNotEmpty()) {
            quizListAdapter = QuizListViewAdapter(
                activity as Context, R.layout.collection_list_redesigned_fragment,
                quizWithResult, quizResultList
            )
            // Rows come from calling the adapter's getView directly and are added to a
            // LinearLayout, so every row is built once and none are recycled.
            for (i in 0 until quizListAdapter!!.getCount()) {
                val item = quizListAdapter!!.getView(i, null, quizListViewReplacement!!)
                val params = item.layoutParams as ViewGroup.MarginLayoutParams
                // setMargins takes pixels, so these spacings do not scale with screen density.
                params.setMargins(5, 5, 5, 20)
                item.layoutParams = params
                quizListViewReplacement?.addView(item)
                item.setOnClickListener {
                    // The captured index i looks up the quiz at the same position the row was
                    // built from.
                    val selectedQuiz = quizListAdapter?.getItem(i)
                    val quizGson = gson.toJson(selectedQuiz)
                    (activity as MainActivity).addChildFragment(
                        QuizFragment.newInstance(
                            selectedQuiz?.title, quizGson, true, requireContext()
                        )
                    )
                }

            }
            quizListViewReplacement?.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the area's space in the layout, unlike GONE.
            quizListViewReplacement?.visibility = View.INVISIBLE
        }
        quizListViewReplacement?.requestLayout()
    }

    /**
     * Returns null for null input or any parse exception, so a corrupt saved result only drops
     * that quiz from the started list.
     */
    private fun quizResultStringToQuizResult(quizResultString: String?): QuizResult? {
        if (quizResultString == null) {
            return null
        }
        val gson = Gson()
        return try {
            gson.fromJson<QuizResult>(quizResultString, QuizFragment.QUIZ_RESULT_TYPE)
        } catch (e: Exception) {
            null
        }
    }

    override fun onResume() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The new-data flag triggers one toolbar restyle and is then cleared, so later resumes
        // skip it until the flag is set again.
        if (sharedPrefs.getBoolean(PreferenceHelper.NEW_DATA_KEY, false)) {
            (activity as MainActivity).setToolbarStyle(view?.findViewById<Toolbar>(R.id.toolbar)!!)
            PreferenceHelper.removeNewDataFlag(requireContext())

        }
        // Rebinds every grid cell on each resume.
        collectionListAdapter?.notifyDataSetChanged()
        super.onResume()
    }

    /**
     * Passed to the adapter in onCreateView; positions come from the grid and are resolved back
     * through the same adapter.
     */
    val collectionListItemClickListener = object :
        CollectionListAdapter.CollectionListItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            val selectedItem = collectionListAdapter?.getItem(position)
            // The content URL is the current base URL from MainActivity followed by the
            // collection's contentCollectionUrl.
            val contentUrlString =
                (activity as MainActivity).getCurrentUrl(context!!) + selectedItem?.collectionHeader?.contentCollectionUrl
            (activity as MainActivity).addChildFragment(
                ContentFragment.newInstance(
                    selectedItem?.collectionHeader?.title, contentUrlString, selectedItem?.collectionHeader?.id, fragmentBack = true
                )
            )
        }
    }

    override fun onDestroy() {
        SyncManager.deregisterStylingCallback(this)
        // Clearing listeners drops the lambdas that capture this fragment before the rows are
        // removed.
        quizListViewReplacement?.let { viewGroup ->
            for (i in 0 until viewGroup.childCount) {
                val child = viewGroup.getChildAt(i)
                child.setOnClickListener(null)
            }
            viewGroup.removeAllViews()
        }
        super.onDestroy()
    }


    override fun onStylingSyncSucess(
        call: Call<List<Styling>>,
        response: Response<List<Styling>>
    ) {
        // A sync may finish before the view exists or after it is destroyed; the toolbar is
        // restyled only while both activity and view are present.
        if (this.activity != null && this.view != null) {
            (activity as MainActivity).setToolbarStyle(view?.findViewById<Toolbar>(R.id.toolbar)!!)
        }
    }

    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {
        // Failure restyles the toolbar just like success, applying whatever styling is currently
        // available.
        if (this.activity != null && this.view != null) {
            (activity as MainActivity).setToolbarStyle(view?.findViewById<Toolbar>(R.id.toolbar)!!)
        }
    }

    private fun setListViewHeightBasedOnChildren(listView: ListView?) {
        val listAdapter: ListAdapter? = listView?.adapter
        if (listView == null || listAdapter == null) {
            Log.d(TAG, "Cant set ListView height, ListView or Adapter is null")
            return
        }
        var totalHeight = 0
        for (i in 0 until listAdapter.count) {
            val listItem = listAdapter.getView(i, null, listView)
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }
        val params = listView.layoutParams
        params.height = (totalHeight + listView.dividerHeight * (listAdapter.count - 1))
        listView.layoutParams = params
        listView.requestLayout()
    }

    companion object {
        /**
         * The anonymous TypeToken subclass keeps the generic List<Collection> type at runtime for
         * Gson.
         */
        val COLLECTION_LIST_TYPE: Type = object : TypeToken<List<Collection>>() {}.type
        val COLLECTION_LIST = "collection_list"
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"
        /**
         * collectionList must be the JSON array parsed in onCreateView; a null fragmentBack is
         * stored as false, so no back arrow is shown.
         */
        fun newInstance(
            collectionList: String,
            title: String?,
            fragmentBack: Boolean?
        ): CollectionListFragment {
            val f = CollectionListFragment()
            val bundle = Bundle()
            bundle.putString(COLLECTION_LIST, collectionList)
            bundle.putString(TITLE, title)
            bundle.putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
            f.arguments = bundle
            return f
        }
    }
}
