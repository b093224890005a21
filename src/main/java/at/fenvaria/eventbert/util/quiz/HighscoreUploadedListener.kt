/*
 * Callback interface that hands implementers a Long id whenever a highscore upload is reported.
 */
package at.fenvaria.eventbert.util.quiz

interface HighscoreUploadedListener {
    fun onHighscoreUploaded(id: Long)
}
