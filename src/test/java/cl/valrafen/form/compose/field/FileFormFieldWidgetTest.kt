/*
 * Drives FileFormFieldWidget under Robolectric against the Documents provider, picking files by
 * answering the activity's started intent through its shadow. Every Field shares one upload
 * lambda: it records the name in uploaded, reports 0.5, waits on gate, then throws while failures
 * stays positive, or else reads the document's bytes into a Stored. Completing gate lets every
 * held and later upload run through, and assigning a fresh gate holds the later ones again. Each
 * test shows a field with show or showUploading, then uses pick to open and answer the picker.
 */
package cl.valrafen.form.compose.field

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cl.valrafen.form.compose.FormConfig
import cl.valrafen.form.compose.LocalFormConfig
import cl.valrafen.form.field.file.FileFormField
import cl.valrafen.form.field.file.FileInfo
import cl.valrafen.form.field.file.FileState
import cl.valrafen.form.field.file.RetryableFileFormField
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class FileFormFieldWidgetTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Keeps the file's info together with the bytes the upload read, so tests can compare them
     * with Documents.bytes.
     */
    private class Stored(file: FileInfo, val bytes: ByteArray) : FileInfo(file.name, file.mimeType, file.size)

    private val uploaded = mutableListOf<String>()
    private var gate = CompletableDeferred<Unit>()
    private var failures = 0

    /**
     * Fields are inner so that the upload can reach uploaded, gate and failures. Each field gets a
     * fresh MainScope, so its upload queue runs on the main thread.
     */
    private open inner class Field(
        acceptableMimeTypes: List<String>? = null,
        fileCountRequired: IntRange? = null,
    ) : FileFormField<Stored>("Documents", "Reports and photos", true, fileCountRequired, acceptableMimeTypes, MainScope(), { file, uri, resolver, onProgress ->
        uploaded += file.name
        onProgress(0.5)
        gate.await()
        /**
         * The comparison happens before the decrement, so with failures at 2 the first two uploads
         * throw and later ones pass.
         */
        if (failures-- > 0) throw IOException("offline")
        Stored(file, resolver.openInputStream(uri)!!.use { it.readBytes() })
    })

    /**
     * Adds no code, since FileFormField already has retryFile. It only marks the field as
     * retryable for the widget.
     */
    private inner class RetryableField : Field(), RetryableFileFormField

    @Before
    fun registerDocuments() {
        Robolectric.buildContentProvider(Documents::class.java).create(Documents.AUTHORITY)
    }

    /**
     * The lambda is read inside setContent, so a test holding its field in mutable state can swap
     * it and recompose.
     */
    private fun show(field: () -> FileFormField<*>) = rule.setContent { FileFormFieldWidget(field()) }

    /** Shows [field] with uploads that run straight through, the first [failing] of them throwing. */
    private fun showUploading(field: FileFormField<*>, failing: Int) {
        show { field }
        failures = failing
        // Opening the gate before any pick lets each upload finish as soon as it starts.
        gate.complete(Unit)
    }

    /** Clicks the prompt and answers the picker with [name], or cancels it when null; returns its intent. */
    private fun pick(name: String?): Intent {
        rule.onNodeWithText("Upload a file").performClick()
        val activity = shadowOf(rule.activity)
        val intent = activity.nextStartedActivityForResult.intent
        val result = name?.let { Intent().setData(Documents.uri(it)) }
        // A cancel carries no data, so no Uri reaches the field and no row is added.
        activity.receiveResult(intent, if (name == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        // Lets the result, addFile and any upload it starts settle before the next step.
        rule.waitForIdle()
        return intent
    }

    @Test
    fun framesTheFieldWithItsTitleDescriptionAndPrompt() {
        rule.setContent { FileFormFieldWidget(Field(), uploadInstructionContent = "PDF, up to 10 MB") }
        listOf("Documents", "(optional)", "Reports and photos", "Upload a file", "PDF, up to 10 MB").forEach {
            rule.onNodeWithText(it).assertExists()
        }
    }

    @Test
    fun promptOpensThePickerForTheAcceptedTypes() {
        // Held in mutable state, so assigning a new Field recomposes the widget with it.
        var field by mutableStateOf(Field(listOf("application/pdf")))
        show { field }

        val one = pick(null)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, one.action)
        assertEquals(setOf(Intent.CATEGORY_OPENABLE), one.categories)
        assertEquals("application/pdf", one.type)
        assertEquals(emptyList<FileState>(), field.liveState.value)
        field = Field()
        assertNull(pick(null).type)
        field = Field(listOf("application/pdf", "image/*"))
        val several = pick("report.pdf")
        assertEquals("*/*", several.type)
        assertEquals(listOf("application/pdf", "image/*"), several.getStringArrayListExtra(Intent.EXTRA_MIME_TYPES))
        rule.onNodeWithText("report.pdf").assertExists()
    }

    @Test
    fun uploadsOneFileAtATimeInOrderWithProgress() {
        val field = Field()
        show { field }
        pick("report.pdf")
        pick("photo.png")

        // Only the first upload has started: it reported 0.5 and now waits on gate, while
        // photo.png sits in the queue. The single Cancel button therefore belongs to the waiting
        // photo.png row.
        assertEquals(listOf("report.pdf"), uploaded)
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.5f, 0f..1f))).assertExists()
        rule.onNodeWithContentDescription("Cancel upload").assertExists()
        // report.pdf holds 1500 bytes, which are shown as 1.5 kB.
        rule.onNodeWithText("pdf · 1.5 kB").assertExists()

        gate.complete(Unit)
        rule.waitForIdle()
        assertEquals(listOf("report.pdf", "photo.png"), uploaded)
        rule.onAllNodesWithContentDescription("Remove file").assertCountEquals(2)
        // Every row must now be Complete, or the cast fails the test.
        val stored = field.liveState.value.map { (it as FileState.Complete).file as Stored }
        assertArrayEquals(Documents.bytes("photo.png"), stored[1].bytes)
        rule.onNodeWithText("png · 2.5 kB").assertExists()
    }

    @Test
    fun rowActionsCancelRemoveDismissAndRetry() {
        // failures is 2, so both of the first uploads throw and both rows offer Retry.
        showUploading(RetryableField(), 2)
        pick("report.pdf")
        pick("photo.png")
        rule.onAllNodesWithContentDescription("Retry upload").assertCountEquals(2)

        // Index 1 is photo.png's row, so only report.pdf stays failed, with one Retry button.
        rule.onAllNodesWithContentDescription("Dismiss failed upload")[1].performClick()
        rule.onNodeWithText("photo.png").assertDoesNotExist()
        // The retry queues report.pdf again. Since failures has reached 0, it completes and leaves
        // a single Remove button.
        rule.onNodeWithContentDescription("Retry upload").performClick()
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Remove file").performClick()
        rule.onNodeWithText("report.pdf").assertDoesNotExist()

        // A fresh gate holds the next upload: photo.png stops at 0.5 while notes.txt waits in the
        // queue. The only Cancel button is therefore notes.txt's.
        gate = CompletableDeferred()
        pick("photo.png")
        pick("notes.txt")
        rule.onNodeWithContentDescription("Cancel upload").performClick()
        gate.complete(Unit)
        rule.waitForIdle()
        rule.onNodeWithText("notes.txt").assertDoesNotExist()
        // uploaded lists every upload that started, including the retry of report.pdf. The
        // cancelled notes.txt never starts, because a row removed while waiting is skipped.
        assertEquals(listOf("report.pdf", "photo.png", "report.pdf", "photo.png"), uploaded)
    }

    @Test
    fun retryIsOfferedOnlyByRetryableFields() {
        showUploading(Field(), 1)
        pick("report.pdf")
        rule.onNodeWithContentDescription("Dismiss failed upload").assertExists()
        rule.onNodeWithContentDescription("Retry upload").assertDoesNotExist()
    }

    @Test
    fun rejectsTypesNotAcceptedWithAnErrorTheConfigDraws() {
        val field = Field(listOf("image/*"))
        rule.setContent {
            // The provided config draws errors as Text prefixed with "Error:", which shows that
            // the message passes through LocalFormConfig.
            CompositionLocalProvider(LocalFormConfig provides FormConfig { Text("Error: $it") }) {
                FileFormFieldWidget(field)
            }
        }
        gate.complete(Unit)
        pick("photo.png")
        pick("report.pdf")
        rule.onNodeWithText("Error: report.pdf: file type not accepted").assertExists()
        assertEquals(listOf("photo.png"), uploaded)

        // Index 1 is the Invalid row. Removing it leaves no Invalid rows, so errorMessage turns
        // null.
        rule.onAllNodesWithContentDescription("Remove file")[1].performClick()
        rule.onNodeWithText("Error: report.pdf: file type not accepted").assertDoesNotExist()
    }

    @Test
    fun promptHidesOnceTheMostFilesAreHeld() {
        // At most two files may be held: after two picks the prompt hides, and removing one brings
        // it back.
        showUploading(Field(fileCountRequired = 1..2), 0)
        pick("photo.png")
        pick("notes.txt")
        rule.onNodeWithText("Upload a file").assertDoesNotExist()
        rule.onAllNodesWithContentDescription("Remove file")[0].performClick()
        rule.onNodeWithText("Upload a file").assertExists()
    }
}
