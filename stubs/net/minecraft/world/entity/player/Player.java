// Stand-in for Minecraft's Player, with Forge's additions (the game can't be had here): only what this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player. */
public abstract class Player extends LivingEntity {
    /** Forge: the key of the persistent data that survives death. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final GameProfile gameProfile;
    /** experienceLevel */
    public int f_36078_;
    /** totalExperience */
    public int f_36079_;
    /** experienceProgress */
    public float f_36080_;
    /** inventoryMenu */
    public final InventoryMenu f_36095_;
    /** containerMenu */
    public AbstractContainerMenu f_36096_;
    private int score;

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        this.f_36095_ = new InventoryMenu(inventory, this);
        this.f_36096_ = f_36095_;
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getEnderChestInventory */
    public PlayerEnderChestContainer m_36327_() {
        return enderChestInventory;
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    /** getFoodData */
    public FoodData m_36324_() {
        return foodData;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    /** getScore */
    public int m_36344_() {
        return score;
    }

    /** setScore */
    public void m_36397_(int score) {
        this.score = score;
    }

    /** isCreative */
    public abstract boolean m_7500_();

    /** getXpNeededForNextLevel */
    public int m_36323_() {
        if (f_36078_ >= 30) return 112 + (f_36078_ - 30) * 9;
        return f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    /** giveExperiencePoints */
    public void m_6756_(int points) {
        // This stub never adds the points to the player's score, while the game calls
        // increaseScore with them first.
        f_36080_ += (float) points / m_36323_();
        f_36079_ = Math.max(0, f_36079_ + points);
        while (f_36080_ < 0.0F) {
            float part = f_36080_ * m_36323_();
            if (f_36078_ > 0) {
                m_6749_(-1);
                f_36080_ = 1.0F + part / m_36323_();
            } else {
                m_6749_(-1);
                f_36080_ = 0.0F;
            }
        }
        while (f_36080_ >= 1.0F) {
            f_36080_ = (f_36080_ - 1.0F) * m_36323_();
            m_6749_(1);
            f_36080_ /= m_36323_();
        }
        onExperienceChanged();
    }

    /** giveExperienceLevels */
    public void m_6749_(int levels) {
        f_36078_ = Math.max(0, f_36078_ + levels);
        // This stub clears progress and total experience whenever the level ends at 0, so giving 0
        // levels at level 0, or -3 at level 3, wipes them. The game resets them only when the
        // level would go below 0.
        if (f_36078_ == 0) {
            f_36080_ = 0.0F;
            f_36079_ = 0;
        }
        onExperienceChanged();
    }

    /** Stand-in: the experience changed (a player tells its client). */
    protected void onExperienceChanged() {
    }

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : inventory.f_35976_.get(0);
    }

    @Override
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.f_35974_.set(inventory.f_35977_, stack);
        } else {
            inventory.f_35976_.set(0, stack);
        }
    }

    /** drop(stack, includeThrowerName): throws the stack in front of the player */
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        // The stub puts the item 1.3 above the feet with no motion and no pickup delay, while the
        // game starts it just under eye height, gives it a 40-tick pickup delay and throws it
        // forward.
        ItemEntity e = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 1.3, m_20189_(), stack);
        if (includeThrowerName) e.m_32052_(m_20148_());
        return e;
    }

    /** openMenu */
    public OptionalInt m_5893_(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    /** closeContainer */
    public void m_6915_() {
        f_36096_ = f_36095_;
    }

    /** displayClientMessage */
    public void m_5661_(Component message, boolean overlay) {
    }

    /** onUpdateAbilities */
    public void m_6885_() {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("Score", score);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        tag.m_128350_("XpP", f_36080_);
        foodData.m_38719_(tag);
        abilities.m_35945_(tag);
        tag.m_128365_("EnderItems", enderChestInventory.m_7927_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        score = tag.m_128451_("Score");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36079_ = tag.m_128451_("XpTotal");
        f_36080_ = tag.m_128457_("XpP");
        foodData.m_38715_(tag);
        abilities.m_35950_(tag);
        enderChestInventory.m_7797_(tag.m_128437_("EnderItems", 10));
    }
}
