package com.galvatia.product.android

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The committed R.java must agree with the resource table that aapt built (pinned by public.xml). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun committedIdsResolveInTheLoadedTable() {
        val res = context.resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                assertEquals("${context.packageName}:${type.simpleName}/$name", res.getResourceName(id))
            }
        }
        assertEquals("下载中 42%", context.getString(R.string.update_progress, 42))
    }
}
