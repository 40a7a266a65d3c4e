/*
 * Runs a player-to-player item market with a money ledger, stored in two YAML files in the plugin
 * data folder. Commands list items for sale and open a paged chest GUI of offers. A click on an
 * offer opens a second confirmation GUI, and a click there moves the money and the items. The
 * click handlers tell the two GUIs apart only by the view title. Each player's sort mode, filter
 * type and pending purchase live in in-memory maps keyed by UUID. Offers, balances, join flags and
 * purchase history live in shopConfig and moneyConfig, and each handler that changes them saves
 * the file right away.
 */
package me.belvotra.shop

import java.io.File
import java.time.Instant
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.java.JavaPlugin

/**
 * One class is both the plugin entry point and the event listener. JavaPlugin already acts as a
 * command executor, so onEnable can hand this instance to the shop and money commands and register
 * it for its own event handlers.
 */
class loaded : JavaPlugin(), org.bukkit.event.Listener {

    /**
     * These four lateinit fields are assigned in onEnable, and every handler reads them, so
     * nothing here may run before onEnable. After startup, reads go to the in-memory configs, not
     * the files.
     */
    private lateinit var shopFile: File
    private lateinit var shopConfig: YamlConfiguration
    private lateinit var moneyFile: File
    private lateinit var moneyConfig: YamlConfiguration

    /**
     * The shop GUI has four rows: slots 0 to 26 hold up to 27 offers, and slots 27 to 35 hold
     * controls. Slot 27 is previous page, 31 is page info and 35 is next page; 28 to 30 sort, 32
     * and 33 filter, and 34 stays empty.
     */
    private val shopInvSize = 36
    private val offersPerPage = 27
    private val pagePrevSlot = 27
    private val pageNextSlot = 35
    private val pageInfoSlot = 31
    /**
     * openShop builds titles from this prefix, the click and drag handlers recognise shop views by
     * it, and the page regex in onInventoryClick repeats its text literally.
     */
    private val shopTitlePrefix = "Shop - Page "

    // Per-player sort and filter mode
    private val playerSortMode = mutableMapOf<java.util.UUID, String>() // "none", "price", "type", "seller"
    /**
     * A null value and a missing key both mean no filter, because lookups here treat them the
     * same. Sort modes are set only by clicks on slots 28 to 30, and any missing mode counts as
     * "none".
     */
    private val playerFilterType = mutableMapOf<java.util.UUID, String?>() // null = no filter

    // Pending purchases awaiting confirmation
    private val playerConfirmBuy = mutableMapOf<java.util.UUID, Map<String, Any>?>()

    // Plugin lifecycle: setup files and listeners
    override fun onEnable() {
        // The folder must exist before createNewFile, which does not create parent directories.
        if (!dataFolder.exists()) dataFolder.mkdirs()
        shopFile = File(dataFolder, "shop.yml")
        // An empty shop.yml loads as a configuration with no keys, so getList("offers") returns
        // null until handleSell stores the first offer.
        if (!shopFile.exists()) shopFile.createNewFile()
        shopConfig = YamlConfiguration.loadConfiguration(shopFile)
        moneyFile = File(dataFolder, "money.yml")
        if (!moneyFile.exists()) moneyFile.createNewFile()
        moneyConfig = YamlConfiguration.loadConfiguration(moneyFile)
        // getCommand returns null for a command not declared in plugin.yml, and the safe call then
        // skips registration.
        getCommand("shop")?.setExecutor(this)
        getCommand("money")?.setExecutor(this)
        server.pluginManager.registerEvents(this, this)
    }

    /**
     * Saves both configs once more at shutdown. The handlers that change data have already saved,
     * so this only writes what is in memory.
     */
    override fun onDisable() {
        shopConfig.save(shopFile)
        moneyConfig.save(moneyFile)
    }

    // Open the shop inventory for the player at the given page, with sorting/filtering
    private fun openShop(player: Player, page: Int = 1) {
        // With no "offers" list yet, the method returns without opening any GUI. List entries that
        // are not maps are dropped, and the cast checks only that an entry is a Map, not its key
        // or value types.
        val offers = shopConfig.getList("offers")?.mapNotNull { it as? Map<String, Any> } ?: return

        // Sorting and filtering logic
        val sortMode = playerSortMode[player.uniqueId] ?: "none"
        // The filter compares the stored type string exactly. handleSell stores types in upper
        // case, which matches the OAK_PLANKS filter button.
        val filterType = playerFilterType[player.uniqueId]
        var filteredOffers = offers
        if (filterType != null) {
            filteredOffers = filteredOffers.filter { it["type"] == filterType }
        }
        // sortedWith returns a new list and leaves the loaded one unchanged, while "none" keeps
        // file order. onInventoryClick rebuilds this list with its own comparators to turn a
        // clicked slot back into an offer.
        val sortedOffers = when (sortMode) {
            "price" -> filteredOffers.sortedWith(OpenShopPriceComparator())
            "type" -> filteredOffers.sortedWith(OpenShopTypeComparator())
            "seller" -> filteredOffers.sortedWith(OpenShopSellerComparator())
            else -> filteredOffers
        }
        // Integer division truncates toward zero, so 0 offers gives (-1/27)+1 = 1 page, 27 offers
        // give 26/27+1 = 1 and 28 give 27/27+1 = 2. totalPages is therefore always at least 1.
        val totalPages = ((sortedOffers.size - 1) / offersPerPage) + 1
        // Clamps requests to a real page: page 5 with 2 pages shows page 2, and page 0 or a
        // negative page shows page 1.
        val currentPage = page.coerceIn(1, totalPages)
        // The title has the form "Shop - Page 2/3", and the click handler parses both numbers back
        // out of it.
        val inv = server.createInventory(null, shopInvSize, "$shopTitlePrefix$currentPage/$totalPages")
        // Example: page 2 with 30 offers gives start 27 and end 30, so offers 27 to 29 fill slots
        // 0 to 2.
        val start = (currentPage - 1) * offersPerPage
        val end = (start + offersPerPage).coerceAtMost(sortedOffers.size)
        for (i in start until end) {
            val offer = sortedOffers[i]
            // An offer missing any of these four fields, or holding one of the wrong type, is
            // skipped and its slot stays empty.
            val type = offer["type"] as? String ?: continue
            val amount = offer["amount"] as? Int ?: continue
            val price = offer["price"] as? Double ?: continue
            val seller = offer["seller"] as? String ?: continue
            // The created field is optional, because offers put back by handleReturn have no
            // timestamp.
            val created = offer["created"] as? String ?: "unknown"
            // getMaterial needs the exact enum constant name and returns null for anything else.
            val material = Material.getMaterial(type)
            if (material == null) {
                // An unknown material does not hide the offer. It is shown as a barrier so that
                // page positions stay in step with the offer list.
                logger.warning("Invalid item type in offer: $type from $seller. Showing as invalid in UI.")
                // Add a barrier as a placeholder for invalid items
                val item = ItemStack(Material.BARRIER, 1)
                val meta = item.itemMeta
                meta?.setDisplayName("§cInvalid Item: $type")
                meta?.lore = listOf(
                    "Seller: $seller",
                    "§cThis offer is broken and cannot be bought."
                )
                item.itemMeta = meta
                // Subtracting start places the offer relative to the page, so slots start at 0 on
                // every page.
                inv.setItem(i - start, item)
                continue
            }
            val item = ItemStack(material, amount)
            val meta = item.itemMeta
            // The $ after price is a literal character because no name follows it, so this shows
            // for example "16 x OAK_PLANKS for 5.0$".
            meta?.setDisplayName("§a$amount x $type for $price$")
            // Keep "Seller: " as the first lore line, because onInventoryClick reads the seller
            // name from the first lore entry of the clicked item.
            meta?.lore = listOf(
                "Seller: $seller",
                "Created: $created",
                "Type: $type",
                "Price: $price",
                "Amount: $amount"
            )
            item.itemMeta = meta
            inv.setItem(i - start, item)
        }
        // Navigation buttons
        val prevButton = ItemStack(Material.ARROW)
        val prevMeta = prevButton.itemMeta
        prevMeta?.setDisplayName("§ePrevious Page")
        prevButton.itemMeta = prevMeta
        // Both arrows are placed on every page, including the first and last. The click handler
        // ignores them when there is no page to move to.
        inv.setItem(pagePrevSlot, prevButton)
        val nextButton = ItemStack(Material.ARROW)
        val nextMeta = nextButton.itemMeta
        nextMeta?.setDisplayName("§eNext Page")
        nextButton.itemMeta = nextMeta
        inv.setItem(pageNextSlot, nextButton)
        val infoItem = ItemStack(Material.PAPER)
        val infoMeta = infoItem.itemMeta
        infoMeta?.setDisplayName("§bPage $currentPage of $totalPages")
        infoItem.itemMeta = infoMeta
        inv.setItem(pageInfoSlot, infoItem)
        // Add sort/filter buttons
        inv.setItem(28, ItemStack(Material.GOLD_INGOT).apply { itemMeta = itemMeta?.apply { setDisplayName("§eSort by Price") } })
        // These slot numbers are also matched literally in the when block of onInventoryClick, so
        // moving a button means changing both places.
        inv.setItem(29, ItemStack(Material.BOOK).apply { itemMeta = itemMeta?.apply { setDisplayName("§eSort by Type") } })
        inv.setItem(30, ItemStack(Material.NAME_TAG).apply { itemMeta = itemMeta?.apply { setDisplayName("§eSort by Seller") } })
        inv.setItem(32, ItemStack(Material.OAK_PLANKS).apply { itemMeta = itemMeta?.apply { setDisplayName("§eFilter: OAK_PLANKS") } })
        inv.setItem(33, ItemStack(Material.BARRIER).apply { itemMeta = itemMeta?.apply { setDisplayName("§eClear Filter") } })
        // Opening a new inventory replaces the one on screen, which is how paging and re-sorting
        // swap the view.
        player.openInventory(inv)
    }

    /**
     * Handles clicks for both custom GUIs. It checks the exact confirm title first, then the shop
     * prefix, and leaves every other view alone.
     */
    @org.bukkit.event.EventHandler
    fun onInventoryClick(event: org.bukkit.event.inventory.InventoryClickEvent) {
        val player = event.whoClicked as? Player ?: return
        // Block clicks outside the top inventory of our GUIs
        if (event.view.title == "Confirm Purchase?" || event.view.title.startsWith(shopTitlePrefix)) {
            // Cancelling every click in these views keeps players from taking or inserting items,
            // including shift-clicks from their own inventory. Clicks in the bottom, player-owned
            // inventory stop after this cancel.
            event.isCancelled = true
            if (event.clickedInventory != event.view.topInventory) {
                event.isCancelled = true
                return
            }
        }
        // --- Confirm Buy Inventory Handler ---
        if (event.view.title == "Confirm Purchase?") {
            event.isCancelled = true
            // If the click hits an empty slot, or the pending offer has unreadable fields, the
            // handler returns silently and leaves the GUI open with the pending entry still set.
            val clicked = event.currentItem ?: return
            val meta = clicked.itemMeta ?: return
            val pending = playerConfirmBuy[player.uniqueId] ?: return
            val seller = pending["seller"] as? String ?: return
            val price = pending["price"] as? Double ?: return
            val amount = pending["amount"] as? Int ?: return
            val type = pending["type"] as? String ?: return
            val material = Material.getMaterial(type) ?: return
            // The buttons are recognised by their exact display name, color code included, so
            // these strings must match the ones set when the confirm GUI is built.
            if (meta.displayName == "§aConfirm Purchase") {
                // Map equality compares all fields, so the purchase goes ahead only while an offer
                // equal to the stored one is still listed. An offer bought or deleted after the
                // GUI opened is rejected.
                if (shopConfig.getList("offers")?.contains(pending) != true) {
                    player.sendMessage("§cThis offer is no longer available.")
                    player.closeInventory()
                    playerConfirmBuy[player.uniqueId] = null
                    return
                }
                // Balances are top-level keys named after the player, and a missing key reads as
                // 0.0.
                val playerMoney = moneyConfig.getDouble(player.name, 0.0)
                if (playerMoney < price) {
                    player.sendMessage("§cYou don't have enough money.")
                    player.closeInventory()
                    playerConfirmBuy[player.uniqueId] = null
                    logger.info("Player ${player.name} tried to buy $amount x $type for $price$, but has not enough money.")
                    return
                }
                // The buyer is debited, the seller credited and the ledger saved before any items
                // are handed out.
                moneyConfig.set(player.name, playerMoney - price)
                val sellerMoney = moneyConfig.getDouble(seller, 0.0)
                moneyConfig.set(seller, sellerMoney + price)
                moneyConfig.save(moneyFile)
                // addItem returns the stacks that did not fit, and these are dropped at the
                // buyer's feet so none are lost.
                player.inventory.addItem(ItemStack(material, amount)).values.forEach { player.world.dropItemNaturally(player.location, it) }
                // Remove offer by exact match (all fields)
                val offers = shopConfig.getList("offers")?.mapNotNull { it as? MutableMap<String, Any> }?.toMutableList() ?: mutableListOf()
                // remove deletes only the first equal entry, so if two identical offers exist, one
                // stays listed.
                offers.remove(pending)
                shopConfig.set("offers", offers)
                shopConfig.save(shopFile)
                player.sendMessage("§aPurchased! You can undo the purchase with /shop return.")
                logger.info("Player ${player.name} bought $amount x $type for $price$ from $seller.")
                // Log transaction for history
                val transaction = mapOf(
                    "seller" to seller,
                    "buyer" to player.name,
                    "type" to type,
                    "amount" to amount,
                    "price" to price,
                    "time" to Instant.now().toString()
                )
                // Each buyer has a growing history list under "history.<name>", which showHistory
                // reads.
                val history = moneyConfig.getList("history.${player.name}") ?: mutableListOf<Any>()
                (history as MutableList<Any>).add(transaction)
                moneyConfig.set("history.${player.name}", history)
                // createSection replaces the earlier lastTransaction entry, so /shop return can
                // only undo the most recent purchase.
                moneyConfig.createSection("lastTransaction.${player.name}", transaction)
                moneyConfig.save(moneyFile)
                // Notify seller if online
                Bukkit.getPlayer(seller)?.sendMessage("§e${player.name} bought your offer!")
                // Plugin API, call custom event
                server.pluginManager.callEvent(ShopBuyEvent(player, seller, pending))
            } else if (meta.displayName == "§cCancel") {
                player.sendMessage("§cPurchase cancelled.")
                logger.info("Player ${player.name} cancelled purchase.")
            }
            // This point is reached after a successful purchase, after Cancel, or after a click on
            // any other item in the confirm GUI, such as the preview. Each of these clears the
            // pending offer and closes the view.
            playerConfirmBuy[player.uniqueId] = null
            player.closeInventory()
            return
        }
        // --- Main Shop Inventory Handler ---
        if (!event.view.title.startsWith(shopTitlePrefix)) {
            return
        }
        // Every click in a shop view is cancelled, including clicks that then do nothing.
        event.isCancelled = true
        val clicked = event.currentItem ?: return
        val meta = clicked.itemMeta ?: return
        // Prevent clicking invalid items
        if (clicked.type == Material.BARRIER && meta.displayName?.startsWith("§cInvalid Item") == true) {
            player.sendMessage("§cThis offer is invalid and cannot be bought.")
            logger.info("Player ${player.name} tried to click invalid offer: ${meta.displayName}")
            return
        }
        // The page numbers come back from the view title. If the title does not match, both
        // default to 1.
        val pageMatch = Regex("""Shop - Page (\d+)/(\d+)""").find(event.view.title)
        var currentPage = pageMatch?.groupValues?.get(1)?.toIntOrNull() ?: 1
        val totalPages = pageMatch?.groupValues?.get(2)?.toIntOrNull() ?: 1
        // Sort/Filter/Pagination handler
        when (event.slot) {
            // On page 1 the previous arrow matches this branch but skips the inner block, so the
            // method ends and nothing happens. The next arrow behaves the same way on the last
            // page.
            pagePrevSlot -> {
                if (currentPage > 1) {
                    openShop(player, currentPage - 1)
                    return
                }
            }
            pageNextSlot -> {
                if (currentPage < totalPages) {
                    openShop(player, currentPage + 1)
                    return
                }
            }
            28 -> {
                playerSortMode[player.uniqueId] = "price"
                openShop(player, 1)
                return
            }
            29 -> {
                playerSortMode[player.uniqueId] = "type"
                openShop(player, 1)
                return
            }
            30 -> {
                playerSortMode[player.uniqueId] = "seller"
                openShop(player, 1)
                return
            }
            32 -> {
                playerFilterType[player.uniqueId] = "OAK_PLANKS"
                openShop(player, 1)
                return
            }
            33 -> {
                playerFilterType[player.uniqueId] = null
                openShop(player, 1)
                return
            }
            else -> {
                // Only slots 0 to 26 can hold offers. Slots 31 and 34 in the control row end up
                // here and are ignored.
                if (event.slot >= offersPerPage) return
                // Get sorted/filterd list for current player
                val offers = shopConfig.getList("offers")?.mapNotNull { it as? Map<String, Any> } ?: return
                val sortMode = playerSortMode[player.uniqueId] ?: "none"
                val filterType = playerFilterType[player.uniqueId]
                var filteredOffers = offers
                if (filterType != null) {
                    filteredOffers = filteredOffers.filter { it["type"] == filterType }
                }
                val sortedOffers = when (sortMode) {
                    "price" -> filteredOffers.sortedWith(InventoryClickPriceComparator())
                    "type" -> filteredOffers.sortedWith(InventoryClickTypeComparator())
                    "seller" -> filteredOffers.sortedWith(InventoryClickSellerComparator())
                    else -> filteredOffers
                }
                // Example: slot 4 on page 2 gives (2-1)*27+4 = 31, the 32nd offer in the sorted,
                // filtered list.
                val offerIndex = (currentPage - 1) * offersPerPage + event.slot
                if (offerIndex >= sortedOffers.size) return
                val offer = sortedOffers[offerIndex]
                // The seller is read from the clicked item's first lore line ("Seller: <name>"),
                // while price, amount and type come from the looked-up offer.
                val seller = meta.lore?.firstOrNull()?.removePrefix("Seller: ") ?: return
                val price = offer["price"] as? Double ?: return
                val amount = offer["amount"] as? Int ?: return
                val type = offer["type"] as? String ?: return
                val material = Material.getMaterial(type) ?: return
                // Comparing names stops a player from buying their own listing.
                if (player.name == seller) {
                    player.sendMessage("§cYou can't buy your own offer.")
                    logger.info("Player ${player.name} tried to buy own offer: $type.")
                    return
                }
                // --- Open confirm GUI ---
                playerConfirmBuy[player.uniqueId] = offer // Store whole offer object
                // A single nine-slot row. Its title must exactly equal the string the click and
                // drag handlers check.
                val confirmInv = server.createInventory(null, 9, "Confirm Purchase?")
                val yes = ItemStack(Material.LIME_WOOL)
                val yesMeta = yes.itemMeta
                yesMeta?.setDisplayName("§aConfirm Purchase")
                yes.itemMeta = yesMeta
                // Confirm sits in slot 3, the item preview in slot 4 and Cancel in slot 5.
                confirmInv.setItem(3, yes)
                val no = ItemStack(Material.RED_WOOL)
                val noMeta = no.itemMeta
                noMeta?.setDisplayName("§cCancel")
                no.itemMeta = noMeta
                confirmInv.setItem(5, no)
                // Show info of what will be bought
                val item = ItemStack(material, amount)
                val itemMeta = item.itemMeta
                itemMeta?.setDisplayName("§a$amount x $type for $price$")
                item.itemMeta = itemMeta
                confirmInv.setItem(4, item)
                player.openInventory(confirmInv)
                return
            }
        }
    }

    /**
     * Drags fire a separate event from clicks, so drags into these views are cancelled here as
     * well.
     */
    @org.bukkit.event.EventHandler
    fun onInventoryDrag(event: org.bukkit.event.inventory.InventoryDragEvent) {
        val player = event.whoClicked as? Player ?: return
        // Prevent drag in our custom shop/confirm GUIs
        if (event.view.title == "Confirm Purchase?" || event.view.title.startsWith(shopTitlePrefix)) {
            event.isCancelled = true
            return
        }
    }

    /**
     * Grants starting money once per player name. The flag is kept under "joinedPlayers" in
     * money.yml, so it survives restarts.
     */
    @org.bukkit.event.EventHandler
    fun onPlayerJoin(event: org.bukkit.event.player.PlayerJoinEvent) {
        val player = event.player
        // Check if player has joined before (add a flag in moneyConfig)
        val joined = moneyConfig.getConfigurationSection("joinedPlayers")
        // If the section does not exist yet, contains is never called and the player is treated as
        // new.
        if (!(joined?.contains(player.name) ?: false)) {
            // Give starting money
            val startMoney = 500.0
            // The bonus is added to any existing balance, so a balance an admin set before the
            // first join is kept, plus 500.
            val current = moneyConfig.getDouble(player.name, 0.0)
            moneyConfig.set(player.name, current + startMoney)
            if (joined == null) moneyConfig.createSection("joinedPlayers")
            moneyConfig.set("joinedPlayers.${player.name}", true)
            moneyConfig.save(moneyFile)
            player.sendMessage("§aWelcome! You received \$500 starting money.")
        }
    }

    /**
     * Returning false for non-players or unknown commands makes Bukkit show the command's usage
     * text.
     */
    override fun onCommand(sender: org.bukkit.command.CommandSender, command: org.bukkit.command.Command, label: String, args: Array<out String>): Boolean {
        if (sender !is Player) return false
        when (command.name.lowercase()) {
            "shop" -> {
                // Subcommands match case-insensitively. Any other first argument, including a page
                // number, falls through to opening the shop.
                if (args.isNotEmpty() && args[0].equals("sell", true)) {
                    handleSell(sender, args)
                } else if (args.isNotEmpty() && args[0].equals("types", true)) {
                    showTypes(sender)
                } else if (args.isNotEmpty() && args[0].equals("return", true)) {
                    handleReturn(sender)
                } else if (args.isNotEmpty() && args[0].equals("history", true)) {
                    showHistory(sender)
                } else if (args.isNotEmpty() && args[0].equals("admin", true)) {
                    handleAdmin(sender, args)
                } else if (args.isNotEmpty() && args[0].equals("diamond", true)) {
                    // /shop diamond: sell one diamond from inventory for $100
                    val diamond = ItemStack(Material.DIAMOND, 1)
                    // Exactly one diamond is removed and 100 is credited, with no market offer
                    // involved.
                    if (sender.inventory.containsAtLeast(diamond, 1)) {
                        sender.inventory.removeItem(diamond)
                        val money = moneyConfig.getDouble(sender.name, 0.0)
                        moneyConfig.set(sender.name, money + 100.0)
                        moneyConfig.save(moneyFile)
                        sender.sendMessage("§aYou sold a diamond and received $100.")
                    } else {
                        sender.sendMessage("§cYou don't have a diamond in your inventory.")
                    }
                } else {
                    // "/shop 3" opens page 3, and a non-numeric argument opens page 1.
                    val page = if (args.isNotEmpty()) args[0].toIntOrNull() ?: 1 else 1
                    openShop(sender, page)
                }
                return true
            }
            "money" -> {
                showMoney(sender)
                return true
            }
        }
        return false
    }

    // Handle /shop sell <item> <amount> <price>
    private fun handleSell(player: Player, args: Array<out String>) {
        // args[0] is "sell", so four entries are needed for type, amount and price.
        if (args.size < 4) {
            player.sendMessage("§cUsage: /shop sell <type> <amount> <price>")
            return
        }
        // Upper-casing lets "oak_planks" resolve to OAK_PLANKS. The stored type is the upper-case
        // form, which the filter and getMaterial both expect.
        val type = args[1].uppercase()
        val material = Material.getMaterial(type)
        if (material == null) {
            logger.warning("Player ${player.name} tried to sell invalid item type: $type")
            player.sendMessage("§cInvalid item type! Example: OAK_PLANKS, DIAMOND, ANVIL, etc.")
            player.sendMessage("§7Use /shop types for a list of valid item types.")
            return
        }
        val amount = args[2].toIntOrNull()
        val price = args[3].toDoubleOrNull()
        // A price of 0 passes, because only negative numbers and NaN are rejected.
        if (amount == null || price == null || amount <= 0 || price < 0 || price.isNaN()) {
            logger.warning("Player ${player.name} tried to sell with invalid amount or price: ${args[2]}, ${args[3]}")
            player.sendMessage("§cInvalid amount or price.")
            return
        }
        val item = ItemStack(material, amount)
        // containsAtLeast counts matching items across all stacks, so 64 planks split over several
        // stacks still pass.
        if (!player.inventory.containsAtLeast(item, amount)) {
            logger.info("Player ${player.name} tried to sell $amount x $type but does not have enough in inventory.")
            player.sendMessage("§cYou don't have enough of this item in your inventory.")
            return
        }
        // The items leave the seller's inventory as soon as the offer is listed. Buyers receive
        // new stacks built from type and amount alone.
        player.inventory.removeItem(item)
        // The full list is re-read, appended to and written back, because the config stores offers
        // as one list value.
        val offers = shopConfig.getList("offers")?.mapNotNull { it as? MutableMap<String, Any> }?.toMutableList() ?: mutableListOf()
        // Instant.toString gives an ISO-8601 UTC timestamp, which the shop lore shows as Created.
        val offer = mutableMapOf<String, Any>(
            "seller" to player.name,
            "type" to type,
            "amount" to amount,
            "price" to price,
            "created" to Instant.now().toString()
        )
        offers.add(offer)
        shopConfig.set("offers", offers)
        shopConfig.save(shopFile)
        logger.info("Player ${player.name} listed $amount x $type for $price$")
        player.sendMessage("§aOffer added!")
    }

    // Show the player's last transactions
    private fun showHistory(player: Player) {
        val history = moneyConfig.getList("history.${player.name}") ?: emptyList<Any>()
        if (history.isEmpty()) {
            player.sendMessage("§eNo transactions yet.")
            return
        }
        player.sendMessage("§eYour last transactions:")
        // Shows up to the last ten entries, newest first: with 15 entries it lists entries 15 down
        // to 6.
        for (tx in history.takeLast(10).reversed()) {
            val txMap = tx as? Map<String, Any> ?: continue
            val type = txMap["type"] ?: "?"
            val amount = txMap["amount"] ?: "?"
            val price = txMap["price"] ?: "?"
            val seller = txMap["seller"] ?: "?"
            // The time field falls back to created before "?".
            val time = txMap["time"] ?: txMap["created"] ?: "?"
            player.sendMessage("§7${type} x $amount for $price$ from $seller at $time")
        }
    }

    // Handle /shop admin subcommands
    private fun handleAdmin(player: Player, args: Array<out String>) {
        if (!player.hasPermission("shop.admin")) {
            player.sendMessage("§cNo permission.")
            return
        }
        // Both subcommands need a third argument. setmoney checks its fourth separately through
        // getOrNull.
        if (args.size < 3) {
            player.sendMessage("§cUsage: /shop admin <delete/setmoney> <args>")
            return
        }
        when (args[1].lowercase()) {
            "delete" -> {
                // The index is zero-based into the stored list order, not the sorted or filtered
                // order a player sees in the GUI.
                val index = args[2].toIntOrNull()
                val offers = shopConfig.getList("offers")?.mapNotNull { it as? MutableMap<String, Any> }?.toMutableList() ?: mutableListOf()
                if (index == null || index !in offers.indices) {
                    player.sendMessage("§cInvalid index.")
                    return
                }
                offers.removeAt(index)
                shopConfig.set("offers", offers)
                shopConfig.save(shopFile)
                player.sendMessage("§aOffer deleted.")
            }
            "setmoney" -> {
                val target = args[2]
                val amount = args.getOrNull(3)?.toDoubleOrNull()
                if (amount == null) {
                    player.sendMessage("§cInvalid amount.")
                    return
                }
                // Overwrites the balance of any name given, whether or not that player has ever
                // joined.
                moneyConfig.set(target, amount)
                moneyConfig.save(moneyFile)
                player.sendMessage("§aSet $target's balance to $amount.")
            }
        }
    }

    // Undo purchase: return item and money
    private fun handleReturn(player: Player) {
        // Only the single lastTransaction entry written at purchase can be undone.
        val last = moneyConfig.getConfigurationSection("lastTransaction.${player.name}")
        if (last == null) {
            logger.info("Player ${player.name} tried to undo purchase but has no transaction.")
            player.sendMessage("§cNo purchase to undo.")
            return
        }
        val seller = last.getString("seller") ?: return
        val type = last.getString("type") ?: return
        // getInt and getDouble return 0 when the key is missing.
        val amount = last.getInt("amount")
        val price = last.getDouble("price")
        val material = Material.getMaterial(type) ?: return
        val item = ItemStack(material, amount)
        // The bought amount must still be in the inventory. Otherwise nothing changes.
        if (!player.inventory.containsAtLeast(item, amount)) {
            logger.info("Player ${player.name} tried to undo purchase but does not have $amount x $type in inventory.")
            player.sendMessage("§cYou no longer have the item in your inventory.")
            return
        }
        // The money moves in reverse: the buyer gets the price back and the seller loses it.
        player.inventory.removeItem(item)
        val playerMoney = moneyConfig.getDouble(player.name, 0.0)
        moneyConfig.set(player.name, playerMoney + price)
        val sellerMoney = moneyConfig.getDouble(seller, 0.0)
        moneyConfig.set(seller, sellerMoney - price)
        moneyConfig.save(moneyFile)
        // Return offer to shop
        val offers = shopConfig.getList("offers") ?: mutableListOf<Any>()
        // The offer is rebuilt without a created field, so the shop shows it as "unknown".
        val offer = mapOf(
            "seller" to seller,
            "type" to type,
            "amount" to amount,
            "price" to price
        )
        (offers as MutableList<Any>).add(offer)
        shopConfig.set("offers", offers)
        shopConfig.save(shopFile)
        // Remove last transaction log
        moneyConfig.set("lastTransaction.${player.name}", null)
        moneyConfig.save(moneyFile)
        logger.info("Player ${player.name} undid purchase of $amount x $type for $price$")
        player.sendMessage("§aPurchase undone!")
        Bukkit.getPlayer(seller)?.sendMessage("§e${player.name} has undone the purchase.")
    }

    // Show player's money
    private fun showMoney(player: Player) {
        // A player with no ledger entry is shown 0.0.
        val money = moneyConfig.getDouble(player.name, 0.0)
        player.sendMessage("§eYour balance: §a$money")
    }

    // /shop types: list valid item types
    private fun showTypes(player: Player) {
        // Every Material constant name, sorted alphabetically, is sent as one long comma-separated
        // message.
        val types = org.bukkit.Material.values().map { it.name }.sorted().joinToString(", ")
        player.sendMessage("§eValid item types:")
        player.sendMessage("§7$types")
    }
}
