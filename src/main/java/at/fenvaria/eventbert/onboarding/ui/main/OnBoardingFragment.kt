/*
 * Renders one onboarding page from the strings that newInstance stores in its arguments: title,
 * description, an optional image URL, an action name and optional colors. onCreateView reads them,
 * applies the colors, loads the image with Glide, wires the skip button, and then calls
 * setupPageLogic to configure the action button for the page type. When no image URL is given, the
 * action selects a bundled icon, which onResume applies. For the location action, the action also
 * drives a permission request whose answer arrives in onRequestPermissionsResult. The skip and
 * finish buttons both close the hosting activity after setting a result code from
 * OnBoardingActivity.
 */
package at.fenvaria.eventbert.onboarding.ui.main

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.onboarding.OnBoardingActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

class OnBoardingFragment : Fragment() {

    var imageView: ImageView? = null
    var checkMarkImage: ImageView? = null

    var title: String? = null
    var description: String? = null

    var image: String? = null
    var action: String? = null

    var onboardingButton: Button? = null

    var onBoardingSkipButton: ImageView? = null

    /**
     * Set by OnBoardingActivity on the last page's fragment; it is not kept in the arguments
     * bundle. It decides both whether the finish button shows and which result code the skip
     * button reports.
     */
    var shouldShowFinishButton = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val pageView = inflater.inflate(R.layout.fragment_onboarding_pager, container, false)

        // Without arguments the page stays as the bare inflated layout, with no text, image or
        // button logic.
        if (arguments != null) {
            title = arguments?.getString(TITLE)
            description = arguments?.getString(DESCRIPTION)

            image = arguments?.getString(IMAGE)
            action = arguments?.getString(ACTION)

            imageView = pageView.findViewById(R.id.onboarding_page_image)

            checkMarkImage = pageView.findViewById(R.id.checkMark_image)

            if (checkMarkImage != null) {
                // SRC_IN replaces the check mark's pixels with the onboarding_check_mark color
                // while keeping its shape.
                checkMarkImage?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.onboarding_check_mark), PorterDuff.Mode.SRC_IN)
            }

            val titleColor = arguments?.getString(TITLE_COLOR)
            val textColor = arguments?.getString(TEXT_COLOR)

            val tv_title = pageView.findViewById<TextView>(R.id.onboarding_page_title)
            val tv_description = pageView.findViewById<TextView>(R.id.onboarding_page_description)
            onboardingButton = pageView.findViewById(R.id.onboarding_button)

            onBoardingSkipButton = pageView.findViewById(R.id.skipOnboarding)


            if (onBoardingSkipButton != null) {
                try {
                    // MULTIPLY tints the skip icon with the text color; a null or unparsable color
                    // leaves it untinted.
                    onBoardingSkipButton?.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.MULTIPLY)
                } catch (e: Exception) {

                }
                onBoardingSkipButton?.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(p0: View?) {
                        // On the last page skipping counts as completing onboarding and reports
                        // OK; on any earlier page it reports SKIP.
                        if (shouldShowFinishButton) {
                            activity?.setResult(OnBoardingActivity.FINISH_WITH_RESULT_OK)
                        }else {
                            activity?.setResult(OnBoardingActivity.FINISH_WITH_RESULT_SKIP)
                        }
                        activity?.finish()
                    }

                })
            }

            tv_title.text = title
            try{
                tv_title.setTextColor(Color.parseColor(titleColor))
            }catch (e:Exception){

            }

            tv_description.text = description
            try {
                tv_description.setTextColor(Color.parseColor(textColor))
            }catch (e: Exception){

            }

            // A given URL takes precedence; the bundled icons are used only when image is null.
            if (image != null && imageView != null) {
                val glide: RequestBuilder<Drawable> =
                    Glide.with(this)
                        .load(image)

                glide.into(imageView!!)
            }

            // This runs before onCreateView returns, so the fragment's view is still null and
            // setupPageLogic finds no image view. The icon is therefore set in onResume, while the
            // button setup works through the fields assigned above.
            setupPageLogic(action)
        }

        return pageView
    }

    override fun onResume() {
        // The view exists by now, so the image view is looked up again and gets an icon chosen by
        // action (info, location or push); any other action leaves it empty.
        if (image == null) {
            imageView = view?.findViewById(R.id.onboarding_page_image)
            if (action == ACTION_INFO) {
                if (imageView != null) {
                    imageView?.setImageDrawable(resources.getDrawable(R.drawable.information, null))
                }
            } else if (action == ACTION_LOCATION) {
                if (imageView != null) {
                    imageView?.setImageDrawable(resources.getDrawable(R.drawable.map_location, null))
                }
            } else if (action == ACTION_PUSH) {
                if (imageView != null) {
                    imageView?.setImageDrawable(resources.getDrawable(R.drawable.bell_notification, null))
                }
            }

        }
        super.onResume()
    }

    private fun setupPageLogic(action: String?) {
        val imageView = view?.findViewById<ImageView>(R.id.onboarding_page_image)
        if (action == ACTION_INFO) {
            if (image == null && imageView != null) {
                imageView.setImageDrawable(resources.getDrawable(R.drawable.information, null))
            }
            // Info pages show the button only on the last page, where it closes the activity with
            // OK; on other pages the button is hidden and its listener removed.
            if (shouldShowFinishButton) {
                onboardingButton?.text = getString(R.string.onboarding_finish_button)
                onboardingButton?.visibility = View.VISIBLE
                onboardingButton?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        activity?.setResult(OnBoardingActivity.FINISH_WITH_RESULT_OK)
                        activity?.finish()
                    }
                })
            } else {
                onboardingButton?.visibility = View.GONE
                onboardingButton?.setOnClickListener(null)
            }
        } else if (action == ACTION_LOCATION) {
            if (image == null && imageView != null) {
                imageView.setImageDrawable(resources.getDrawable(R.drawable.map_location, null))
            }
            // Location pages always show the button; its label and click action depend on the
            // current permission state.
            onboardingButton?.visibility = View.VISIBLE

            setupLocationRequestButton()
        } else if (action == ACTION_PUSH) {
            if (image == null && imageView != null) {
                imageView.setImageDrawable(resources.getDrawable(R.drawable.bell_notification, null))
            }
        }
    }

    private fun setupPushRequestButton() {

    }

    private fun setupLocationRequestButton() {
        // If fine location is already granted, the button shows the granted label and the check
        // mark, and gets no listener. Otherwise tapping it requests the permission with
        // PERMISSION_REQUEST_LOCATION.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onboardingButton?.text = getString(R.string.onboarding_permissions_granted)
            checkMarkImage?.visibility = View.VISIBLE
        } else {
            checkMarkImage?.visibility = View.INVISIBLE
            onboardingButton?.text = getString(R.string.onboarding_location_button)
            onboardingButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_LOCATION)
                }
            })
        }
    }

    /**
     * Returns the page's action name, which stays null until onCreateView has read the arguments.
     */
    fun shouldRequestPermission(): String? {
        return action
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            // permissions and grantResults are parallel arrays, so index i pairs each name with
            // its outcome. A denial changes nothing and keeps the request listener, so the user
            // can tap again.
            for ((i, permission) in permissions.withIndex()) {
                if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        onboardingButton?.text = getString(R.string.onboarding_permissions_granted)
                        onboardingButton?.setOnClickListener(null)
                        // setOnClickListener makes the view clickable even when passed null, so
                        // clickability is switched off afterwards.
                        onboardingButton?.isClickable = false
                        checkMarkImage?.visibility = View.VISIBLE
                    }
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_PUSH) {

            onboardingButton?.text = getString(R.string.onboarding_permissions_granted)
            onboardingButton?.setOnClickListener(null)
        }
    }

    companion object {
        /**
         * Bundle keys shared by newInstance and onCreateView; the action values are compared with
         * == against the action argument.
         */
        val TITLE: String = "titel"
        val DESCRIPTION: String = "description"
        val IMAGE: String = "image"
        val ACTION: String = "action"
        val ACTION_PUSH: String = "push"
        val ACTION_INFO: String = "info"
        val ACTION_LOCATION: String = "location"
        val TITLE_COLOR: String = "title_color"
        val TEXT_COLOR: String = "text_color"

        fun newInstance(
            title: String,
            description: String,
            image: String?,
            action: String,
            titleColor: String?,
            textColor: String?
        ): Fragment {
            val fragment: Fragment = OnBoardingFragment()

            val args = Bundle()
            args.putString(TITLE, title)
            args.putString(DESCRIPTION, description)
            args.putString(IMAGE, image)
            args.putString(ACTION, action)
            args.putString(TITLE_COLOR, titleColor)
            args.putString(TEXT_COLOR, textColor)

            fragment.setArguments(args)
            return fragment
        }
        /**
         * Request codes that let onRequestPermissionsResult tell the location request apart from
         * the push one.
         */
        val PERMISSION_REQUEST_LOCATION = 99

        val PERMISSION_REQUEST_PUSH = 98

    }

}
