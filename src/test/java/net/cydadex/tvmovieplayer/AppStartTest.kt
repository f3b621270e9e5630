/*
 * Starts MainActivity cold under Robolectric and checks where it lands. It should reach the drives
 * list when all-files access is granted or the MediaStore fallback is stored, and the access
 * prompt otherwise. It also checks what the prompt's buttons do. Each test sets access through the
 * app op before launch, adds USB volumes as shadow storage volumes, and waits on visible text.
 * FreshSingletonsRule gives each test's new application its own preference store, so settings
 * written in one test are not read in the next.
 */
package net.cydadex.tvmovieplayer

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1 (start) and job 2 (permission prompt). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val store = FreshSingletonsRule()

    /**
     * Reads the first settings emission, which is the currently stored value, blocking the test
     * thread.
     */
    private fun fallbackStored() = runBlocking { app.historyStore.settingsFlow.first().useMediaStoreFallback }

    /**
     * Access is denied before launch so the start lands on the prompt; the scenario is returned
     * for tests that later need the activity.
     */
    private fun launchOnPrompt(): ActivityScenario<MainActivity> {
        setAllFilesAccess(false)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Доступ к USB-накопителям")
        return scenario
    }

    @Test
    fun startWithAccessLandsOnDrives() {
        setAllFilesAccess(true)
        addUsbVolume(tmp.newFolder("usb"), "KINGSTON")
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("KINGSTON")
        assertTrue(app.storageRepository.hasAllFilesPermission.value)
    }

    @Test
    fun startWithoutAccessLandsOnPromptAndStoredFallbackOnDrives() {
        // The first scenario is closed before the fallback is stored, so the second launch reads
        // it at start. Access is still denied and no volume exists, so the MediaStore pseudo-drive
        // is what proves the drives screen.
        launchOnPrompt().close()
        runBlocking { app.historyStore.updateSettings { it.copy(useMediaStoreFallback = true) } }
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Видеотека устройства (MediaStore)")
        compose.onNodeWithText("Подключённые накопители").assertExists()
    }

    @Test
    fun grantButtonOpensAllFilesAccessSettings() {
        launchOnPrompt()
        compose.onNodeWithText("Предоставить доступ").performClick()
        // Robolectric records activities started from the application; the intent must name the
        // all-files settings screen for this package.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
    }

    @Test
    fun checkAgainLandsOnDrivesOnceAccessIsGranted() {
        launchOnPrompt()
        // The first check runs while access is still denied and must leave the prompt in place.
        // Only after the volume and access are added does the second check reach the drives list.
        compose.onNodeWithText("Проверить снова").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Доступ к USB-накопителям").assertExists()
        addUsbVolume(tmp.newFolder("usb"), "SANDISK")
        setAllFilesAccess(true)
        compose.onNodeWithText("Проверить снова").performClick()
        compose.waitForText("SANDISK")
    }

    @Test
    fun grantedVideoPermissionTurnsFallbackOn() {
        launchOnPrompt()
        // The permission is granted before the click, so the app finds it already held; idleMain
        // inside the wait lets the stored setting post back.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        compose.onNodeWithText("Показать видео (MediaStore fallback)").performClick()
        compose.waitUntil(10_000) { idleMain(); fallbackStored() }
        compose.waitForText("Видеотека устройства (MediaStore)")
    }

    @Test
    fun deniedVideoPermissionChecksAgain() {
        val scenario = launchOnPrompt()
        compose.onNodeWithText("Показать видео (MediaStore fallback)").performClick()
        compose.waitForIdle()
        addUsbVolume(tmp.newFolder("usb"), "TRANSCEND")
        setAllFilesAccess(true)
        // The volume and access are set before the denial is delivered, so the check that follows
        // the denial finds the drive.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO), request.requestedPermissions.toList())
            // onRequestPermissionsResult is deprecated; the test calls it to deliver the denial
            // the way the system would.
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
            )
        }
        // TRANSCEND shows only after a drive refresh, and a fallback write finishes before its
        // refresh (DrivesViewModel.enableMediaStoreFallback): a wrongly stored fallback is in by now.
        compose.waitForText("TRANSCEND")
        assertFalse(fallbackStored())
    }
}
