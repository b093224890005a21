package at.fenvaria.eventbert.util

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner

import at.fenvaria.eventbert.R

/**
 * This implements a Dialog to be displayed to choose an element from a spinner.
 * The built spinner populates based on a supplied ArrayList of strings .
 */
class SpinnerDialog(var mContext: Context, var selectionList: ArrayList<String>, var listener: SpinnerDialogListener) : Dialog(mContext) {

    var spinner: Spinner? = null

    /**
     * Sets the layout, fills the spinner and wires up the OK and cancel buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.layout_spinner_chooser)

        spinner = findViewById<Spinner>(R.id.dialog_spinner)


        //create an adapter based on the backing ArrayList, then inject that adapter into the Spinner
        val spinnerArrayAdapter = ArrayAdapter(mContext, android.R.layout.simple_spinner_item, selectionList)
        spinner?.adapter = spinnerArrayAdapter


        //add accept controls
        val buttonAccept = findViewById<Button>(R.id.dialogOK)
        val buttonCancel = findViewById<Button>(R.id.dialogCancel)
        buttonAccept?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Null only if the layout has no dialog_spinner; an empty selectionList gives -1
                // (AdapterView.INVALID_POSITION), which is passed on unchanged.
                var index = spinner?.getSelectedItemPosition()
                listener.onSpinnerElementSelected(index)
                // On both buttons the listener is told before the dialog closes.
                this@SpinnerDialog.dismiss()
            }
        })

        buttonCancel.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                listener.onSpinnerDialogCancelled()
                this@SpinnerDialog.dismiss()
            }
        })


    }

    /**
     * index refers into selectionList; implementations have to cope with null and -1.
     */
    interface SpinnerDialogListener {
        fun onSpinnerElementSelected(index: Int?)
        fun onSpinnerDialogCancelled()
    }
}
