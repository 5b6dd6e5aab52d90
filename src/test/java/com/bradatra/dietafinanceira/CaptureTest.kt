/*
 * Runs the notification capture path and its parsing rules under Robolectric. Each test starts
 * from an emptied database and a test WorkManager, posts notifications, and uses await to wait for
 * rows or work to appear. The checks cover several cases: a recognised purchase becomes one
 * pending outbox row and enqueues the unique "forward_worker" work; other apps' notifications are
 * recorded or dropped; and the amount, card-digit, merchant and package-registry rules.
 */
package com.bradatra.dietafinanceira

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradatra.dietafinanceira.data.AppDatabase
import com.bradatra.dietafinanceira.parsers.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Capturing a purchase notification, and the parsing rules.
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    /**
     * A getter, so each use calls AppDatabase.getInstance, which returns the same instance every
     * time.
     */
    private val dao get() = AppDatabase.getInstance(app).transactionOutboxDao()
    /**
     * Looks up work by its unique name; an empty list means nothing was ever enqueued under that
     * name.
     */
    private fun forwardWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("forward_worker").get()

    @Before fun setUp() {
        clearDatabase()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @Test fun bankPurchaseLandsInOutboxAndEnqueuesForward() {
        val text = "Compra de R$ 1.234,56 em Padaria Sol, cartão final 1234"
        postNotification("com.nu.production", "Compra aprovada", text, postTime = 1_700_000_000_000)
        val row = await { runBlocking { dao.getPending() }.singleOrNull() }
        // Worked case: "R$ 1.234,56" parses to 1234.56, with dots as thousands separators and a
        // comma before the cents, and the stored raw text is the title and text joined by one
        // space.
        assertEquals(listOf("nubank", 1234.56, "Padaria Sol", "1234", 1_700_000_000_000, "Compra aprovada $text"),
            listOf(row.source, row.amount, row.merchant, row.cardLastDigits, row.transactionAtEpochMillis, row.rawNotification))
        // Exactly one forward work item exists and it is still waiting to run.
        assertEquals(WorkInfo.State.ENQUEUED, await { forwardWork().singleOrNull() }.state)
    }

    @Test fun unknownAppIsRecordedAndEmptyNotificationLeavesNoTrace() {
        postNotification("com.example.shop", "", "Pedido enviado")
        // A blank title with empty text leaves no unknown-app record and enqueues no work.
        postNotification("com.example.silent", " ", "")
        // A blank title records the text instead.
        assertEquals(listOf("com.example.shop" to "Pedido enviado"), UnknownAppsStore.load(app).map { it.packageName to it.lastTitle })
        // Neither of the two non-purchase notifications enqueued forward work.
        assertTrue(forwardWork().isEmpty())
        // A purchase posted last is the only row once it arrives.
        postNotification("com.bradesco", "Compra aprovada", "R$ 5,00")
        assertEquals("bradesco", await { runBlocking { dao.getPending() }.singleOrNull() }.source)
    }

    private fun parse(parser: NotificationParser, title: String, text: String) =
        parser.parse(title, text, 42)?.let { listOf(it.source, it.amount, it.merchant) }

    @Test fun eachBankParserTakesItsPurchaseAndSkipsOthers() {
        assertEquals(listOf("nubank", 12.3, "Loja A"), parse(NubankParser(), "Compra aprovada", "R$ 12,30 em Loja A"))
        // The same amount under a title without purchase wording returns null.
        assertNull(parse(NubankParser(), "Transação", "R$ 12,30"))
        // Itaú alone takes "transação"; a keyword without an R$ amount is skipped.
        assertEquals(listOf("itau", 50.0, "Mercado X"), parse(ItauParser(), "Transacao", "R$ 50,00 em Mercado X"))
        assertNull(parse(ItauParser(), "Compra aprovada", "R$ 50"))
        // With no merchant text after the amount, the merchant is null while the amount still
        // parses.
        assertEquals(listOf("bradesco", 7.0, null), parse(BradescoParser(), "Bradesco", "Compra aprovado R$ 7,00"))
        assertNull(parse(BradescoParser(), "Pix recebido", "R$ 7,00"))
        // The title's amount wins over the text's.
        assertEquals(listOf("inter", 3.0, null), parse(InterParser(), "Compra R$ 3,00", "valor R$ 4,00"))
        assertNull(parse(InterParser(), "Fatura fechada", "R$ 3,00"))
        // Google Wallet takes "pagou" and cuts the merchant at " com ".
        assertEquals(listOf("google_wallet", 25.0, "Café Azul"), parse(GoogleWalletParser(), "Wallet", "Você pagou R$ 25,00 em Café Azul com Visa"))
        assertNull(parse(GoogleWalletParser(), "Cartão adicionado", "final 9876"))
    }

    @Test fun amountDigitsAndMerchantRules() {
        // Thousands dots may repeat, so this is one million, and the space after R$ is optional.
        assertEquals(1_000_000.0, extractBrlAmount("R$1.000.000,00")!!, 0.0)
        // An amount needs exactly two cent digits: no comma, or a single digit after it, returns
        // null.
        assertNull(extractBrlAmount("R$ 10"))
        assertNull(extractBrlAmount("R$ 10,5"))

        // Of two four-digit groups, the one after "final" is taken.
        assertEquals("1234", extractLastDigits("cartão 5678, final 1234"))
        // Digits after a row of asterisks also count, and "cartão" may be written without its
        // accent.
        assertEquals("4321", extractLastDigits("cartao ****4321"))
        assertNull(extractLastDigits("R$ 5,00"))

        // Each stop word can end the merchant, so the one earliest in the text decides: " usando "
        // comes before " com " here.
        assertEquals("Bar", buildMerchant("em Bar usando Visa com NFC", " com ", " usando "))
        // Nothing between "em" and the stop word leaves an empty merchant, which becomes null.
        assertNull(buildMerchant("em usando Visa", "usando"))
        // Text without "em" has no merchant.
        assertNull(buildMerchant("Compra aprovada"))
    }

    @Test fun registryPrefersUserLinkAndKnowsNoStranger() {
        assertEquals("nubank", ParserRegistry.sourceForPackage(app, "com.nu.production"))
        // A user's assignment overrides the built-in source for that package.
        ParserRegistry.assignPackage(app, "com.nu.production", "itau")
        assertEquals("itau", ParserRegistry.sourceForPackage(app, "com.nu.production"))
        assertNull(ParserRegistry.sourceForPackage(app, "com.example.shop"))
        // A source name with no registered parser returns null.
        assertNull(ParserRegistry.parserFor("santander"))
    }
}
