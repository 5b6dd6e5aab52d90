/*
 * In setUp, records an unknown package by posting a notification from it, then opens the Apps
 * screen and its bank link dialog. The tests then check linking the package to a bank, removing
 * the link, and UnknownAppsStore's limits. Once the package is linked to Nubank, the same
 * notification text parses into a pending outbox row with source nubank.
 */
package com.bradatra.dietafinanceira

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradatra.dietafinanceira.data.AppDatabase
import com.bradatra.dietafinanceira.parsers.ParserRegistry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Linking an app that the listener recorded to a bank, through the screen. */
@RunWith(RobolectricTestRunner::class)
class UnknownAppsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = startBackend()
    /**
     * A package with no bank attached, so its notification puts it on the Apps list.
     */
    private val pkg = "com.example.carteira"

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        clearDatabase()
        signIn()
        // Posted before launch, so the Apps screen already lists the package when it opens.
        postNotification(pkg, "Compra aprovada", "Compra de R$ 50,00 em Loja X")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Apps").performClick()
        // Opens the bank choices for the recorded app; each test picks from them.
        compose.onNodeWithText("Associar a banco…").performClick()
    }

    @After fun tearDown() = backend.stop()

    @Test fun aLinkedAppLeavesTheListAndItsNextPurchaseIsParsed() {
        // Picking Nubank links the package and takes it off the list.
        compose.onNodeWithText("Nubank").performClick()
        compose.onNodeWithText(pkg).assertDoesNotExist()
        postNotification(pkg, "Compra aprovada", "Compra de R$ 50,00 em Loja X")
        // The listener's insert isn't waited for, so await polls getPending until a row appears.
        val row = await { runBlocking { AppDatabase.getInstance(app).transactionOutboxDao().getPending() }.firstOrNull() }
        // R$ 50,00 is parsed as 50.0 under source nubank.
        assertEquals("nubank" to 50.0, row.source to row.amount)
    }

    @Test fun removingTheLinkDropsTheAppAndLinksNothing() {
        compose.onNodeWithText("Remover vínculo").performClick()
        compose.onNodeWithText(pkg).assertDoesNotExist()
        // After removal, no source is found for the package.
        assertNull(ParserRegistry.sourceForPackage(app, pkg))
    }

    @Test fun theStoreKeepsOneEntryPerPackageNewestFirstAndAtMost50() {
        (0..50).forEach { UnknownAppsStore.record(app, "app$it", "t") }
        // app0 to app50 are 51 entries; recording app10 again moves it to the front.
        UnknownAppsStore.record(app, "app10", "again")
        val names = UnknownAppsStore.load(app).map { it.packageName }
        // Capped at 50 entries.
        assertEquals(50, names.size)
        // Newest first: the re-recorded app10, then app50.
        assertEquals(listOf("app10", "app50"), names.take(2))
        // Recorded twice but kept once.
        assertEquals(1, names.count { it == "app10" })
        // pkg from setUp and app0 are the two oldest of 52 distinct packages, so both fall off.
        assertEquals(false, "app0" in names || pkg in names)
    }
}
