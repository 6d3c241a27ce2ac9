package com.sollavo.v2.utils

import com.facebook.common.util.UriUtil

object ImageUtils {
    /** The image pipeline's address of an app resource (res:///id). */
    @JvmStatic
    fun generateLocalPath(resId: Int): String = UriUtil.getUriForResourceId(resId).toString()
}
