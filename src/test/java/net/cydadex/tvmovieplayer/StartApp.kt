/*
 * Builds one sample USB volume under Robolectric and launches the app on it with all-files access.
 * Once the volume's name shows, it prints the semantics tree of the screen reached, as a text
 * picture of the start.
 */
package net.cydadex.tvmovieplayer

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's start command (`mvn -B test -Dtest=StartApp`). Robolectric launches
 * MainActivity from the manifest with all-files access and one removable USB volume holding a few
 * sample files, lets the splash finish and prints the screen it lands on.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The folder is wiped and recreated on every run, so files from an earlier run never
        // appear.
        val usb = File("target/start-usb").absoluteFile.apply { deleteRecursively(); mkdirs() }
        File(usb, "Фильмы").mkdirs()
        File(usb, "Сериалы").mkdirs()
        // Zero-filled videos of 2 048 and 4 096 bytes next to two empty folders.
        File(usb, "Отпуск 2024.mp4").writeBytes(ByteArray(2048))
        File(usb, "Концерт.mkv").writeBytes(ByteArray(4096))
        setAllFilesAccess(true)
        addUsbVolume(usb, "USB SAMPLE")
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("USB SAMPLE")
        // The unmerged tree prints every node on its own, including texts that merging would fold
        // into a parent.
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
