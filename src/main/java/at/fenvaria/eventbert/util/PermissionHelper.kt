/*
 * Asks a fragment's user for coarse location permission on API 23 and above, and only when it is
 * not already granted; on older versions nothing is requested.
 */
package at.fenvaria.eventbert.util

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.Fragment

class PermissionHelper {
    companion object {

        /**
         * Sent with the request so that the permission result callback can match the reply to this
         * request.
         */
        val PERMISSION_REQUEST_COARSE_LOCATION = 1

        private fun requestPermission(fragment: Fragment) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (fragment.requireContext().checkSelfPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    fragment.requestPermissions(
                        arrayOfNulls<String>(1).apply {
                            for (i in 0 until 1) {
                                this[i] = Manifest.permission.ACCESS_COARSE_LOCATION
                            }
                        },
                        PERMISSION_REQUEST_COARSE_LOCATION,
                    )
                }
            }
        }
    }
}
