/*
 * Checks rules of view models and helpers away from any screen. groups flattens a
 * LanguageViewModel's list into "#title" strings for headers and tags for languages. The tests use
 * it to check the "Last used" group and grouping by tag initial on a Chinese-locale device. Other
 * tests check that setting a side reloads its name, that OneShotHolder hands out its content once,
 * and that EdgeBleedOutline extends the outline past one chosen edge.
 */
package com.cylerex.master

import android.graphics.Outline
import android.graphics.Rect
import android.view.View
import app.ui.outline.EdgeBleedOutline
import com.cylerex.master.ui.main.LanguageViewModel
import event.OneShotHolder
import face.ListItem
import language.LanguageList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(AppTestRunner::class)
class RulesTest {
    private fun groups(model: LanguageViewModel, isSource: Boolean) = model.buildLanguageItems(isSource).map {
        if (it.type == ListItem.Type.HEADER) "#${it.payload}" else (it.payload as LanguageList).languageTag
    }

    @Test
    fun lastUsedHeaderOnlyWhenAUsedTagResolves() {
        val model = LanguageViewModel(RuntimeEnvironment.getApplication())
        // A tag that resolves to no language adds no "Last used" header. A real one, "fr", puts
        // the header first, with its entry ahead of the alphabetical groups, and only on the
        // source side.
        model.srcUsedList.add("xx")
        assertEquals("#A", groups(model, true).first())
        model.srcUsedList.add("fr")
        assertEquals(listOf("#Last used", "fr", "#A", "af"), groups(model, true).take(4))
        assertEquals("#A", groups(model, false).first())
    }

    @Test
    fun settingOneSideReloadsTheNames() {
        val model = LanguageViewModel(RuntimeEnvironment.getApplication())
        // Names load off the main thread, so each check waits; the target starts as Afrikaans.
        Host.waitFor { model.targetLanguageName.value == "Afrikaans" }
        model.setSourceLanguage("de")
        Host.waitFor { model.sourceLanguageName.value == "German" }
        model.setTargetLanguage("fr")
        Host.waitFor { model.targetLanguageName.value == "French" }
    }

    @Test
    fun chineseDeviceGroupsByTagInitial() {
        val before = Locale.getDefault()
        // The default locale is process-wide, so it is restored in finally for the other tests.
        Locale.setDefault(Locale.CHINA)
        try {
            val model = LanguageViewModel(RuntimeEnvironment.getApplication())
            assertEquals(
                listOf("#A", "af", "#D", "de", "#E", "en", "es", "#F", "fr", "#Z", "zh"),
                groups(model, true)
            )
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    fun oneShotHolderHandsOutOnce() {
        val holder = OneShotHolder("x")
        assertEquals("x", holder.getContentIfNotHandled())
        assertNull(holder.getContentIfNotHandled())
    }

    @Test
    fun edgeBleedOutlineWidensOneEdge() {
        val view = View(RuntimeEnvironment.getApplication())
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
        // For a 100 by 40 view and 8.5, edges 1 to 4 push the right, left, bottom or top side out
        // by 17 pixels, twice the value passed. Edge 0 leaves the view's own bounds.
        val expected = mapOf(
            1 to Rect(0, 0, 117, 40), 2 to Rect(-17, 0, 100, 40),
            3 to Rect(0, 0, 100, 57), 4 to Rect(0, -17, 100, 40), 0 to Rect(0, 0, 100, 40)
        )
        for ((edge, rect) in expected) {
            val outline = Outline()
            EdgeBleedOutline(8.5f, edge).getOutline(view, outline)
            val bounds = Rect()
            outline.getRect(bounds)
            assertEquals("edge $edge", rect, bounds)
        }
    }
}
