package net.cydadex.tvmovieplayer.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import net.cydadex.tvmovieplayer.FreshSingletonsRule
import net.cydadex.tvmovieplayer.MainActivity
import net.cydadex.tvmovieplayer.addUsbVolume
import net.cydadex.tvmovieplayer.app
import net.cydadex.tvmovieplayer.data.model.formatFileSize
import net.cydadex.tvmovieplayer.setAllFilesAccess
import net.cydadex.tvmovieplayer.storageManager
import net.cydadex.tvmovieplayer.waitForNoText
import net.cydadex.tvmovieplayer.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 3: the drives screen follows the removable volumes. */
@RunWith(RobolectricTestRunner::class)
class DrivesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val store = FreshSingletonsRule()

    @Test
    fun volumesAppearOnRefreshAndGoOnUnmount() {
        setAllFilesAccess(true)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("USB-накопители не обнаружены")

        val usb = tmp.newFolder("usb")
        addUsbVolume(usb, "KINGSTON")
        compose.onAllNodesWithText("Обновить").onFirst().performClick()
        compose.waitForText("KINGSTON")
        compose.onNodeWithText("Всего ${formatFileSize(usb.totalSpace)}").assertExists()
        compose.onNodeWithText("Свободно", substring = true).assertExists()
        compose.onNodeWithText(usb.absolutePath).assertExists()

        shadowOf(storageManager()).resetStorageVolumeList()
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(usb)))
        compose.waitForNoText("KINGSTON")
        compose.waitForText("USB-накопители не обнаружены")
    }
}
