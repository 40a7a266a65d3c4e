/*
 * Runs the shop plug-in end to end through the Server class. Each test loads the plug-in into a
 * new temporary folder, has players join, type commands and click slots, then checks chat
 * messages, open screens, inventories, and the shop.yml and money.yml files under Shop/. The
 * helpers wrap common moves. restart stops the server, optionally overwrites a data file, and
 * loads again. buy opens the shop, picks an offer and confirms it. Offers and balances are read
 * straight from the YAML files, so those checks expect the plug-in to have written them by the
 * time of the assertion.
 */
package me.belvotra.shop

import java.io.File
import org.bukkit.Material
import org.bukkit.Material.ANVIL
import org.bukkit.Material.DIAMOND
import org.bukkit.Material.OAK_PLANKS
import org.bukkit.Server
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

// Each test runs the plug-in as the stand-in server loads it from plugin.yml.
class ShopTest {
    /**
     * JUnit gives each test a new, empty folder, so no offers or balances carry over from another
     * test; the plug-in's data lands in Shop under it.
     */
    @TempDir
    lateinit var dir: File
    /**
     * Replaced on every restart with an empty player map, so players must join again after a
     * restart instead of being reused.
     */
    lateinit var server: Server

    @BeforeEach
    fun start() {
        // The Server constructor points Bukkit.server at the new instance, which is where players
        // send their commands and events; load then reads plugin.yml and enables the plug-in.
        server = Server(dir).apply { load() }
    }

    @AfterEach
    fun stop() = server.stop()

    /**
     * Files are written after stop and before start, so a save on disable can't overwrite them and
     * the next enable reads them; a null argument leaves that file as the plug-in last wrote it.
     */
    private fun restart(shopYml: String? = null, moneyYml: String? = null) {
        stop()
        shopYml?.let { File(dir, "Shop/shop.yml").writeText(it) }
        moneyYml?.let { File(dir, "Shop/money.yml").writeText(it) }
        start()
    }

    /**
     * Joining fires PlayerJoinEvent, where the tests expect the starting money on a first join;
     * with a type the player also gets one stack of amount items, and with none the inventory
     * stays empty.
     */
    private fun join(name: String, type: Material? = null, amount: Int = 0) = server.join(name).apply { type?.let { inventory.addItem(ItemStack(it, amount)) } }

    /**
     * Returns only the last message, so it suits commands whose answer that tests care about is
     * their final line.
     */
    private fun Player.say(command: String): String {
        performCommand(command)
        return messages.last()
    }

    /**
     * Sums over all 36 player slots, so items split across stacks count together.
     */
    private fun Player.count(type: Material) = (0 until 36).sumOf { inventory.getItem(it)?.takeIf { it.type == type }?.amount ?: 0 }

    /**
     * Reads only the 27 offer slots of the open screen, skipping empty ones, so the button row is
     * left out; it throws if no screen is open.
     */
    private fun Player.shown() = (0 until 27).mapNotNull { view!!.topInventory.getItem(it)?.type }

    /**
     * Slot 3 of the screen that clicking an offer opens confirms; the other tests use slot 5 to
     * cancel.
     */
    private fun Player.buy(slot: Int = 0) {
        performCommand("shop")
        click(slot)
        click(3)
    }

    /**
     * Reloads from disk on every call, so it sees what the plug-in has written so far.
     */
    private fun file(name: String) = YamlConfiguration.loadConfiguration(File(dir, "Shop/$name"))

    /**
     * Throws when shop.yml has no offers key yet; tests that expect no key call getList
     * themselves.
     */
    private fun offers() = file("shop.yml").getList("offers")!!

    /**
     * A player with no entry reads as 0.0.
     */
    private fun Player.balance() = file("money.yml").getDouble(name)

    @Test
    fun `start makes the data files, answers commands and saves on disable`() {
        assertTrue(File(dir, "Shop/shop.yml").exists())
        assertEquals("§eYour balance: §a500.0", join("Alex").say("money"))
        // Deleting money.yml before the restart checks that the balance held in memory is written
        // back on disable.
        File(dir, "Shop/money.yml").delete()
        restart()
        assertEquals(500.0, file("money.yml").getDouble("Alex"))
    }

    @Test
    fun `the 500 is given on the first join only`() {
        // messages holds everything sent since the join, so the welcome must be the only line.
        assertEquals(listOf("§aWelcome! You received \$500 starting money."), join("Alex").messages)
        restart()
        val alex = join("Alex")
        assertEquals("§eYour balance: §a500.0", alex.say("money"))
        // One message means the balance answer only: no second welcome after the restart.
        assertEquals(1, alex.messages.size)
    }

    @Test
    fun `sell lists an offer and takes the items`() {
        val alex = join("Alex", DIAMOND, 5)
        assertEquals("§aOffer added!", alex.say("shop sell diamond 2 50"))
        // 5 diamonds minus the 2 listed leaves 3.
        assertEquals(3, alex.count(DIAMOND))
        // The lower-case diamond typed is stored as DIAMOND, and the price 50 is stored as the
        // double 50.0.
        assertEquals(listOf("Alex", "DIAMOND", 2, 50.0), offers().map { it as Map<*, *> }.map { listOf(it["seller"], it["type"], it["amount"], it["price"]) }.single())
    }

    @Test
    fun `sell refuses usage, type, number and missing items`() {
        val alex = join("Alex", DIAMOND, 1)
        assertEquals("§cUsage: /shop sell <type> <amount> <price>", alex.say("shop sell DIAMOND 1"))
        // STONE is not a Material here; only the last line of the refusal, the hint, is compared.
        assertEquals("§7Use /shop types for a list of valid item types.", alex.say("shop sell STONE 1 5"))
        assertEquals("§cInvalid amount or price.", alex.say("shop sell DIAMOND one 5"))
        assertEquals("§cYou don't have enough of this item in your inventory.", alex.say("shop sell DIAMOND 2 5"))
        // An amount of 0, a negative price and NaN, which parses as a double, are all refused.
        listOf("0 5", "1 -5", "1 NaN").forEach { assertEquals("§cInvalid amount or price.", alex.say("shop sell DIAMOND $it")) }
        assertEquals(1, alex.count(DIAMOND))
        // Nothing was listed, so the offers key was never written.
        assertNull(file("shop.yml").getList("offers"))
    }

    @Test
    fun `the shop screen shows each offer and the buttons`() {
        join("Bob", DIAMOND, 2).performCommand("shop sell DIAMOND 2 50")
        val alex = join("Alex")
        alex.performCommand("shop")
        assertEquals("Shop - Page 1/1", alex.view!!.title)
        val meta = alex.view!!.topInventory.getItem(0)!!.itemMeta!!
        assertEquals("§a2 x DIAMOND for 50.0$", meta.displayName)
        assertEquals(listOf("Seller: Bob", "Type: DIAMOND", "Price: 50.0", "Amount: 2"), meta.lore!!.filterIndexed { i, _ -> i != 1 })
        // The button row after the 27 offer slots; slot 34 isn't checked.
        val buttons = listOf(27, 28, 29, 30, 31, 32, 33, 35).map { alex.view!!.topInventory.getItem(it)!!.type.name }
        assertEquals("ARROW GOLD_INGOT BOOK NAME_TAG PAPER OAK_PLANKS BARRIER ARROW", buttons.joinToString(" "))
    }

    @Test
    fun `sort and filter change the offers shown and the one bought`() {
        val carl = join("Carl", OAK_PLANKS, 1).apply { inventory.addItem(ItemStack(ANVIL)) }
        carl.performCommand("shop sell OAK_PLANKS 1 30")
        join("Bob", DIAMOND, 1).performCommand("shop sell DIAMOND 1 10")
        carl.performCommand("shop sell ANVIL 1 20")
        val alex = join("Alex")
        alex.performCommand("shop")
        // Unsorted, offers appear in listing order.
        assertEquals(listOf(OAK_PLANKS, DIAMOND, ANVIL), alex.shown())
        alex.click(29)
        // Slot 29 sorts by type name.
        assertEquals(listOf(ANVIL, DIAMOND, OAK_PLANKS), alex.shown())
        alex.click(30)
        // Slot 30 sorts by seller: Bob's diamond first, then Carl's two in their listing order.
        assertEquals(listOf(DIAMOND, OAK_PLANKS, ANVIL), alex.shown())
        alex.click(32)
        // Slot 32 filters, leaving the planks only.
        assertEquals(listOf(OAK_PLANKS), alex.shown())
        // Slot 33 lifts the filter, and slot 28 then sorts by price: 10, 20, 30.
        alex.click(33)
        alex.click(28)
        assertEquals(listOf(DIAMOND, ANVIL, OAK_PLANKS), alex.shown())
        // Shown slot 1 must map to the anvil, the second offer in the sorted view and not the
        // second in shop.yml; the confirm screen shows it in slot 4.
        alex.click(1)
        assertEquals(ANVIL, alex.view!!.topInventory.getItem(4)!!.type)
    }

    @Test
    fun `more than 27 offers make a second page`() {
        val bob = join("Bob", DIAMOND, 28)
        // Prices 0 to 27 give 28 one-diamond offers: 27 fill page 1 and one spills onto page 2.
        repeat(28) { bob.performCommand("shop sell DIAMOND 1 $it") }
        val alex = join("Alex")
        alex.performCommand("shop 2")
        assertEquals("Shop - Page 2/2" to 1, alex.view!!.title to alex.shown().size)
        // Slot 27 goes back a page and slot 35 forward.
        alex.click(27)
        assertEquals("Shop - Page 1/2" to 27, alex.view!!.title to alex.shown().size)
        alex.click(35)
        assertEquals("Shop - Page 2/2", alex.view!!.title)
    }

    @Test
    fun `buying moves money and items, removes the offer and tells the seller`() {
        val bob = join("Bob", DIAMOND, 2)
        bob.performCommand("shop sell DIAMOND 2 50")
        val alex = join("Alex")
        alex.performCommand("shop")
        alex.click(0)
        assertEquals("Confirm Purchase?", alex.view!!.title)
        alex.click(3)
        assertEquals("§aPurchased! You can undo the purchase with /shop return.", alex.messages.last())
        assertEquals("§eAlex bought your offer!", bob.messages.last())
        // The screen closes after a purchase.
        assertNull(alex.view)
        // The 50 moves from buyer to seller: 500 − 50 = 450 and 500 + 50 = 550.
        assertEquals(listOf(450.0, 550.0, 2), listOf(alex.balance(), bob.balance(), alex.count(DIAMOND)))
        assertTrue(offers().isEmpty())
        // The purchase is recorded under history.<buyer> in money.yml.
        assertEquals("Bob", (file("money.yml").getList("history.Alex")!!.single() as Map<*, *>)["seller"])
    }

    @Test
    fun `a purchase takes one offer once and drops what does not fit`() {
        val bob = join("Bob", DIAMOND, 4)
        // Two identical offers, so a stale confirm could wrongly land on the other one.
        repeat(2) { bob.performCommand("shop sell DIAMOND 2 50") }
        val (alex, carl) = listOf(join("Alex"), join("Carl"))
        for (buyer in listOf(alex, carl)) {
            buyer.performCommand("shop")
            buyer.click(0)
        }
        (0 until 36).forEach { alex.inventory.setItem(it, ItemStack(ANVIL)) }
        alex.click(3)
        // Carl's open confirm still points at the offer Alex just bought; it must be refused
        // rather than taking the second, identical offer.
        carl.click(3)
        assertEquals("§cThis offer is no longer available.", carl.messages.last())
        // Only Alex paid, and one of the two offers remains.
        assertEquals(listOf(450.0, 500.0, 550.0, 1), listOf(alex.balance(), carl.balance(), bob.balance(), offers().size))
        // The stack that didn't fit is dropped into the world rather than lost.
        assertEquals(listOf(DIAMOND to 2), server.world.droppedItems.map { it.type to it.amount })
    }

    @Test
    fun `no purchase without money, of the own offer, on cancel or of a broken offer`() {
        val bob = join("Bob", DIAMOND, 2)
        // 600 is more than the 500 starting money.
        bob.performCommand("shop sell DIAMOND 2 600")
        val alex = join("Alex")
        alex.buy()
        assertEquals("§cYou don't have enough money.", alex.messages.last())
        alex.performCommand("shop")
        alex.click(0)
        alex.click(5)
        assertEquals("§cPurchase cancelled.", alex.messages.last())
        // Neither the refused nor the cancelled attempt moved money, items or the offer.
        assertEquals(listOf(500.0, 0, 1), listOf(alex.balance(), alex.count(DIAMOND), offers().size))
        bob.performCommand("shop")
        bob.click(0)
        assertEquals("§cYou can't buy your own offer.", bob.messages.last())
        // STONE is no Material here, so this offer can't become an item: the screen shows a
        // BARRIER, and clicking it leaves the shop screen open.
        restart(shopYml = "offers:\n- {seller: Bob, type: STONE, amount: 1, price: 5.0}\n")
        val carl = join("Carl")
        carl.performCommand("shop")
        assertEquals(Material.BARRIER, carl.view!!.topInventory.getItem(0)!!.type)
        carl.click(0)
        assertEquals("§cThis offer is invalid and cannot be bought.", carl.messages.last())
        assertEquals("Shop - Page 1/1", carl.view!!.title)
    }

    @Test
    fun `return undoes the last purchase once, and only with the items`() {
        val bob = join("Bob", DIAMOND, 2)
        bob.performCommand("shop sell DIAMOND 2 50")
        val alex = join("Alex")
        alex.buy()
        // Undo refunds both players and puts the offer back.
        assertEquals("§aPurchase undone!", alex.say("shop return"))
        assertEquals("§eAlex has undone the purchase.", bob.messages.last())
        assertEquals(listOf(500.0, 500.0, 0, 1), listOf(alex.balance(), bob.balance(), alex.count(DIAMOND), offers().size))
        // Only one undo per purchase.
        assertEquals("§cNo purchase to undo.", alex.say("shop return"))
        alex.buy()
        // Listing the bought diamonds takes them out of the inventory, so the undo is refused.
        alex.performCommand("shop sell DIAMOND 2 1")
        assertEquals("§cYou no longer have the item in your inventory.", alex.say("shop return"))
    }

    @Test
    fun `history lists the last 10 purchases, newest first`() {
        // Eleven entries with amounts and times 1 to 11, oldest first in the file.
        val entries = (1..11).joinToString("") { "  - {seller: Bob, type: DIAMOND, amount: $it, price: 1.0, time: t$it}\n" }
        restart(moneyYml = "history:\n  Alex:\n$entries")
        val alex = join("Alex")
        alex.performCommand("shop history")
        // Message 0 is the welcome; next come the header and the newest entry, 11.
        assertEquals(listOf("§eYour last transactions:", "§7DIAMOND x 11 for 1.0$ from Bob at t11"), alex.messages.subList(1, 3))
        // Ten lines show entries 11 down to 2, so entry 1 is left out.
        assertEquals("§7DIAMOND x 2 for 1.0$ from Bob at t2", alex.messages.last())
        assertEquals("§eNo transactions yet.", join("Bob").say("shop history"))
    }

    @Test
    fun `types lists the item types`() {
        assertTrue(join("Alex").say("shop types").contains("DIAMOND, GOLD_INGOT"))
    }

    @Test
    fun `admin deletes offers and sets money`() {
        join("Bob", DIAMOND, 1).performCommand("shop sell DIAMOND 1 5")
        // hasPermission answers isOp here, so op grants the admin command.
        val alex = join("Alex").apply { isOp = true }
        assertEquals("§aOffer deleted.", alex.say("shop admin delete 0"))
        assertTrue(offers().isEmpty())
        alex.performCommand("shop admin setmoney Bob 7")
        // Bob joined before, so joining again adds no starting money and 7 stays.
        assertEquals(7.0, join("Bob").balance())
    }

    @Test
    fun `admin needs the permission, a valid index and a valid amount`() {
        val alex = join("Alex")
        assertEquals("§cNo permission.", alex.say("shop admin setmoney Alex 9"))
        alex.isOp = true
        assertEquals("§cInvalid index.", alex.say("shop admin delete 0"))
        assertEquals("§cInvalid amount.", alex.say("shop admin setmoney Alex nine"))
        // None of the refused commands changed the balance.
        assertEquals(500.0, alex.balance())
    }

    @Test
    fun `diamond sells one diamond for 100`() {
        val alex = join("Alex", DIAMOND, 1)
        // 500 + 100 gives the 600 below.
        assertEquals("§aYou sold a diamond and received \$100.", alex.say("shop diamond"))
        assertEquals(600.0 to 0, alex.balance() to alex.count(DIAMOND))
        assertEquals("§cYou don't have a diamond in your inventory.", alex.say("shop diamond"))
    }

    @Test
    fun `clicks outside the shop screen and drags over it are cancelled`() {
        val alex = join("Alex", DIAMOND, 1)
        alex.performCommand("shop sell DIAMOND 1 5")
        alex.performCommand("shop")
        // Both a click on slot 40 and a drag are cancelled while the shop screen is open.
        assertTrue(alex.click(40))
        assertTrue(alex.drag())
        alex.openInventory(server.createInventory(null, 9, "Chest"))
        // Under any other screen, the plug-in leaves clicks and drags alone.
        assertFalse(alex.click(0) || alex.drag())
    }

    /**
     * registerEvents finds onBuy through ShopBuyEvent's static getHandlerList; each event received
     * is recorded.
     */
    class BuyListener : Listener {
        val events = mutableListOf<ShopBuyEvent>()

        @EventHandler
        fun onBuy(event: ShopBuyEvent) {
            events += event
        }
    }

    @Test
    fun `other plug-ins receive ShopBuyEvent on a confirmed purchase only`() {
        val listener = BuyListener()
        server.pluginManager.registerEvents(listener, server.plugin)
        join("Bob", DIAMOND, 2).performCommand("shop sell DIAMOND 2 50")
        val alex = join("Alex")
        alex.performCommand("shop")
        alex.click(0)
        alex.click(5)
        // A cancelled confirm fires no event.
        assertTrue(listener.events.isEmpty())
        alex.buy()
        val event = listener.events.single()
        // The event carries the buyer as a Player, the seller by name, and the offer as a map
        // keyed like shop.yml.
        assertEquals(listOf(alex, "Bob", "DIAMOND"), listOf(event.buyer, event.seller, event.offer["type"]))
    }
}
