package me.belsalin.www.tsdm

import forumserver.ForumServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Starts the forum server stand-in before the app is created and points the app at it
 * (HttpUtils reads "forum.baseHttp" once). The server's classes are shared with the sandbox, so
 * tests reach the same running server through ForumServer.shared().
 */
class ForumTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        System.setProperty("forum.baseHttp", ForumServer.shared().baseUrl())
    }

    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("forumserver")
            .build()
}
