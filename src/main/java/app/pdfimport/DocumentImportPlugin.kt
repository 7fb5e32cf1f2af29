/*
 * Connects a Flutter method channel to Android document handling: PDFs opened from other apps, the
 * system picker, copies into app storage or public Downloads, renames, name checks and write-back.
 * onAttachedToEngine registers the channel. Each activity attach creates or reuses one
 * ContentImporter, feeds it the activity's intent, and registers NewIntentHandler and
 * ActivityResultHandler. onMethodCall routes calls by name, and most handlers reply before
 * returning. normalizeOpenIntent and materializeContentUri instead hand their Result to tasks on
 * executors. State that spans calls lives in importQueue's pending fields, pendingPickResult and
 * deepLinkSchemes.
 */
package app.pdfimport

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import storage.FileStore

/**
 * 文檔導入 Plugin。
 *
 * 透過 MethodChannel `{packageName}/document_import` 與 Dart 端通信，處理：
 *   - configure / normalizeOpenIntent / bindAuthoritative / canWriteBack
 *   - createAppWorkingCopy / createDeviceMirror
 *   - materializeContentUri            → 背景 executor
 *   - resolveSourceAppId / hasPendingImport / pickLocalDevicePdf
 *   - downloadsFileNameExists / renameContentUri
 *   - writeBack：以 fileRef 寫回
 */
class DocumentImportPlugin : FlutterPlugin, ActivityAware, MethodCallHandler {
    /**
     * Assigned in onAttachedToEngine() from the binding; a handler that runs before it throws
     * because this is lateinit.
     */
    lateinit var applicationContext: Context
    /**
     * Created in onAttachedToEngine and nulled in onDetachedFromEngine after its handler is
     * removed, so no call reaches this plugin after engine detach.
     */
    var methodChannel: MethodChannel? = null
    /**
     * The current activity, or null between a detach and the next attach. Handlers that need a
     * ContentResolver prefer the activity's resolver and fall back to the application context's.
     */
    @JvmField
    var activity: Activity? = null
    /**
     * Null until the first attach. onDetachedFromActivity shuts down its executor and drops it,
     * while a configuration-change detach keeps it.
     */
    @JvmField
    var importQueue: ContentImporter? = null
    /**
     * These two flags keep attachActivity from adding its handlers a second time when it runs
     * again. onDetachedFromActivity() and onDetachedFromActivityForConfigChanges() clear them, so
     * the next attach registers again.
     */
    var newIntentListenerRegistered = false
    var resultListenerRegistered = false
    /**
     * Holds the reply for at most one picker launch. While it is non-null, pickLocalDevicePdf
     * refuses further picks.
     */
    @JvmField
    var pendingPickResult: Result? = null
    /**
     * configure({deepLinkSchemes:[...]}) 設定的深層連結 scheme（已轉小寫）。
     */
    @JvmField
    val deepLinkSchemes: MutableSet<String> = LinkedHashSet()

    /**
     * Bound to the main looper, so anything posted through it runs on the main thread, where
     * Flutter channel replies are expected.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so materializeContentUri tasks run one at a time in the order they were
     * submitted.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Runs once per engine. The channel name is this app's package name followed by
     * "/document_import", so it must match the name built on the Dart side.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        methodChannel = MethodChannel(
            binding.binaryMessenger,
            applicationContext.packageName + "/document_import"
        )
        // applicationContext is assigned before the handler is set, so every handler can rely on
        // it.
        methodChannel!!.setMethodCallHandler(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The initial attach and the re-attach after a configuration change share attachActivity.
        // The queue and the listener flags decide what is done again.
        attachActivity(binding)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        attachActivity(binding)
    }

    /**
     * Drops the activity and the import queue, so a pending URI or a cached result held by that
     * queue is lost. pendingPickResult is cleared without any reply being sent through it.
     */
    override fun onDetachedFromActivity() {
        // Only activity-bound state is cleared. deepLinkSchemes and the plugin executor stay until
        // engine detach.
        activity = null
        // shutdown() lets an already submitted import finish but refuses new tasks. The queue
        // object is then discarded, so a later attach builds a fresh one.
        importQueue?.executor?.shutdown()
        importQueue = null
        newIntentListenerRegistered = false
        resultListenerRegistered = false
        pendingPickResult = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        // Materialize tasks that were already submitted still run after shutdown, but nothing new
        // can be submitted.
        executor.shutdown()
    }

    /**
     * Unlike onDetachedFromActivity(), this keeps importQueue and pendingPickResult, so pending
     * import state survives until the next attach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
        newIntentListenerRegistered = false
        resultListenerRegistered = false
    }

    // ---- method call dispatch -------------------------------------------

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Any exception thrown synchronously by a handler is reported as DOCUMENT_IMPORT_ERROR
        // with its message. This includes the IllegalArgumentException for a missing required
        // argument and failed casts of malformed arguments. Work done later on an executor is not
        // covered by this catch.
        try {
            // Matched on the exact method name. An unknown name gets notImplemented rather than an
            // error, and resolveSourceAppId always answers null.
            when (call.method) {
                "configure" -> configure(call, result)
                "normalizeOpenIntent" -> normalizeOpenIntent(call, result)
                "bindAuthoritative" -> bindAuthoritative(call, result)
                "canWriteBack" -> canWriteBack(call, result)
                "createAppWorkingCopy" -> createAppWorkingCopy(call, result)
                "createDeviceMirror" -> createDeviceMirror(call, result)
                "materializeContentUri" -> materializeContentUri(call, result)
                "writeBack" -> writeBack(call, result)
                "resolveSourceAppId" -> result.success(null)
                "hasPendingImport" -> {
                    // No queue means no activity has been attached yet, so nothing can be pending.
                    val queue = importQueue
                    if (queue == null) {
                        // Sends false rather than an error. normalizeOpenIntent answers
                        // NO_ACTIVITY in the same situation.
                        result.success(false)
                        return
                    }
                    // Pending means a cached result, an unconsumed URI, or an import still
                    // running.
                    result.success(
                        queue.pendingMap != null || queue.pendingUri != null || queue.isBusy
                    )
                }
                "pickLocalDevicePdf" -> pickLocalDevicePdf(result)
                "renameContentUri" -> renameContentUri(call, result)
                "downloadsFileNameExists" -> downloadsFileNameExists(call, result)
                else -> result.notImplemented()
            }
        } catch (exception: Exception) {
            // The message may be null, and details are always null.
            result.error("DOCUMENT_IMPORT_ERROR", exception.message, null)
        }
    }

    // ---- configure --------------------------------------------------------

    private fun configure(call: MethodCall, result: Result) {
        // A missing list counts as empty. It still clears every scheme, after which isHostDeepLink
        // returns false for any URI.
        val raw = call.argument<List<String>>("deepLinkSchemes").orEmpty()
        // The new list replaces the old set instead of merging with it.
        deepLinkSchemes.clear()
        val lower = ArrayList<String>(raw.size)
        // Lowercased so that isHostDeepLink matches case-insensitively. For example, "MyApp"
        // matches a URI with scheme "myapp".
        for (s in raw) lower.add(s.lowercase())
        // Added to a LinkedHashSet, so entries that lowercase to the same scheme, such as "App"
        // and "app", are kept once, in first-seen order.
        deepLinkSchemes.addAll(lower)
        // Replies once the set holds the new schemes. Any enqueue call made before this ran used
        // the old set.
        result.success(null)
    }

    // ---- normalizeOpenIntent ----------------------------------------------

    private fun normalizeOpenIntent(call: MethodCall, result: Result) {
        // Copied so that "channel" can be filled in without touching the map held by the call.
        @Suppress("UNCHECKED_CAST")
        val args: MutableMap<Any?, Any?> = LinkedHashMap(
            call.arguments as? Map<Any?, Any?> ?: emptyMap<Any?, Any?>()
        )
        // A missing or non-string channel defaults to "inAppPicker".
        val channel = args["channel"] as? String ?: "inAppPicker"

        // A path that is not a String counts as missing.
        val path = args["path"] as? String
        // Only a systemOpenWith request without a non-blank path goes to the import queue. Every
        // other request is returned as given, with the channel filled in.
        if (channel != "systemOpenWith" || (path != null && path.isNotBlank())) {
            // Written back so the reply always carries a string channel. Example: {channel: null,
            // path: "/x.pdf"} comes back as {channel: "inAppPicker", path: "/x.pdf"}.
            args["channel"] = channel
            result.success(args)
            return
        }
        val queue = importQueue
        if (queue == null) {
            // Without an attached activity the queue was never created, so no open-with intent can
            // have been recorded.
            result.error("NO_ACTIVITY", "Activity not attached", null)
            return
        }
        // 沒有快取結果、沒有待處理 URI、也不在處理中時，直接回報 NO_PENDING。
        if (queue.pendingMap == null && queue.pendingUri == null && !queue.isBusy) {
            // Checked before the forwarder is created, so NO_PENDING is a channel error rather
            // than a null delivery.
            result.error("NO_PENDING", "No pending external PDF import", null)
            return
        }
        // Holds this call's Result and channel. Every path below either invokes it directly, adds
        // it to pendingDeliveryCallbacks or hands it to ImportTask, so this call's Result is
        // answered through it.
        val forwarder = ImportResultForwarder(this, result, channel)
        // 已有快取的匯入結果時直接交付並清除。
        val cached = queue.pendingMap
        if (cached != null) {
            // Cleared before forwarding, so a cached result is delivered to one caller only.
            queue.pendingMap = null
            forwarder.invoke(cached)
            return
        }
        val uri = queue.pendingUri
        // A URI whose display name could not be read is imported as "document.pdf".
        val fileName = queue.pendingFileName ?: "document.pdf"
        val persistable = queue.pendingPersistable
        // Reached only when the queue is busy but holds no URI, since the NO_PENDING check already
        // ruled out the other cases. The caller then gets null at once instead of waiting.
        if (uri == null) {
            forwarder.invoke(null)
            return
        }
        // While an import runs, later callers wait for its result instead of starting a second
        // copy of the same URI.
        if (queue.isBusy) {
            queue.pendingDeliveryCallbacks.add(forwarder)
            return
        }
        // Marked busy before submitting, so a call that arrives before the task starts is queued
        // as a waiter.
        queue.isBusy = true
        // Runs on the queue's own executor, not on this plugin's executor.
        queue.executor.execute(ImportTask(queue, uri, fileName, persistable, forwarder))
    }

    // ---- bindAuthoritative ------------------------------------------------

    private fun bindAuthoritative(call: MethodCall, result: Result) {
        @Suppress("UNCHECKED_CAST")
        val args = call.arguments as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val raw = args["raw"] as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val policy = args["policy"] as Map<String, Any?>

        val path = raw["path"] as? String
        val contentUri = raw["uri"] as? String
        // The name comes from raw.fileName, then the last path segment, then "document.pdf".
        val fileName = raw["fileName"] as? String ?: if (path != null) File(path).name else null
        // Example: raw {path: "/data/in/report.pdf"} with no fileName gives "report.pdf" before
        // sanitizing. With neither path nor fileName, the name is "document.pdf".
        val safeName = FileNames.sanitize(fileName ?: "document.pdf")

        // A missing mode means "inPlace". Any other string, including an unknown one, makes the
        // document read-only.
        val writeBackMode = policy["writeBackMode"] as? String ?: "inPlace"
        val inPlace = writeBackMode == "inPlace"
        // Only "inPlace" mode can be writable. Any non-blank content URI counts as writable
        // without checking its grant. A path counts only if it lies in app storage or external
        // storage.
        val isWritable = when {
            !inPlace -> false
            contentUri != null && !contentUri.isNullOrBlank() -> true
            path != null && !path.isNullOrBlank() -> {
                FileStore.isAppPath(applicationContext, path) || FileStore.isExternalPath(path)
            }
            else -> false
        }
        // The access flags are only logged here; they do not affect isWritable.
        if (contentUri != null) {
            val cr = activity?.contentResolver ?: applicationContext.contentResolver
            // As the log labels show, flags[0] is read access and flags[1] is write access.
            val flags = FileStore.accessFlags(cr, contentUri)
            Log.d(
                "PdfBind",
                "bindAuthoritative uri=$contentUri writeBackMode=$writeBackMode isWritable(policy)=$isWritable " +
                    "canRead=${flags[0]} canWrite=${flags[1]}"
            )
        }
        // Each call mints a new random id, so binding the same file twice yields two ids. kind is
        // "contentUri" whenever raw.uri is a String, even a blank one.
        result.success(
            hashMapOf(
                "id" to "auth_" + UUID.randomUUID().toString(),
                "displayName" to safeName,
                "tier" to "authoritative",
                "kind" to if (contentUri != null) "contentUri" else "sandboxPath",
                "localPath" to path,
                "contentUri" to contentUri,
                "isWritable" to isWritable
            )
        )
    }

    // ---- canWriteBack -----------------------------------------------------

    private fun canWriteBack(call: MethodCall, result: Result) {
        @Suppress("UNCHECKED_CAST")
        val args = call.arguments as Map<String, Any?>
        // Defaults to false, so a path-based descriptor without the flag is never reported
        // writable.
        val isWritable = args["isWritable"] as? Boolean ?: false
        val contentUri = args["contentUri"] as? String
        // A content URI takes precedence. The caller's isWritable is ignored, and the answer is
        // the provider's current write flag.
        if (!contentUri.isNullOrBlank()) {
            // 內容 URI：以 accessFlags 的可寫旗標回報。
            val cr = activity?.contentResolver ?: applicationContext.contentResolver
            // Asked fresh on every call, so a grant revoked since binding is reflected. Example: a
            // URI the provider now reports as read-only yields false even if it was bound with
            // isWritable true.
            val flags = FileStore.accessFlags(cr, contentUri)
            result.success(flags[1])
            return
        }
        val localPath = args["localPath"] as? String
        // For a path, both the caller's flag and the path location must allow writing.
        val inAppOrExternal = FileStore.isAppPath(applicationContext, localPath) ||
            FileStore.isExternalPath(localPath)
        // Example: isWritable true with a path outside both areas yields false. isWritable false
        // yields false wherever the path lies.
        result.success(isWritable && inAppOrExternal)
    }

    // ---- createAppWorkingCopy ---------------------------------------------

    private fun createAppWorkingCopy(call: MethodCall, result: Result) {
        @Suppress("UNCHECKED_CAST")
        val args = call.arguments as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val source = args["source"] as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val storage = args["storage"] as Map<String, Any?>

        // Required; without it the call fails with DOCUMENT_IMPORT_ERROR.
        val stagedPath = source["localPath"] as? String
            ?: throw IllegalArgumentException("source.localPath is required")
        val workingFolder = (storage["appWorkingFolderName"] as? String) ?: "Working"
        val root = FileStore.rootDirectory(applicationContext)
        val targetDir = FileStore.subDirectory(root, workingFolder)
        // The display name from the source descriptor wins. Otherwise the staged file's own name
        // is used.
        val sourceName = source["displayName"] as? String ?: File(stagedPath).name
        // Made unique within the folder, so an existing working copy of the same name is not
        // overwritten.
        val safeName = FileNames.unique(targetDir, FileNames.sanitize(sourceName))
        // Example: displayName "Q3 report.pdf" is sanitized, then passed through FileNames.unique
        // against the working folder. The result names both the file and the reply's displayName.
        val targetFile = File(targetDir, safeName)
        // Copied before replying, so the returned localPath already holds the file. If the copy
        // throws, no descriptor is returned.
        FileStore.copyFileFrom(targetFile, stagedPath)

        // The working copy is always writable and always a sandbox path, whatever the source was.
        // Its id comes from FileStore.uniqueName.
        result.success(
            hashMapOf(
                "id" to FileStore.uniqueName("working"),
                "displayName" to safeName,
                "tier" to "appWorkingCopy",
                "kind" to "sandboxPath",
                "localPath" to targetFile.absolutePath,
                "isWritable" to true
            )
        )
    }

    // ---- createDeviceMirror -----------------------------------------------

    private fun createDeviceMirror(call: MethodCall, result: Result) {
        @Suppress("UNCHECKED_CAST")
        val args = call.arguments as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val raw = args["raw"] as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val storage = args["storage"] as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val policy = args["policy"] as Map<String, Any?>

        // Both storage branches read from this path, so it is required even for userVisible
        // mirrors.
        val path = raw["path"] as? String
            ?: throw IllegalArgumentException("raw.path is required for createDeviceMirror")
        // Any value other than "userVisible", including a missing one, takes the sandbox branch
        // below.
        val target = policy["mirrorStorageTarget"] as? String ?: "appSandbox"
        // `policy.extras.mirrorFolder` 可覆寫鏡像資料夾。生效順序：
        // extras.mirrorFolder > storage.appManagedFolderName > storage.mirrorRootFolderName > "Imported"。
        @Suppress("UNCHECKED_CAST")
        val policyExtras = policy["extras"] as? Map<String, Any?>
        // Read only by the appSandbox branch below. A non-map extras or a non-string mirrorFolder
        // is ignored.
        val extrasMirrorFolder = policyExtras?.get("mirrorFolder") as? String

        // Only the exact string "userVisible" selects public storage. The API level then picks
        // either MediaStore Downloads or the Signee folder under FileStore's root.
        if (target == "userVisible") {
            // Only sanitized, not made unique here. On API 29 and up MediaStore receives this
            // name; below 29 it is passed through FileNames.unique first.
            val safeName = FileNames.sanitize(
                (raw["fileName"] as? String) ?: File(path).name
            )
            // MediaStore.Downloads and RELATIVE_PATH need API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cr = activity?.contentResolver ?: applicationContext.contentResolver
                val values = ContentValues()
                // MediaStore may store a different name than the one requested when that name
                // already exists, which is why the saved name is read back after the copy.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download")
                // IS_PENDING=1 keeps the entry hidden from other apps while its bytes are written.
                // It is reset to 0 only after the copy succeeds.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                // The row is inserted before any bytes exist. From here on every failure must
                // remove it, which the catch below does.
                val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                // This local shadows the outer `target` string for the rest of the block.
                val target = cr.insert(collection, values)
                    ?: throw IllegalStateException("MediaStore.Downloads insert failed")
                try {
                    // A null output stream is turned into an exception, so the catch below deletes
                    // the row.
                    cr.openOutputStream(target)?.use { os ->
                        FileInputStream(File(path)).use { inputStream ->
                            FileStore.copyStream(inputStream, os)
                        }
                    } ?: throw IllegalStateException(
                        "Cannot open output stream for $target"
                    )
                    // Cleared first, so the update sets only IS_PENDING and does not rewrite the
                    // name, type or folder.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    // Only after this update does the Download entry become visible to other apps.
                    // If the update throws, the catch deletes the fully written file too.
                    cr.update(target, values, null, null)
                } catch (ex: Exception) {
                    // On any failure the inserted row is deleted, so no half-written pending entry
                    // remains. The exception is rethrown and reported as DOCUMENT_IMPORT_ERROR.
                    cr.delete(target, null, null)
                    throw ex
                }
                // 回傳 MediaStore 實際記錄的顯示名稱；查詢不到時使用 safeName。
                val savedName = queryDisplayName(cr, target) ?: safeName
                // No localPath is returned on this branch; the mirror is reachable only through
                // its MediaStore URI.
                result.success(
                    hashMapOf(
                        "id" to "mirror_" + UUID.randomUUID().toString(),
                        "displayName" to savedName,
                        "tier" to "deviceMirror",
                        "kind" to "contentUri",
                        "contentUri" to target.toString(),
                        "isWritable" to true
                    )
                )
                return
            }
            // API < 29：改寫入 app sandbox 內的資料夾。
            val root = FileStore.rootDirectory(applicationContext)
            // Below API 29 the copy always goes to the "Signee" folder; extras.mirrorFolder and
            // the storage folder names are not consulted here.
            val targetDir = FileStore.subDirectory(root, "Signee")
            // The reply's displayName is parkingName, the name returned by FileNames.unique, not
            // the sanitized request.
            val parkingName = FileNames.unique(targetDir, safeName)
            val targetFile = File(targetDir, parkingName)
            FileStore.copyFileFrom(targetFile, path)
            result.success(
                hashMapOf(
                    "id" to FileStore.uniqueName("mirror"),
                    "displayName" to parkingName,
                    "tier" to "deviceMirror",
                    "kind" to "sandboxPath",
                    "localPath" to targetFile.absolutePath,
                    "isWritable" to true
                )
            )
            return
        }

        // 預設（appSandbox）。
        val folderName = ((extrasMirrorFolder
            ?: storage["appManagedFolderName"] as? String)
            ?: storage["mirrorRootFolderName"] as? String)
            ?: "Imported"
        // Example: with no extras.mirrorFolder and no appManagedFolderName, a mirrorRootFolderName
        // of "Mirrors" gives "Mirrors". With none of the three set, the folder is "Imported".
        val root = FileStore.rootDirectory(applicationContext)
        val targetDir = FileStore.subDirectory(root, folderName)
        val sourceName = (raw["fileName"] as? String) ?: File(path).name
        // Made unique within the target folder, so a mirror never replaces an existing file there.
        val safeName = FileNames.unique(targetDir, FileNames.sanitize(sourceName))
        val targetFile = File(targetDir, safeName)
        // Copied before replying, so a failed copy surfaces as DOCUMENT_IMPORT_ERROR and no
        // descriptor is sent.
        FileStore.copyFileFrom(targetFile, path)

        result.success(
            hashMapOf(
                "id" to FileStore.uniqueName("mirror"),
                "displayName" to safeName,
                "tier" to "deviceMirror",
                "kind" to "sandboxPath",
                "localPath" to targetFile.absolutePath,
                "isWritable" to true
            )
        )
    }

    // ---- downloadsFileNameExists -----------------------------------------

    /**
     * 檢查公開 Downloads/ 集合中是否存在給定檔名（`excludeUri` 所指的項目本身不算）。
     *
     * 對 API < 29，改查 app filesDir 內的資料夾。
     */
    private fun downloadsFileNameExists(call: MethodCall, result: Result) {
        // A missing or blank name is rejected before any lookup.
        val fileName = call.argument<String>("fileName")
        if (fileName.isNullOrBlank()) {
            result.error("INVALID_ARGS", "fileName is required", null)
            return
        }
        // 排除 excludeUri 所指的項目本身，避免與自身碰撞。
        val excludeUri = call.argument<String>("excludeUri")?.trim().takeIf { !it.isNullOrEmpty() }
        // Sanitized the same way as the names written by createDeviceMirror and renameContentUri,
        // so the comparison matches what is stored.
        val safeName = FileNames.sanitize(fileName)
        // API 29 and up asks MediaStore about the public Download folder. Older versions check
        // filesDir/Signee on disk.
        val exists: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cr = activity?.contentResolver ?: applicationContext.contentResolver
            try {
                // RELATIVE_PATH is matched both with and without the trailing slash. Only the top
                // level of Download is searched, not its subfolders.
                cr.query(
                    android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    arrayOf(android.provider.MediaStore.MediaColumns._ID),
                    "(${android.provider.MediaStore.MediaColumns.RELATIVE_PATH} = ? OR " +
                        "${android.provider.MediaStore.MediaColumns.RELATIVE_PATH} = ?) AND " +
                        "${android.provider.MediaStore.MediaColumns.DISPLAY_NAME} = ?",
                    arrayOf("Download/", "Download", safeName),
                    null
                )?.use { c: Cursor ->
                    var found = false
                    val idCol = c.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns._ID)
                    while (c.moveToNext()) {
                        val id = c.getLong(idCol)
                        // The row URI is rebuilt from the Downloads collection and _ID and
                        // compared as a string. excludeUri therefore matches only when given in
                        // that same form; a document URI for the same file would not match.
                        val uri = ContentUris.withAppendedId(
                            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                            id
                        ).toString()
                        // The excluded row is skipped and the search continues. If the only match
                        // is excludeUri itself, the answer is false.
                        if (excludeUri != null && uri == excludeUri) continue
                        // Any other row with the same folder and name counts as a clash, whatever
                        // its MIME type.
                        found = true
                        break
                    }
                    found
                } ?: false
            } catch (e: Exception) {
                android.util.Log.w(
                    "PdfRename",
                    "downloadsDisplayNameExists query failed: ${e.message}"
                )
                // A failed query reports the name as free instead of failing the call.
                false
            }
        } else {
            // Created if missing, so the existence check below runs against a real folder.
            val targetDir = File(applicationContext.filesDir, "Signee")
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            val targetFile = File(targetDir, safeName)
            val exists = targetFile.exists()
            // On this branch excludeUri only counts as an absolute path. For example, if
            // excludeUri resolves to the same canonical file as Signee/a.pdf, then "a.pdf" is
            // reported as not existing.
            val excludePath = excludeUri?.takeIf { it.startsWith("/") }
            if (excludePath != null && exists) {
                File(excludePath).canonicalPath != targetFile.canonicalPath
            } else {
                exists
            }
        }
        result.success(exists)
    }

    // ---- renameContentUri -------------------------------------------------

    /**
     * 重新命名內容 URI 所指的檔案。
     *
     * 依 `identity` 選擇路徑：`safDocument` 使用 `DocumentsContract.renameDocument`，
     * `mediaStoreDownloads` 使用 MediaStore update；未指定時，若為 document URI 先試
     * DocumentsContract，失敗再退回 MediaStore update。
     * 重新命名後顯示名稱未變視為靜默失敗；權限不足時回報 RENAME_DENIED。
     */
    private fun renameContentUri(call: MethodCall, result: Result) {
        val uriStr = call.argument<String>("uri")
        val newName = call.argument<String>("fileName")
        val identityArg = call.argument<String>("identity")
        // uri and fileName must both be non-blank. identity is optional; when it is absent or
        // unrecognized, the fallback path further down is used.
        if (uriStr.isNullOrBlank() || newName.isNullOrBlank()) {
            result.error("INVALID_ARGS", "uri and fileName are required", null)
            return
        }
        val uri = Uri.parse(uriStr)
        val cr = activity?.contentResolver ?: applicationContext.contentResolver
        android.util.Log.i("PdfRename", "🔍 handleRenameContentUri: uri=$uriStr identity=$identityArg newNameRaw=$newName")

        // 先讀取現有的顯示名稱，以便在名稱已相同時跳過重新命名，
        // 並在重新命名後偵測名稱未變的靜默失敗。
        val existing = queryDisplayName(cr, uri) ?: run {
            // Without a current name there is nothing to compare against after renaming, so the
            // call stops here with FILE_NOT_FOUND.
            android.util.Log.w("PdfRename", "🔍 existing=null (FILE_NOT_FOUND) for $uriStr")
            result.error("FILE_NOT_FOUND", "No item at $uriStr", null)
            return
        }
        // All comparisons and provider calls below use safeName, never the raw fileName.
        val safeName = FileNames.sanitize(newName)
        // Decided once and used by both the safDocument check and the fallback path.
        val isDocUri = DocumentsContract.isDocumentUri(applicationContext, uri)
        android.util.Log.i("PdfRename", "🔍 existing=$existing safeName=$safeName isDocumentUri=$isDocUri")
        // The comparison uses the sanitized name. A request that sanitizes to the current name
        // succeeds without touching the provider.
        if (existing == safeName) {
            android.util.Log.i("PdfRename", "🔍 no-op (existing==safeName), return early")
            // 已經是請求的名稱：原樣返回。
            result.success(
                hashMapOf(
                    "uri" to uriStr,
                    "fileName" to existing,
                    "debug" to linkedMapOf(
                        "branch" to "noop",
                        "existing" to existing,
                        "requested" to safeName
                    )
                )
            )
            return
        }

        // `safDocument`：只走 DocumentsContract.renameDocument；非 document URI 直接回報 RENAME_FAILED。
        if (identityArg == "safDocument") {
            // A safDocument request never falls back to MediaStore.
            if (!isDocUri) {
                android.util.Log.w("PdfRename", "🔍 safDocument: not a document uri → RENAME_FAILED")
                result.error("RENAME_FAILED", "safDocument requires document uri, got $uriStr", null)
                return
            }
            try {
                val renamed = DocumentsContract.renameDocument(cr, uri, safeName)
                // Only used for diagnostics. The renamed URI may differ from the input, and the
                // reply carries the renamed one.
                val sameUri = (renamed?.toString() == uriStr)
                android.util.Log.i("PdfRename", "🔍 safDocument renameDocument returned: renamedUri=$renamed sameAsInput=$sameUri")
                // A null return is an error on this branch. The fallback branch instead treats it
                // as a reason to try MediaStore.
                if (renamed == null) {
                    android.util.Log.w("PdfRename", "safDocument: renameDocument returned null for $uriStr")
                    result.error("RENAME_FAILED", "DocumentsContract.renameDocument returned null", null)
                    return
                }
                // 重新命名後名稱未變即視為靜默失敗。
                val actualName = queryDisplayName(cr, renamed) ?: safeName
                val silentFail = (actualName == existing)
                android.util.Log.i("PdfRename", "🔍 safDocument result: actualName=$actualName existing=$existing silentFail=$silentFail requested=$safeName")
                if (silentFail) {
                    android.util.Log.w("PdfRename", "🔍 safDocument SILENT_FAIL: provider returned non-null but name unchanged")
                    result.error("RENAME_FAILED", "MediaDocumentsProvider silently rejected rename (not file owner)", null)
                    return
                }
                // The reply carries the provider's returned URI and the name read back from it.
                // That name may differ from safeName if the provider adjusted it.
                result.success(
                    hashMapOf(
                        "uri" to renamed.toString(),
                        "fileName" to actualName,
                        "debug" to linkedMapOf(
                            "branch" to "safDocument",
                            "existing" to existing,
                            "requested" to safeName,
                            "renamedUri" to renamed.toString(),
                            "sameUriAsInput" to sameUri,
                            "silentFail" to false
                        )
                    )
                )
            } catch (e: SecurityException) {
                android.util.Log.w("PdfRename", "safDocument denied: ${e.message}")
                // SecurityException is caught before the general Exception, so a permission
                // refusal is reported as RENAME_DENIED and every other failure as RENAME_FAILED.
                result.error("RENAME_DENIED", e.message, null)
            } catch (e: UnsupportedOperationException) {
                android.util.Log.w("PdfRename", "safDocument unsupported: ${e.message}")
                // Providers that do not support renaming land here and get RENAME_FAILED, with no
                // MediaStore attempt.
                result.error("RENAME_FAILED", "DocumentsContract unsupported: ${e.message}", null)
            } catch (e: Exception) {
                android.util.Log.w("PdfRename", "safDocument failed: ${e.message}")
                result.error("RENAME_FAILED", "DocumentsContract failed: ${e.message}", null)
            }
            return
        }
        // `mediaStoreDownloads`：直接以 MediaStore update 修改 DISPLAY_NAME。
        if (identityArg == "mediaStoreDownloads") {
            try {
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                // rows counts the rows the provider updated. The call can also throw, for example
                // a SecurityException when this app does not own the item.
                val rows = cr.update(uri, values, null, null)
                android.util.Log.i("PdfRename", "🔍 mediaStoreDownloads update rows=$rows for $uriStr")
                // Zero rows means nothing was renamed, which is reported as RENAME_FAILED below.
                if (rows > 0) {
                    // Read back from the same URI the update targeted. safeName is assumed if the
                    // read fails.
                    val actualName = queryDisplayName(cr, uri)
                        ?: safeName
                    // On this branch silentFail only appears in the debug map. The reply still
                    // carries actualName, even if it equals the old name.
                    val silentFail = (actualName == existing)
                    android.util.Log.i("PdfRename", "🔍 mediaStoreDownloads result: actualName=$actualName existing=$existing silentFail=$silentFail requested=$safeName")
                    result.success(
                        hashMapOf(
                            "uri" to uriStr,
                            "fileName" to actualName,
                            "debug" to linkedMapOf(
                                "branch" to "mediaStoreDownloads",
                                "existing" to existing,
                                "requested" to safeName,
                                "rows" to rows,
                                "silentFail" to silentFail
                            )
                        )
                    )
                    return
                }
                android.util.Log.w("PdfRename", "mediaStoreDownloads: update returned 0 for $uriStr")
                result.error("RENAME_FAILED", "MediaStore update returned 0 rows", null)
            } catch (e: SecurityException) {
                android.util.Log.w("PdfRename", "mediaStoreDownloads denied: ${e.message}")
                // As in the safDocument branch, only a SecurityException maps to RENAME_DENIED.
                result.error("RENAME_DENIED", e.message, null)
            } catch (e: Exception) {
                android.util.Log.w("PdfRename", "mediaStoreDownloads update failed: ${e.message}")
                result.error("RENAME_FAILED", "MediaStore update failed: ${e.message}", null)
            }
            return
        }
        // Reached when identity is absent or holds any value other than the two handled above.
        android.util.Log.i("PdfRename", "🔍 fallback (no identity) branch, isDocumentUri=$isDocUri")

        // Document URIs get a DocumentsContract attempt first. Any other URI goes straight to the
        // MediaStore update.
        if (isDocUri) {
            // 先嘗試 DocumentsContract；回傳 null 或拋出例外時退回下方的 MediaStore update，
            // 名稱未變（靜默失敗）則直接回報錯誤。
            try {
                // Example: if the provider throws UnsupportedOperationException for a document
                // URI, the error is logged and the same URI is retried below as a MediaStore
                // update.
                val renamed = DocumentsContract.renameDocument(cr, uri, safeName)
                val sameUri = (renamed?.toString() == uriStr)
                android.util.Log.i("PdfRename", "🔍 fallback DocumentsContract returned: renamedUri=$renamed sameAsInput=$sameUri")
                // A null result is not treated as an error here; control falls through to the
                // MediaStore update below.
                if (renamed != null) {
                    val actualName = queryDisplayName(cr, renamed)
                        ?: safeName
                    val silentFail = (actualName == existing)
                    android.util.Log.i("PdfRename", "🔍 fallback DocumentsContract result: actualName=$actualName existing=$existing silentFail=$silentFail requested=$safeName")
                    if (!silentFail) {
                        result.success(
                            hashMapOf(
                                "uri" to renamed.toString(),
                                "fileName" to actualName,
                                "debug" to linkedMapOf(
                                    "branch" to "fallback-documentsContract",
                                    "existing" to existing,
                                    "requested" to safeName,
                                    "renamedUri" to renamed.toString(),
                                    "sameUriAsInput" to sameUri,
                                    "silentFail" to false
                                )
                            )
                        )
                        return
                    }
                    android.util.Log.w("PdfRename", "🔍 fallback DocumentsContract SILENT_FAIL")
                    // A rename that returned a URI but left the name unchanged is reported at
                    // once. Unlike a null result or an exception, it does not fall through to
                    // MediaStore.
                    result.error("RENAME_FAILED", "fallback DocumentsContract silent fail", null)
                    return
                }
                android.util.Log.w("PdfRename", "DocumentsContract.renameDocument returned null for $uriStr")
            } catch (e: SecurityException) {
                // Each exception here is only logged, so control continues to the MediaStore
                // update.
                android.util.Log.w("PdfRename", "DocumentsContract rename denied: ${e.message}")
            } catch (e: UnsupportedOperationException) {
                android.util.Log.w("PdfRename", "DocumentsContract rename unsupported: ${e.message}")
            } catch (e: Exception) {
                android.util.Log.w("PdfRename", "DocumentsContract rename failed: ${e.message}")
            }
        }
        // Reached for non-document URIs, and for document URIs whose DocumentsContract rename
        // returned null or threw.
        try {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
            }
            // Updates the original URI, since no URI came back from the DocumentsContract attempt.
            val rows = cr.update(uri, values, null, null)
            android.util.Log.i("PdfRename", "🔍 fallback MediaStore update rows=$rows for $uriStr")
            // Zero rows means the provider matched nothing, so both approaches are reported as
            // failed.
            if (rows <= 0) {
                android.util.Log.w("PdfRename", "MediaStore update returned 0 for $uriStr")
                result.error("RENAME_FAILED", "Cannot rename content URI (DocumentsContract and MediaStore both failed)", null)
                return
            }
            // Example: an update that reports 1 row but leaves the name unchanged reads back the
            // old name. That name equals existing and is reported as a silent failure below.
            val actualName = queryDisplayName(cr, uri) ?: safeName
            // Unlike the mediaStoreDownloads branch, an unchanged name here is an error, not just
            // a debug flag.
            val silentFail = (actualName == existing)
            android.util.Log.i("PdfRename", "🔍 fallback MediaStore result: actualName=$actualName existing=$existing silentFail=$silentFail requested=$safeName")
            if (silentFail) {
                android.util.Log.w("PdfRename", "🔍 fallback MediaStore SILENT_FAIL")
                result.error("RENAME_FAILED", "fallback MediaStore silent fail", null)
                return
            }
            result.success(
                hashMapOf(
                    "uri" to uriStr,
                    "fileName" to actualName,
                    "debug" to linkedMapOf(
                        "branch" to "fallback-mediaStore",
                        "existing" to existing,
                        "requested" to safeName,
                        "rows" to rows,
                        "silentFail" to false
                    )
                )
            )
        } catch (e: SecurityException) {
            android.util.Log.w("PdfRename", "fallback MediaStore denied: ${e.message}")
            // A denial from MediaStore is reported as RENAME_DENIED even after a failed
            // DocumentsContract attempt.
            result.error("RENAME_DENIED", e.message, null)
        } catch (e: Exception) {
            android.util.Log.w("PdfRename", "MediaStore update failed: ${e.message}")
            // Any other failure reports both approaches as failed, with the same message used for
            // zero rows.
            result.error("RENAME_FAILED", "Cannot rename content URI (DocumentsContract and MediaStore both failed)", null)
        }
    }

    // ---- pickLocalDevicePdf -----------------------------------------------

    /**
     * 以 `OPEN_DOCUMENT` intent 開啟系統選擇器挑選 PDF；
     * 結果由 activity result 回呼交付（requestCode [RESULT_PICK_LOCAL]）。
     */
    private fun pickLocalDevicePdf(result: Result) {
        val act = activity
        if (act == null) {
            // The picker needs an activity to launch from and to receive the result.
            result.error("NO_ACTIVITY", "Activity not attached", null)
            return
        }
        // Only one picker may be open at a time, because its reply is kept in a single field.
        if (pendingPickResult != null) {
            // The new call gets PICK_IN_PROGRESS, and the earlier Result stays pending and
            // untouched.
            result.error("PICK_IN_PROGRESS", "Another pick is in progress", null)
            return
        }
        // Stored before launching, so the activity result can reply through it.
        pendingPickResult = result
        // CATEGORY_OPENABLE limits the system picker to documents that can be opened as streams,
        // and the type limits it to PDFs.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/pdf"
            // Asks for read, write and persistable grants on the chosen document, so it can later
            // be written back or reopened.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        }
        try {
            // No reply is sent here on success; the Result stays in pendingPickResult for the
            // activity-result path.
            act.startActivityForResult(intent, RESULT_PICK_LOCAL)
        } catch (e: Exception) {
            // No activity result will come, so the pick must not stay pending.
            pendingPickResult = null
            // Rethrown so that onMethodCall answers this same Result with DOCUMENT_IMPORT_ERROR.
            // pendingPickResult was cleared first, so the next pick is not refused.
            throw e
        }
    }

    // ---- materializeContentUri --------------------------------------------

    private fun materializeContentUri(call: MethodCall, result: Result) {
        val uriStr = call.argument<String>("uri")
        // Checked here rather than in the task, so a bad argument fails at once without using the
        // executor.
        if (uriStr.isNullOrBlank()) {
            result.error("INVALID_ARGS", "uri is required", null)
            return
        }
        // The queue is only required here; the task itself runs on the plugin's executor, not on
        // queue.executor.
        val queue = importQueue
        if (queue == null) {
            // Same condition as the null check in hasPendingImport, but reported here as
            // NO_ACTIVITY.
            result.error("NO_ACTIVITY", "Import queue not ready", null)
            return
        }
        val uri = Uri.parse(uriStr)
        // The Result is handed to ContentMaterializeTask, so this method returns without replying.
        // The task also receives this plugin and the original uri string.
        executor.execute(ContentMaterializeTask(queue, uri, this, uriStr, result))
    }

    // ---- writeBack --------------------------------------------------------

    private fun writeBack(call: MethodCall, result: Result) {
        @Suppress("UNCHECKED_CAST")
        val args = call.arguments as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val ref = args["ref"] as Map<String, Any?>
        // Required; a missing or non-byte-array value fails with DOCUMENT_IMPORT_ERROR.
        val bytes = args["bytes"] as? ByteArray
            ?: throw IllegalArgumentException("bytes is required")

        // A blank contentUri counts as absent, so the path branch is used.
        val contentUri = ref["contentUri"] as? String
        // A content URI takes precedence over localPath when both are given.
        if (!contentUri.isNullOrBlank()) {
            val cr = activity?.contentResolver ?: applicationContext.contentResolver
            val flags = FileStore.accessFlags(cr, contentUri)
            // The flags are only logged and do not gate the write; a refused write surfaces as an
            // exception below.
            Log.d("PdfWriteBack", "writeBack uri=$contentUri canRead=${flags[0]} canWrite=${flags[1]} bytes=${bytes.size}")
            try {
                // FileStore.writeUri does the write. Any exception from it is caught below and
                // does not reach onMethodCall.
                FileStore.writeUri(cr, contentUri, bytes)
                result.success(
                    hashMapOf(
                        "success" to true,
                        "writtenPath" to contentUri,
                        "bytesWritten" to bytes.size,
                        "skipped" to false
                    )
                )
            } catch (e: Exception) {
                Log.e("PdfWriteBack", "writeBack FAILED uri=$contentUri canRead=${flags[0]} canWrite=${flags[1]} err=${e.message}", e)
                // A failed write is still a successful channel reply, with a map holding success
                // false and errorCode WRITE_FAILED, not a channel error.
                result.success(
                    hashMapOf(
                        "success" to false,
                        "errorCode" to "WRITE_FAILED",
                        "errorMessage" to (e.message ?: "unknown")
                    )
                )
            }
            return
        }

        // Without a contentUri, localPath is required. If it is absent, the call fails with
        // DOCUMENT_IMPORT_ERROR rather than getting a NOT_WRITABLE reply.
        val localPath = ref["localPath"] as? String
            ?: throw IllegalArgumentException("ref.localPath is required")
        // Paths outside app storage and external storage get NOT_WRITABLE without any write
        // attempt.
        if (!FileStore.isAppPath(applicationContext, localPath) &&
            !FileStore.isExternalPath(localPath)
        ) {
            result.success(
                hashMapOf("success" to false, "errorCode" to "NOT_WRITABLE")
            )
            return
        }
        val target = File(localPath)
        // Missing parent folders are created, and writeBytes replaces the whole file content.
        target.parentFile?.mkdirs()
        // Unlike the content-URI branch, an I/O exception from writeBytes is not caught here and
        // reaches onMethodCall as DOCUMENT_IMPORT_ERROR.
        target.writeBytes(bytes)
        result.success(
            hashMapOf(
                "success" to true,
                "writtenPath" to localPath,
                "bytesWritten" to bytes.size,
                "skipped" to false
            )
        )
    }

    // ---- activity attach / listeners --------------------------------------

    private fun attachActivity(binding: ActivityPluginBinding) {
        // Runs on every attach, including after a configuration change, and ends by enqueueing
        // act.intent. An intent handled earlier therefore sets pendingUri again and clears any
        // cached pendingMap, unless enqueue rejects it.
        val act = binding.activity
        activity = act
        // Created only once and kept across re-attach, so a pending import survives. It keeps the
        // cacheDir and contentResolver of the first activity.
        if (importQueue == null) {
            // The lambda calls isHostDeepLink, which reads deepLinkSchemes at call time, so a
            // later configure affects later enqueue calls.
            importQueue = ContentImporter(
                act.cacheDir,
                act.contentResolver
            ) { uri -> isHostDeepLink(uri) }
        }

        if (!newIntentListenerRegistered) {
            binding.addOnNewIntentListener(NewIntentHandler(this))
            newIntentListenerRegistered = true
        }
        if (!resultListenerRegistered) {
            binding.addActivityResultListener(ActivityResultHandler(this))
            resultListenerRegistered = true
        }

        // 處理 activity 目前帶著的 intent。
        importQueue?.enqueue(act.intent)
    }

    private fun isHostDeepLink(uri: Uri): Boolean {
        val schemes = deepLinkSchemes
        // With no configured schemes, no URI counts as a host deep link.
        if (schemes.isEmpty()) return false
        // A URI without a scheme is never a host deep link.
        val scheme = uri.scheme?.lowercase() ?: return false
        return schemes.contains(scheme)
    }

    companion object {
        /**
         * This request code pairs the picker launch with its activity result.
         */
        const val RESULT_PICK_LOCAL = 9103

        /**
         * 查詢內容 URI 的顯示名稱；查不到或查詢失敗時返回 null。
         */
        @JvmStatic
        fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? {
            val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
            // Any query exception becomes null, so callers cannot tell a failed query from a
            // missing name.
            return try {
                // Only the first row is read. An empty cursor or a null cursor from the provider
                // gives null.
                resolver.query(uri, projection, null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        // A provider that omits DISPLAY_NAME yields null rather than throwing.
                        val idx = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                        if (idx >= 0) c.getString(idx) else null
                    } else null
                }
            } catch (_: Exception) {
                null
            }
        }
    }
}
