/*
 * Sets the version, platform and lang headers on every request sent through the shared client.
 */
package app.keyfetch

import app.prefs.LocaleUtils
import app.prefs.RateHelper
import okhttp3.Interceptor
import okhttp3.Response

class ParamInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val builder = request.newBuilder()
        // Each header is removed before it is added, so it ends up with exactly one value; lang is
        // "zh" when LocaleUtils.isChinese returns true, else "en".
        builder.removeHeader("version")
        builder.addHeader("version", RateHelper.versionCode.toString())
        builder.removeHeader("platform")
        builder.addHeader("platform", "android")
        builder.removeHeader("lang")
        builder.addHeader("lang", if (LocaleUtils.isChinese()) "zh" else "en")
        request = builder.build()
        return chain.proceed(request)
    }
}
