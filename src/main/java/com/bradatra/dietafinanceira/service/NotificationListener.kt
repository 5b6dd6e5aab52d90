/*
 * Turns notifications from recognized packages into queued transaction rows. A notification with a
 * non-blank title or text is mapped to a source through ParserRegistry. Unrecognized packages are
 * recorded in UnknownAppsStore instead. Recognized ones are parsed and inserted as a
 * TransactionOutbox row on an IO coroutine, after which ForwardWorker is enqueued to drain the
 * outbox. A disconnect triggers a rebind request so listening can resume.
 */
package com.bradatra.dietafinanceira.service

import android.content.ComponentName
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.bradatra.dietafinanceira.DietaFinanceiraApp
import com.bradatra.dietafinanceira.UnknownAppsStore
import com.bradatra.dietafinanceira.data.TransactionOutbox
import com.bradatra.dietafinanceira.logging.DeviceLogger
import com.bradatra.dietafinanceira.parsers.ParserRegistry
import com.bradatra.dietafinanceira.workers.ForwardWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private const val TAG = "NotificationListener"

/**
 * Escuta as notificações do banco, as analisa e as coloca na fila (a outbox será esvaziada pelo
 * [ForwardWorker]).
 * Apenas analisa (parses) os pacotes reconhecidos pela [ParserRegistry].
 */
class NotificationListener : NotificationListenerService() {

    /**
     * SupervisorJob keeps one failed insert from cancelling the scope for later notifications.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onListenerConnected() {
        super.onListenerConnected()
        DeviceLogger.info(TAG, "onListenerConnected")
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        DeviceLogger.warn(TAG, "onListenerDisconnected — requesting rebind")
        // BootReceiver makes the same rebind request after boot or an app update.
        NotificationListenerService.requestRebind(
            ComponentName(this, NotificationListener::class.java)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any insert still running, so no coroutine outlives the service.
        scope.cancel()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val packageName = sbn.packageName
        val extras = sbn.notification.extras
        val title = extras.getCharSequence("android.title")?.toString().orEmpty()
        val text = extras.getCharSequence("android.text")?.toString().orEmpty()
        // With neither title nor text there is nothing to parse or record.
        if (title.isBlank() && text.isBlank()) return

        val source = ParserRegistry.sourceForPackage(applicationContext, packageName)
        if (source == null) {
            // Pacote desconhecido — registra o app
            UnknownAppsStore.record(applicationContext, packageName, title.ifBlank { text })
            return
        }
        // A source without a parser, or a parse returning null, drops the notification silently.
        val parser = ParserRegistry.parserFor(source) ?: return
        val parsed = parser.parse(title, text, sbn.postTime) ?: return

        // The worker is enqueued only after the insert returns, so its run can see the new row.
        scope.launch {
            val db = (applicationContext as DietaFinanceiraApp).database
            db.transactionOutboxDao().insert(
                TransactionOutbox(
                    source = parsed.source,
                    amount = parsed.amount,
                    merchant = parsed.merchant,
                    cardLastDigits = parsed.cardLastDigits,
                    transactionAtEpochMillis = parsed.transactionAtEpochMillis,
                    rawNotification = parsed.rawNotification,
                    createdAtEpochMillis = System.currentTimeMillis()
                )
            )
            // Dispara o processamento da fila imediatamente.
            ForwardWorker.enqueueOneShot(applicationContext)
        }
    }
}
