/*
 * Reports whether the device has a connected network; a null context, a missing connectivity
 * service or no active network all give false.
 */
package com.obtetec.corewebview

import android.content.Context
import android.net.ConnectivityManager

object CollectionUtil {

    /**
     * 网络是否已连接
     */
    @JvmStatic
    fun isNetworkConnected(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val info = manager?.activeNetworkInfo
        return info != null && info.isConnected
    }
}
