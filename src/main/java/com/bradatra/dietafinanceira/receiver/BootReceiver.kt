package com.bradatra.dietafinanceira.receiver

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.notification.NotificationListenerService
import com.bradatra.dietafinanceira.service.NotificationListener
import com.bradatra.dietafinanceira.workers.ForwardWorker
import com.bradatra.dietafinanceira.workers.SyncWorker

/**
 * Reagenda a sincronização após a reinicialização do dispositivo e quando o app
 * é atualizado (MY_PACKAGE_REPLACED).
 * Também solicita rebind do Notification Listener.
 */
class BootReceiver : BroadcastReceiver() {

    /**
     * The quick-boot action has no Intent constant, so it is matched as a raw string.
     */
    private val validActions = setOf(
        Intent.ACTION_BOOT_COMPLETED,
        Intent.ACTION_MY_PACKAGE_REPLACED,
        "android.intent.action.QUICKBOOT_POWERON"
    )

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in validActions) return
        SyncWorker.schedule(context)
        ForwardWorker.enqueueOneShot(context) // drena a saída imediatamente após a inicializacao
        // Asks the system to bind the listener again, since it may stay unbound after boot or
        // update.
        NotificationListenerService.requestRebind(
            ComponentName(context, NotificationListener::class.java)
        )
    }
}
