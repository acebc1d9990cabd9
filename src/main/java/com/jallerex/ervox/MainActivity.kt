/*
 * The app's launcher and Flutter host. configureFlutterEngine registers every channel the Flutter
 * side calls, plus one small channel each (ervox/sons, ervox/atualizacao, ervox/xiaomi,
 * ervox/despertar) whose method names are the Kotlin/Java method names and whose argument keys are
 * their parameter names. Intents, activity and permission results, resume and pause are handed to
 * the parts that wait for them.
 */
package com.jallerex.ervox

import alerts.AppPackages
import alerts.AppUpdater
import alerts.CallBlocker
import alerts.CallNotifier
import alerts.LinphonePlugin
import alerts.LocationChannel
import alerts.LoginApprovalHandler
import alerts.MusicFilesPlugin
import alerts.NotificationCleaner
import alerts.NotificationSoundSettings
import alerts.SmsRetriever
import alerts.SosMethodChannel
import alerts.SosOverlay
import alerts.SpeedTester
import alerts.UpdateInstaller
import alerts.WakeNotifier
import alerts.XiaomiPermissions
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** What an [answer] lambda returns for a method its channel does not have. */
private val notImplemented = Any()

class MainActivity : FlutterActivity() {
    companion object {
        /** Call id accepted from CallNotifier's notification, handed once by DirectCallChannel. */
        var pendingCallId: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUpdater.cleanupStaleDownload(this)
        // Restored from saved state (a rotation, say), the launch intent was already handled.
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val ctx = applicationContext
        LinphonePlugin.instance.setupChannels(flutterEngine)
        SosMethodChannel.INSTANCE.register(messenger, ctx, true)
        DirectCallChannel.INSTANCE.registerChannel(messenger, ctx)
        SmsRetriever.INSTANCE.registerChannel(flutterEngine, this)
        SpeedTester.attachToEngine(flutterEngine)
        LocationChannel.registerChannel(flutterEngine, this)
        CallBlocker.setupChannel(flutterEngine, this)
        MusicFilesPlugin.instance.setupChannel(flutterEngine, this)

        answer(messenger, "ervox/sons") { call ->
            when (call.method) {
                "applySoundSettings" ->
                    NotificationSoundSettings.INSTANCE.applySoundSettings(ctx, call.arguments as Map<*, *>)
                "currentSoundSettings" -> NotificationSoundSettings.INSTANCE.currentSoundSettings(ctx)
                "defaultSoundSettings" -> NotificationSoundSettings.INSTANCE.defaultSoundSettings(ctx)
                else -> notImplemented
            }
        }
        // The same channel tells Flutter "baixada" when the download completes.
        AppUpdater.registerCallback(answer(messenger, "ervox/atualizacao") { call ->
            when (call.method) {
                "requestDownload" -> AppUpdater.requestDownload(
                    ctx,
                    call.argument<String>("url")!!,
                    call.argument<Number>("versionCode")!!.toLong(),
                    call.argument<String>("versionName")!!,
                    call.argument<Boolean>("allowMetered")!!,
                    call.argument<String>("sha256")!!,
                )
                "getDownloadStatus" -> AppUpdater.getDownloadStatus(ctx, call.argument<Number>("versionCode")!!.toLong())
                "launchInstallerNow" -> { AppUpdater.launchInstallerNow(ctx); null }
                else -> notImplemented
            }
        })
        answer(messenger, "ervox/xiaomi") { call ->
            when (call.method) {
                "openPermissionSettings" -> { XiaomiPermissions.openPermissionSettings(ctx); null }
                "isMiui" -> XiaomiPermissions.isMiui()
                "checkAppOp" -> XiaomiPermissions.checkAppOp(ctx, call.argument<Int>("op")!!)
                "isPopupAllowed" -> XiaomiPermissions.isPopupAllowed(ctx)
                "isLockScreenAllowed" -> XiaomiPermissions.isLockScreenAllowed(ctx)
                "canShowBlockingUi" -> XiaomiPermissions.canShowBlockingUi(ctx)
                "isLockScreenPermitted" -> XiaomiPermissions.isLockScreenPermitted(ctx)
                "describeState" -> XiaomiPermissions.describeState(ctx)
                "getAdminInfo" -> AppPackages.getAdminInfo(ctx)
                else -> notImplemented
            }
        }
        answer(messenger, "ervox/despertar") { call ->
            when (call.method) {
                "showWakeNotification" -> { WakeNotifier.showWakeNotification(ctx, call.argument<String>("nome")!!); null }
                "cancelWakeNotification" -> { WakeNotifier.cancelWakeNotification(ctx); null }
                else -> notImplemented
            }
        }
    }

    /** Opens the channel [name]; each call is answered with what [reply] returns for it. */
    private fun answer(messenger: BinaryMessenger, name: String, reply: (MethodCall) -> Any?): MethodChannel =
        MethodChannel(messenger, name).also { channel ->
            channel.setMethodCallHandler { call, result ->
                val value = reply(call)
                if (value === notImplemented) result.notImplemented() else result.success(value)
            }
        }

    private fun handleIntent(intent: Intent?) {
        SosManager.handleIntent(this, intent)
        // CallNotifier's open action needs nothing more: starting this activity brings the app up.
        if (intent != null && intent.action == CallNotifier.acceptAction()) {
            pendingCallId = intent.getStringExtra("call_id")
            CallNotifier.cancelCallNotification(this, pendingCallId)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LocationChannel.onActivityResult(requestCode, this)
        CallBlocker.onRoleResult(requestCode, this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        CallBlocker.onPermissionResult(requestCode, this)
    }

    override fun onResume() {
        super.onResume()
        UpdateInstaller.setForeground(true)
        SosOverlay.setSuppressed(true)
        LoginApprovalHandler.uiReady = true
        NotificationCleaner.cancelStaleNotifications(this, "app_aberto")
    }

    override fun onPause() {
        super.onPause()
        UpdateInstaller.setForeground(false)
        SosOverlay.setSuppressed(false)
        LoginApprovalHandler.uiReady = false
    }
}
