/*
 * Checks what the app has ready at start under its test runner: an RxJava error handler, a history
 * database that saves and finds an item, the language texts, and removal of cache-directory files
 * when the content provider attaches.
 */
package com.cylerex.master

import android.content.pm.ProviderInfo
import io.reactivex.plugins.RxJavaPlugins
import model.HistoryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import store.HistoryStore
import utils.LanguageNames
import java.io.File

@RunWith(AppTestRunner::class)
class AppStartTest {
    @Test
    fun providerPreparesTheAppAtStart() {
        assertNotNull(RxJavaPlugins.getErrorHandler())
        val item = HistoryItem(text = "Hallo", sourceText = "Hello", sourceLanguage = "en", targetLanguage = "af")
        HistoryStore.database().save(item)
        // Passes only because save wrote the new row id into item and data class equality compares
        // every field.
        assertEquals(item, HistoryStore.database().findHistory(item.id.toString()))
        assertEquals("Vertaal", LanguageNames.labels.value["af"])

        // A first open cleans the files left in the cache directory.
        val app = RuntimeEnvironment.getApplication()
        val left = File(app.cacheDir, "left.tmp").apply { writeText("x") }
        // Attaching runs the provider's start-up again; the cleanup can finish later, so the check
        // waits for the file to disappear.
        MoLContentProvider().attachInfo(app, ProviderInfo())
        Host.waitFor { !left.exists() }
    }
}
