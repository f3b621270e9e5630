/*
 * Tracks mounted removable volumes and the file-access permission as state flows, and lists the
 * device's videos from MediaStore. Callers refresh the drive state, and so do storage broadcasts
 * between startObserving and stopObserving, which rescan the volumes. The MediaStore query and the
 * suspend rescan run on the IO dispatcher. Both flows stay empty or false until the first refresh.
 */
package net.cydadex.tvmovieplayer.data.storage

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import net.cydadex.tvmovieplayer.data.model.BrowserEntry
import net.cydadex.tvmovieplayer.data.model.SortMode
import net.cydadex.tvmovieplayer.data.model.UsbDrive
import net.cydadex.tvmovieplayer.data.model.VideoFormat

/**
 * Removable USB volumes, the file-access permission state and the device's MediaStore videos.
 */
class UsbStorageRepository(context: Context) {
    /**
     * The application context, so registering the receiver and holding the repository do not tie
     * them to an activity.
     */
    private val appContext = context.applicationContext
    private val storageManager = appContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager

    private val _drives = MutableStateFlow<List<UsbDrive>>(emptyList())
    val drives: StateFlow<List<UsbDrive>> = _drives.asStateFlow()

    private val _hasAllFilesPermission = MutableStateFlow(false)
    val hasAllFilesPermission: StateFlow<Boolean> = _hasAllFilesPermission.asStateFlow()

    // Mount, unmount and removal broadcasts rescan the drives while observation runs.
    private val mountReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Runs on the main thread, as the receiver is registered without a handler, so the
            // volume scan happens there too.
            refreshDrivesSync()
        }
    }
    private var observing = false

    fun startObserving() {
        // The flag keeps a second call from registering the receiver twice. It also lets
        // stopObserving skip unregistering a receiver that was never registered, which would
        // throw.
        if (observing) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
            addAction(Intent.ACTION_MEDIA_EJECT)
            // Media broadcasts carry a file URI as data, and a filter with no data scheme does not
            // match intents that have data.
            addDataScheme("file")
        }
        // Not exported; the media actions are system broadcasts, which still reach a non-exported
        // receiver.
        ContextCompat.registerReceiver(appContext, mountReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        observing = true
    }

    fun stopObserving() {
        if (!observing) return
        appContext.unregisterReceiver(mountReceiver)
        observing = false
    }

    /** All-files access from API 30, the storage permission below it. */
    fun refreshPermissionState(): Boolean {
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }
        // Publishes the result to the flow and also returns it for callers that act on it right
        // away.
        _hasAllFilesPermission.value = granted
        return granted
    }

    fun refreshDrivesSync() {
        // Replaces the whole list on each scan, so unmounted or removed drives drop out. A volume
        // whose directory cannot be resolved is skipped, and one without a UUID is keyed by its
        // root path instead.
        _drives.value = storageManager.storageVolumes
            .filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
            .mapNotNull { volume ->
                val root = volumeDirectory(volume) ?: return@mapNotNull null
                UsbDrive(
                    id = volume.uuid ?: root.absolutePath,
                    name = volume.getDescription(appContext),
                    rootPath = root.absolutePath,
                    totalBytes = root.totalSpace,
                    freeBytes = root.usableSpace,
                )
            }
    }

    suspend fun refreshDrives() = withContext(Dispatchers.IO) { refreshDrivesSync() }

    /**
     * Any failure of the reflective call, such as a missing method or a null result, yields null,
     * and the volume is then skipped.
     */
    private fun volumeDirectory(volume: StorageVolume): File? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            volume.directory
        } else {
            // Before API 30 the volume's path is only reachable through its hidden getPath().
            runCatching { File(StorageVolume::class.java.getMethod("getPath").invoke(volume) as String) }.getOrNull()
        }

    /**
     * The device's videos of a supported format, flat, sorted as [FileScanner] sorts files. Path
     * and content URI are both the item's content:// URI.
     */
    suspend fun queryMediaStoreVideos(sort: SortMode): List<BrowserEntry> = withContext(Dispatchers.IO) {
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.DURATION,
        )
        val videos = mutableListOf<BrowserEntry.VideoFileEntry>()
        // A null cursor leaves the list empty, so an empty result comes back.
        appContext.contentResolver.query(collection, projection, null, null, null)?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
            val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)
            val durationCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
            while (cursor.moveToNext()) {
                // Rows without a display name, or whose extension maps to no supported format, are
                // skipped.
                val name = cursor.getString(nameCol) ?: continue
                val file = File(name)
                val format = VideoFormat.fromExtension(file.extension) ?: continue
                // Built from the collection and the row id; for example, id 42 gives the
                // collection URI with /42 appended.
                val uri = ContentUris.withAppendedId(collection, cursor.getLong(idCol)).toString()
                videos += BrowserEntry.VideoFileEntry(
                    name = name,
                    displayName = file.nameWithoutExtension,
                    path = uri,
                    contentUri = uri,
                    format = format,
                    sizeBytes = cursor.getLong(sizeCol),
                    // MediaStore keeps seconds; entries keep milliseconds like File.lastModified().
                    lastModified = cursor.getLong(dateCol) * 1000L,
                    durationMs = cursor.getLong(durationCol),
                )
            }
        }
        // The when is the block's last expression, so the sorted copy is what the function
        // returns. Names compare lowercased, so "apple" comes before "Banana".
        when (sort) {
            SortMode.NAME_ASC -> videos.sortedBy { it.displayName.lowercase() }
            SortMode.DATE_DESC -> videos.sortedByDescending { it.lastModified }
            SortMode.SIZE_DESC -> videos.sortedByDescending { it.sizeBytes }
        }
    }
}
