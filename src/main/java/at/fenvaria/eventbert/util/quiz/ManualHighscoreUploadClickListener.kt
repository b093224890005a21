/*
 * No-argument click callback, which QuizResultListViewAdapter hands to every result row holder it
 * builds.
 */
package at.fenvaria.eventbert.util.quiz

public interface ManualHighscoreUploadClickListener {
    public fun onHighscoreUploadClicked()
}
