package de.velderia.mobilescan

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * What Android does when the app's process starts and Robolectric leaves out: it creates the
 * content providers of the (merged) manifest, which start ML Kit and androidx.startup. Once per
 * process: Robolectric keeps the statics that they set up between the tests of one sandbox.
 */
object AppStart {
    private var started = false

    fun providers() {
        if (started) return
        started = true
        val app = RuntimeEnvironment.getApplication()
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
        for (info in declared) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
        }
    }
}
