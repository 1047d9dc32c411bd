/*
 * Abstract contract for objects exposed to page scripts via setJsHelper.
 */
package com.obtetec.corewebview

abstract class CoreJsBridge {
    // 返回上页
    abstract fun goBack()

    abstract fun getSystemInfo(): String?
}
