/*
 * Tests PlayerSnapshotCodec through a mock server player. Each test sets up player state, captures
 * a snapshot compound, changes or wipes that state, applies the snapshot back, and then checks
 * both the returned Result and the player. Result reports module ids as applied, failed or
 * missing, and failedOnSave lists the modules that threw during capture. Tests that change shared
 * registries (ItemRules exclusions, Modules registrations) undo the change in a finally block, so
 * later tests see the defaults. ItemCodec is also called directly, to check how it handles item
 * ids the registry does not know.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.api.DataModule;
import com.tortavik.bsp_inventorysync.data.ItemCodec;
import com.tortavik.bsp_inventorysync.data.ItemRules;
import com.tortavik.bsp_inventorysync.data.Modules;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Gametests that need a live player or a server registry: the player file
 * round-trip, the placeholder item, and that one broken module does not stop
 * the others.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class DataModuleTests {

    /**
     * The name of the structure template every test runs in. Because PrefixGameTestTemplate is
     * false, the name is used as written, without the class name in front of it.
     */
    private static final String EMPTY = "empty";

    /**
     * Compares the two stacks with ItemStack's stack comparison. Both stacks' tags go into the
     * failure message, so a mismatch shows which NBT differed and not only the item and count.
     */
    private static void same(GameTestHelper h, ItemStack expected, ItemStack actual, String what) {
        h.m_246336_(ItemStack.m_41728_(expected, actual),
                what + ": expected " + expected + " " + expected.m_41783_()
                        + ", got " + actual + " " + actual.m_41783_());
    }

    // ---------------------------------------------------------------------
    // inventory
    // ---------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void inventory_round_trips_items_armour_offhand_selected_slot_and_cursor(GameTestHelper h) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        var inv = p.m_150109_();

        // A spread of slots: hotbar, main, armour and offhand.
        var sword = new ItemStack(Items.f_42388_);
        // The enchantment and the value 17 give the sword NBT, so the round trip has to carry tag
        // data as well as the id and the count.
        sword.m_41663_(Enchantments.f_44977_, 3);
        sword.m_41721_(17);
        var cobble = new ItemStack(Items.f_42594_, 64);
        var boots  = new ItemStack(Items.f_42471_);
        var helmet = new ItemStack(Items.f_42476_);
        var shield = new ItemStack(Items.f_42740_);
        var apple  = new ItemStack(Items.f_42410_, 3);

        // Slots 0, 9, 35, 36, 39 and 40 cover the hotbar, the main grid, the last main slot, two
        // armour slots and the offhand. The local stacks stay as the expected values for the
        // checks after apply.
        inv.m_6836_(0, sword.m_41777_());
        inv.m_6836_(9, cobble.m_41777_());
        inv.m_6836_(35, new ItemStack(Items.f_42000_, 7));
        inv.m_6836_(36, boots.m_41777_());     // feet
        inv.m_6836_(39, helmet.m_41777_());    // head
        inv.m_6836_(40, shield.m_41777_());    // offhand
        // Slot 5 is set so that the reset to 0 further down proves apply writes the selected slot
        // back.
        inv.f_35977_ = 5;                       // selected slot
        // The cursor stack is held by the open menu rather than the inventory, so it has to be
        // recorded apart from the slots.
        p.f_36096_.m_142503_(apple.m_41777_()); // cursor

        CompoundTag snapshot = PlayerSnapshotCodec.capture(p);
        h.m_246336_(PlayerSnapshotCodec.failedOnSave(snapshot).isEmpty(), "every module saved");
        CompoundTag module = PlayerSnapshotCodec.module(snapshot, "inventory");
        // The 10 is the NBT type id for compound tags. Six entries match the six filled slots (0,
        // 9, 35, 36, 39, 40); the cursor apple and the selected slot are not counted here.
        h.m_246336_(module != null && module.m_128437_("Items", 10).size() == 6,
                "six filled slots recorded: " + module);

        // Wipe everything, then put different things in.
        inv.m_6211_();
        // After the wipe, slot 2, the selected slot and the cursor all differ from the snapshot.
        // Apply has to overwrite them, not merge with them.
        inv.m_6836_(2, new ItemStack(Items.f_42329_));
        inv.f_35977_ = 0;
        p.f_36096_.m_142503_(ItemStack.f_41583_);

        PlayerSnapshotCodec.Result result = PlayerSnapshotCodec.apply(p, snapshot);
        // clean() has to hold as well as inventory being in applied, so a failure in any other
        // module fails this test too.
        h.m_246336_(result.clean() && result.applied().contains("inventory"), "inventory applied: " + result);

        same(h, sword,      inv.m_8020_(0),  "enchanted, damaged sword");
        same(h, cobble,     inv.m_8020_(9),  "a full stack");
        h.m_246336_(inv.m_8020_(35).m_150930_(Items.f_42000_) && inv.m_8020_(35).m_41613_() == 7, "last main slot");
        same(h, boots,      inv.m_8020_(36), "boots");
        same(h, helmet,     inv.m_8020_(39), "helmet");
        same(h, shield,     inv.m_8020_(40), "offhand");
        // Slot 2 was empty when the snapshot was taken. If it is empty now, apply replaced the
        // whole inventory instead of laying the saved slots over the current ones.
        h.m_246336_(inv.m_8020_(2).m_41619_(), "the dirt added after the snapshot is gone");
        h.m_246336_(inv.f_35977_ == 5, "selected slot restored, got " + inv.f_35977_);
        same(h, apple, p.f_36096_.m_142621_(), "cursor");

        // Reached only if every check above passed; this final call ends the test as a pass.
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void ender_chest_round_trips(GameTestHelper h) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        var chest = p.m_36327_();

        var pearls = new ItemStack(Items.f_42584_, 16);
        var book   = new ItemStack(Items.f_42614_);
        book.m_41784_().m_128359_("title", "notes");
        chest.m_6836_(0,  pearls.m_41777_());
        // Slot 26 is the last slot of the ender chest, per the message below. The book's title tag
        // checks that NBT survives in that slot.
        chest.m_6836_(26, book.m_41777_());

        CompoundTag snapshot = PlayerSnapshotCodec.capture(p);

        chest.m_6211_();
        // Stone goes into slot 5, which was empty in the snapshot, so its removal proves the chest
        // is replaced rather than merged.
        chest.m_6836_(5, new ItemStack(Items.f_41905_));

        PlayerSnapshotCodec.Result result = PlayerSnapshotCodec.apply(p, snapshot);
        // Only this module's presence in applied is checked here, not clean().
        h.m_246336_(result.applied().contains("ender_chest"), "ender chest applied: " + result);

        same(h, pearls, chest.m_8020_(0),  "pearls");
        same(h, book,   chest.m_8020_(26), "book with NBT in the last slot");
        h.m_246336_(chest.m_8020_(5).m_41619_(), "the stone added after the snapshot is gone");
        h.m_177412_();
    }

    // ---------------------------------------------------------------------
    // vitals, experience, game, and the respawn point that stays per-server
    // ---------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void vitals_experience_game_mode_and_abilities_round_trip_and_the_respawn_point_stays_per_server(GameTestHelper h) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);

        // Every value set from here to the respawn call is changed again after capture, so a
        // module that restored nothing would fail its check.
        p.m_21153_(7.5F);
        p.m_7911_(4.0F);                       // absorption
        p.m_20301_(120);                       // air
        p.m_36324_().m_38705_(3);
        p.m_36324_().m_38717_(1.5F);
        // Speed with amplifier 1 and duration 600 ticks. The checks further down read back exactly
        // these two numbers.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 600, 1));            // speed II
        // The two booleans are the instance's ambient and visible flags, true and false. The night
        // vision check expects that same pair back.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 1200, 0, true, false)); // night vision, flags

        // Level 12, progress 0.4 and total 1234 are set next, with a score of 99; each one is
        // checked after apply.
        p.m_9174_(12);
        p.f_36080_ = 0.4F;
        p.f_36079_ = 1234;
        p.m_36397_(99);

        p.m_143403_(GameType.CREATIVE);
        p.m_150110_().f_35935_ = true;
        p.m_6885_();

        BlockPos bed = new BlockPos(10, 64, -20);
        // The respawn point set before capture: bed at 10, 64, -20, angle 90, forced true.
        p.m_9158_(Level.f_46429_, bed, 90.0F, true, false);

        CompoundTag snapshot = PlayerSnapshotCodec.capture(p);

        // The game module has to leave the respawn point out of the snapshot entirely.
        h.m_246336_(!PlayerSnapshotCodec.module(snapshot, "game").m_128441_("Respawn"),
                "the respawn point is not in the snapshot");
        // Decoy: plant an "old snapshot" respawn block in the recorded data to
        // prove apply() ignores it rather than silently restoring it.
        CompoundTag oldRespawn = new CompoundTag();
        oldRespawn.m_128359_("Dim", "minecraft:the_end");
        // The position is stored as one long made from the BlockPos, as an old snapshot might hold
        // it.
        oldRespawn.m_128356_("Pos", new BlockPos(1, 2, 3).m_121878_());
        PlayerSnapshotCodec.module(snapshot, "game").m_128365_("Respawn", oldRespawn);

        p.m_143403_(GameType.SURVIVAL);
        p.m_21153_(20.0F);
        p.m_7911_(0.0F);
        p.m_20301_(300);
        p.m_36324_().m_38705_(20);
        p.m_36324_().m_38717_(5.0F);
        // Clears all effects, so the two effects found after apply must have come from the
        // snapshot.
        p.m_21219_();
        p.m_9174_(0);
        p.f_36080_ = 0.0F;
        p.f_36079_ = 0;
        p.m_36397_(0);

        BlockPos localBed = new BlockPos(-5, 70, 8);
        // A respawn point different from the snapshot's in dimension, position, angle and forced
        // flag. Every one of these is checked below to show it survived apply.
        p.m_9158_(Level.f_46428_, localBed, 45.0F, false, false);

        PlayerSnapshotCodec.Result result = PlayerSnapshotCodec.apply(p, snapshot);
        h.m_246336_(result.clean(), "all modules applied: " + result);
        h.m_246336_(result.applied().containsAll(List.of("vitals", "experience", "game")),
                "vitals, experience and game applied: " + result);

        h.m_246336_(p.m_21223_() == 7.5F,             "health, got " + p.m_21223_());
        h.m_246336_(p.m_6103_() == 4.0F,              "absorption, got " + p.m_6103_());
        h.m_246336_(p.m_20146_() == 120,              "air, got " + p.m_20146_());
        h.m_246336_(p.m_36324_().m_38702_() == 3
                && p.m_36324_().m_38722_() == 1.5F,   "food and saturation, got "
                + p.m_36324_().m_38702_() + " / " + p.m_36324_().m_38722_());

        var speed = p.m_21124_(MobEffects.f_19596_);
        var night = p.m_21124_(MobEffects.f_19611_);
        h.m_246336_(speed != null && speed.m_19564_() == 1 && speed.m_19557_() == 600, "speed effect, got " + speed);
        h.m_246336_(night != null && night.m_19571_() && !night.m_19572_(),           "night vision with its flags, got " + night);
        // Exactly two effects rules out apply adding the saved effects on top of ones left behind.
        h.m_246336_(p.m_21220_().size() == 2,                                         "exactly the two effects, got " + p.m_21220_());

        // The progress value is compared within 0.001 rather than exactly; level and total must
        // match exactly.
        h.m_246336_(p.f_36078_ == 12 && Math.abs(p.f_36080_ - 0.4F) < 0.001F && p.f_36079_ == 1234,
                "experience, got " + p.f_36078_ + " " + p.f_36080_ + " " + p.f_36079_);
        h.m_246336_(p.m_36344_() == 99, "score, got " + p.m_36344_());

        h.m_246336_(p.f_8941_.m_9290_() == GameType.CREATIVE, "game mode, got " + p.f_8941_.m_9290_());
        // Both ability flags must be true after apply.
        h.m_246336_(p.m_150110_().f_35935_ && p.m_150110_().f_35936_, "flying restored");

        // All four respawn fields must still hold this server's values, even though the snapshot
        // now carries an end-dimension block at 1, 2, 3.
        h.m_246336_(localBed.equals(p.m_8961_())
                        && p.m_8963_() == Level.f_46428_
                        && p.m_8962_() == 45.0F
                        && !p.m_8964_(),
                "this server's respawn point is kept, and an old snapshot's is ignored: got "
                        + p.m_8961_() + " in " + p.m_8963_());
        h.m_177412_();
    }

    // ---------------------------------------------------------------------
    // unknown items: placeholder in, original item out
    // ---------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void unknown_items_become_placeholders_and_come_back_as_the_original(GameTestHelper h) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);

        // Taken from a player with nothing in the inventory; the unknown item is then written
        // straight into the snapshot data.
        CompoundTag snapshot = PlayerSnapshotCodec.capture(p);

        // Add an item from a mod that is not installed, with NBT, torn off its owner.
        CompoundTag original = new CompoundTag();
        original.m_128359_("id", "nosuchmod:widget");
        // A count of 2, stored as a byte as in item compounds, so the checks can tell the original
        // count from a later one.
        original.m_128344_("Count", (byte) 2);
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Charge", 41);
        original.m_128365_("tag", tag);

        CompoundTag entry = new CompoundTag();
        entry.m_128405_("Slot", 4);
        // A copy of the item compound goes into the entry, so the original compound can be reused
        // unchanged further down.
        entry.m_128365_("Item", original.m_6426_());
        ListTag items = PlayerSnapshotCodec.module(snapshot, "inventory").m_128437_("Items", 10);
        // The entry is added to the inventory module's Items list, so apply sees an item at slot
        // 4.
        items.add(entry);

        PlayerSnapshotCodec.Result result = PlayerSnapshotCodec.apply(p, snapshot);
        h.m_246336_(result.clean(), "applied: " + result);

        ItemStack placeholder = p.m_150109_().m_8020_(4);
        // Per the message, the placeholder is a barrier carrying the original count of 2.
        h.m_246336_(placeholder.m_150930_(Items.f_42127_) && placeholder.m_41613_() == 2,
                "a barrier with the original count, got " + placeholder);
        // The 8 is the NBT type id for string tags; lore lines are read as strings.
        ListTag lore = placeholder.m_41783_().m_128469_("display").m_128437_("Lore", 8);
        h.m_246336_(lore.size() == 2 && lore.m_128778_(1).contains("Keep it: it is the real item."),
                "two lore lines, the second saying to keep it: " + lore);
        h.m_246336_(ItemCodec.isPlaceholder(placeholder), "marked as a placeholder");
        h.m_246336_(placeholder.m_41786_().getString().contains("nosuchmod:widget"),
                "named after the missing item, got " + placeholder.m_41786_().getString());
        // The unknown item's whole compound, tag included, is kept under the
        // bsp_inventorysync:original key on the placeholder.
        h.m_246336_(placeholder.m_41783_()
                .m_128469_("bsp_inventorysync:original").m_128469_("tag").m_128451_("Charge") == 41,
                "the original NBT is kept");

        // Save again: the original comes back, with the new count.
        placeholder.m_41764_(1);
        // Capture after the count was set to 1. The saved entry must be the original id and tag
        // with count 1, so the placeholder's current count wins over the stored Count of 2.
        CompoundTag again = PlayerSnapshotCodec.capture(p);
        ListTag savedItems = PlayerSnapshotCodec.module(again, "inventory").m_128437_("Items", 10);
        // Slot 4 is the only filled slot, so the list has exactly one entry.
        h.m_246336_(savedItems.size() == 1, "one slot saved: " + savedItems);
        CompoundTag saved = savedItems.m_128728_(0).m_128469_("Item");
        h.m_246336_(saved.m_128461_("id").equals("nosuchmod:widget") && saved.m_128445_("Count") == 1
                        && saved.m_128469_("tag").m_128451_("Charge") == 41,
                "the original comes back with the new count, got " + saved);

        // An item the registry knows, saved and loaded again, must still be the same item.
        h.m_246336_(ItemCodec.load(ItemCodec.save(new ItemStack(Items.f_41905_, 5))).m_150930_(Items.f_41905_),
                "known items are untouched by the codec");

        // A placeholder from before (paper) is recognised by its marker too.
        ItemStack oldPaper = new ItemStack(Items.f_42516_, 3);
        // A paper stack with the original marker stands for a placeholder written in the paper
        // form.
        oldPaper.m_41784_().m_128365_("bsp_inventorysync:original", original.m_6426_());
        CompoundTag fromPaper = ItemCodec.save(oldPaper);
        // The count of 3 comes from the paper stack, not the 2 inside the stored original,
        // matching the count rule checked above.
        h.m_246336_(fromPaper.m_128461_("id").equals("nosuchmod:widget") && fromPaper.m_128445_("Count") == 3,
                "an old paper placeholder saves as the original: " + fromPaper);
        // Loading that saved compound meets the unknown id again, so it comes back as a barrier,
        // not paper.
        h.m_246336_(ItemCodec.load(fromPaper).m_150930_(Items.f_42127_), "and loads back as a barrier");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_placeholder_cannot_be_placed_or_used_but_blocks_can_still_be_clicked(GameTestHelper h) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);

        CompoundTag original = new CompoundTag();
        original.m_128359_("id", "nosuchmod:widget");
        original.m_128344_("Count", (byte) 1);
        // Loading a compound whose id the registry lacks gives a placeholder stack, the same way
        // apply does.
        ItemStack placeholder = ItemCodec.load(original);
        p.m_21008_(InteractionHand.MAIN_HAND, placeholder);

        // Turns the position relative to the test structure into a world position.
        BlockPos at = h.m_177449_(new BlockPos(1, 1, 1));

        // Right-clicking a block must still open the block...
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false);
        PlayerInteractEvent.RightClickBlock onBlock =
                new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, at, hit);
        // The event is posted straight to the Forge bus, so only what the mod's listeners decide
        // is checked, with no actual click simulated.
        MinecraftForge.EVENT_BUS.post(onBlock);
        h.m_246336_(onBlock.getUseItem() == Event.Result.DENY, "placing the barrier is refused");
        // The listener must deny only the item use. Cancelling the event or denying block use
        // would stop containers such as chests from opening.
        h.m_246336_(!onBlock.isCanceled() && onBlock.getUseBlock() != Event.Result.DENY,
                "the block itself can still be used (a chest opens)");

        // ...but using it in the air is refused outright.
        PlayerInteractEvent.RightClickItem inAir =
                new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND);
        MinecraftForge.EVENT_BUS.post(inAir);
        // With no block involved, the whole item right-click event is cancelled.
        h.m_246336_(inAir.isCanceled(), "using it in the air is refused");

        // A real barrier is not touched.
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42127_));
        PlayerInteractEvent.RightClickBlock real =
                new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, at, hit);
        MinecraftForge.EVENT_BUS.post(real);
        // A barrier without the placeholder marker is left alone, so the listener goes by the
        // marker, not by the item type.
        h.m_246336_(real.getUseItem() != Event.Result.DENY, "a real barrier is not touched");
        h.m_177412_();
    }

    // ---------------------------------------------------------------------
    // excluded items are left out of the snapshot
    // ---------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void excluded_items_are_left_out_of_the_snapshot(GameTestHelper h) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);

        Predicate<ItemStack> noBedrock = s -> s.m_150930_(Items.f_41829_);
        // Registers a rule shared by the whole server, so it must be removed before the test ends.
        ItemRules.addExclusion(noBedrock);
        try {
            p.m_150109_().m_6836_(3, new ItemStack(Items.f_41829_));   // excluded, in the hotbar
            p.m_150109_().m_6836_(4, new ItemStack(Items.f_42329_));   // kept
            p.m_150109_().m_6836_(40, new ItemStack(Items.f_41829_));  // excluded, in the offhand
            // Per the inline notes, the excluded item is placed in the hotbar, the offhand and on
            // the cursor, with dirt kept in slot 4.
            p.f_36096_.m_142503_(new ItemStack(Items.f_41829_));       // excluded, on the cursor

            CompoundTag snapshot = PlayerSnapshotCodec.capture(p);
            CompoundTag module = PlayerSnapshotCodec.module(snapshot, "inventory");

            ListTag items = module.m_128437_("Items", 10);
            // Only slot 4 is saved; slots 3 and 40 are dropped during capture.
            h.m_246336_(items.size() == 1 && items.m_128728_(0).m_128451_("Slot") == 4,
                    "only the dirt is saved: " + items);
            // An excluded cursor item leaves no Cursor key at all.
            h.m_246336_(!module.m_128441_("Cursor"), "an excluded cursor item is not saved");

            // And restoring the rest must not bring the excluded ones back.
            p.m_150109_().m_6211_();
            // The result is not checked here; only the player's slots after apply are.
            PlayerSnapshotCodec.apply(p, snapshot);
            h.m_246336_(p.m_150109_().m_8020_(3).m_41619_() && p.m_150109_().m_8020_(40).m_41619_()
                            && p.m_150109_().m_8020_(4).m_150930_(Items.f_42329_),
                    "restored without the excluded items");
        } finally {
            // Removal runs in the finally block, so a failed check cannot leave the rule behind
            // for other tests. The same predicate instance is passed that was added.
            ItemRules.removeExclusion(noBedrock);
        }
        // Confirms the removal took effect: the item is no longer excluded.
        h.m_246336_(!ItemRules.excluded(new ItemStack(Items.f_41829_)), "the rule is gone again");
        h.m_177412_();
    }

    // ---------------------------------------------------------------------
    // a module that fails must not stop the others saving
    // ---------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void a_failing_module_does_not_stop_the_others(GameTestHelper h) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);

        // Throws on both save and load, to check that the codec isolates each module.
        DataModule broken = new DataModule() {
            @Override public String id() { return "test_broken"; }
            @Override public void save(ServerPlayer player, CompoundTag out) {
                throw new IllegalStateException("save boom");
            }
            @Override public void load(ServerPlayer player, CompoundTag in) {
                throw new IllegalStateException("load boom");
            }
        };
        // Writes a single marker on save, so its presence proves save still ran for a module
        // registered later.
        DataModule quiet = new DataModule() {
            @Override public String id() { return "test_quiet"; }
            @Override public void save(ServerPlayer player, CompoundTag out) { out.m_128379_("Saved", true); }
            @Override public void load(ServerPlayer player, CompoundTag in) { /* nothing to do */ }
        };
        // broken is registered before quiet, so quiet's marker shows that modules after a failing
        // one still run.
        Modules.register(broken);
        Modules.register(quiet);
        try {
            p.m_150109_().m_6836_(1, new ItemStack(Items.f_42417_, 9));

            CompoundTag snapshot = PlayerSnapshotCodec.capture(p);
            // The failed list must name only the broken module; the inventory module and quiet are
            // not in it.
            h.m_246336_(PlayerSnapshotCodec.failedOnSave(snapshot).equals(List.of("test_broken")),
                    "the broken module is named: " + PlayerSnapshotCodec.failedOnSave(snapshot));
            // A module that threw on save gets no entry in the snapshot.
            h.m_246336_(PlayerSnapshotCodec.module(snapshot, "test_broken") == null, "and left out");
            h.m_246336_(PlayerSnapshotCodec.module(snapshot, "test_quiet").m_128471_("Saved"),
                    "a module after it still saved");
            h.m_246336_(PlayerSnapshotCodec.module(snapshot, "inventory") != null, "the inventory saved");

            // Same for loading: a broken load is isolated, and "applies cleanly"
            // is still answerable.
            snapshot.m_128469_("Modules").m_128365_("test_broken", new CompoundTag());
            // The inventory is cleared, so the check below proves the inventory module still
            // loaded despite the broken one.
            p.m_150109_().m_6211_();
            PlayerSnapshotCodec.Result result = PlayerSnapshotCodec.apply(p, snapshot);
            // The empty compound added for test_broken makes its load run and throw, so it is
            // listed as failed.
            h.m_246336_(result.failed().equals(List.of("test_broken"))
                            && result.applied().contains("test_quiet")
                            && result.applied().contains("inventory"),
                    "load isolation: " + result);
            h.m_246336_(p.m_150109_().m_8020_(1).m_150930_(Items.f_42417_),
                    "the inventory was still restored");
            // Every registered module had an entry, so none counts as missing.
            h.m_246336_(result.missing().isEmpty(), "nothing missing: " + result);

            // A module that is simply not in the snapshot is "missing", not "failed".
            snapshot.m_128469_("Modules").m_128473_("test_quiet");
            // With test_quiet's entry removed, it is reported as missing, not failed.
            PlayerSnapshotCodec.Result partial = PlayerSnapshotCodec.apply(p, snapshot);
            h.m_246336_(partial.missing().equals(List.of("test_quiet")),
                    "a module absent from the snapshot is reported missing, not failed: " + partial);
        } finally {
            // Both test modules are unregistered in the finally block, so later tests capture and
            // apply only the normal modules.
            Modules.unregister("test_broken");
            Modules.unregister("test_quiet");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void encode_and_decode_are_gzip_and_round_trip(GameTestHelper h) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 12));

        CompoundTag snapshot = PlayerSnapshotCodec.capture(p);
        byte[] bytes = PlayerSnapshotCodec.encode(snapshot);

        // GZIP magic bytes.
        h.m_246336_(bytes.length > 2 && (bytes[0] & 0xFF) == 0x1F && (bytes[1] & 0xFF) == 0x8B, "GZIP magic bytes");

        CompoundTag back = PlayerSnapshotCodec.decode(bytes);
        // The decoded compound must equal the captured one in full.
        h.m_246336_(back.equals(snapshot), "decode gives the same compound");
        // The snapshot records format number 1 at its top level.
        h.m_246336_(back.m_128451_("Format") == 1, "format recorded");
        h.m_177412_();
    }

    // ---------------------------------------------------------------------
    // advancements ride the player file in the snapshot
    // ---------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void advancements_round_trip_through_the_player_file(GameTestHelper h) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);

        // Vanilla ships a stable advancement the test can grant without any mods.
        var manager = p.m_20194_().m_129889_();
        // A vanilla advancement, so the test works without extra data packs.
        var root = manager.m_136041_(new ResourceLocation("minecraft:story/root"));
        h.m_246336_(root != null, "vanilla's story/root advancement exists");

        // Takes the first criterion name the advancement lists; completing it is expected to
        // complete the advancement.
        String criterion = root.m_138325_().keySet().iterator().next();
        p.m_8960_().m_135996_(root).m_8196_(criterion);
        // Confirms the advancement is done before capture, so the later restore has something to
        // bring back.
        h.m_246336_(p.m_8960_().m_135996_(root).m_8193_(), "done before the snapshot");

        CompoundTag snapshot = PlayerSnapshotCodec.capture(p);
        h.m_246336_(PlayerSnapshotCodec.failedOnSave(snapshot).isEmpty(),
                "advancements saved: " + PlayerSnapshotCodec.failedOnSave(snapshot));
        // The Json bytes must be longer than two, which rules out an empty JSON object.
        h.m_246336_(PlayerSnapshotCodec.module(snapshot, "advancements").m_128463_("Json").length > 2,
                "the file is in the snapshot");

        // Take it away, then put it back.
        p.m_8960_().m_135996_(root).m_8209_(criterion);
        // Revoking the criterion undoes it, so completion after apply must come from the snapshot.
        h.m_246336_(!p.m_8960_().m_135996_(root).m_8193_(), "revoked");

        PlayerSnapshotCodec.Result result = PlayerSnapshotCodec.apply(p, snapshot);
        h.m_246336_(result.applied().contains("advancements"), "advancements applied: " + result);
        // The advancement is done again, read straight from the player's progress.
        h.m_246336_(p.m_8960_().m_135996_(root).m_8193_(), "done again after the restore");
        h.m_177412_();
    }
}
