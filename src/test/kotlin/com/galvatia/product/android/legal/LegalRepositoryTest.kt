package com.galvatia.product.android.legal

import android.app.Application
import com.galvatia.product.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** LegalRepository against the control-plane stand-in, and the markdown subset the screens show. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LegalRepositoryTest {
    @get:Rule val backend = TestBackend()

    @Test
    fun documentsAreParsedAndAcceptanceIsRecorded() = runBlocking {
        val app = backend.App().signUp()
        val legal = LegalRepository(app.apiClient, app.sessionManager)
        val documents = legal.documents()
        for (text in listOf(documents.privacy, documents.terms)) {
            val blocks = LegalMarkdown.blocks(text)
            assertTrue(blocks.first() is LegalBlock.Heading && blocks.any { it is LegalBlock.Paragraph })
            val inline = blocks.filterIsInstance<LegalBlock.Paragraph>().flatMap { LegalMarkdown.inline(it.text) }
            assertTrue(inline.any { it is LegalInline.Bold } && inline.any { it is LegalInline.Link && it.url.startsWith("https://") })
        }
        val accepted = legal.accept(documents.version)
        assertEquals(documents.version, accepted.version)
        assertEquals(listOf(documents.version), backend.server.accounts.values.single().acceptances)
    }

    @Test
    fun markdownBlocksAndInlineRuns() {
        val text = "# 标题\n\n第一行\n第二行\n## 小节\n见 **重要** 与 [条款](https://x.example/t)。\n\n\n末段"
        assertEquals(
            listOf(
                LegalBlock.Heading("标题"), LegalBlock.Paragraph("第一行\n第二行"), LegalBlock.Heading("小节"),
                LegalBlock.Paragraph("见 **重要** 与 [条款](https://x.example/t)。"), LegalBlock.Paragraph("末段"),
            ),
            LegalMarkdown.blocks(text),
        )
        assertEquals(
            listOf(
                LegalInline.Text("见 "), LegalInline.Bold("重要"), LegalInline.Text(" 与 "),
                LegalInline.Link("条款", "https://x.example/t"), LegalInline.Text("。"),
            ),
            LegalMarkdown.inline("见 **重要** 与 [条款](https://x.example/t)。"),
        )
        assertEquals(listOf(LegalInline.Text("未闭合 **粗体 与 [链接]")), LegalMarkdown.inline("未闭合 **粗体 与 [链接]"))
    }
}
