// Stand-in for Minecraft's ItemStack, with Forge's additions (the game can't be had here): only what this mod calls.
package net.minecraft.world.item;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.registries.ForgeRegistries;

/** Some count of one item, with its NBT tag. */
public final class ItemStack extends CapabilityProvider<ItemStack> {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(@Nullable ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        super(ItemStack.class);
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** of(tag): reads id, Count and tag; an unknown id gives air, so an empty stack */
    public static ItemStack m_41712_(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? Items.f_41852_ : ForgeRegistries.ITEMS.getValue(id);
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack;
    }

    /** save(tag) */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** is(Item) */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** is(TagKey): the stand-in's item tags are empty unless a mod fills them */
    public boolean m_204117_(TagKey<Item> key) {
        return ForgeRegistries.ITEMS.tagged(key, m_41720_());
    }

    /** getCount */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int count) {
        this.count = count;
    }

    /** grow */
    public void m_41769_(int by) {
        m_41764_(count + by);
    }

    /** shrink */
    public void m_41774_(int by) {
        m_41764_(count - by);
    }

    /** split: takes up to n off this stack into a new one */
    public ItemStack m_41620_(int n) {
        int taken = Math.min(n, m_41613_());
        ItemStack out = m_255036_(taken);
        m_41774_(taken);
        return out;
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        return m_255036_(count);
    }

    /** copyWithCount */
    public ItemStack m_255036_(int n) {
        if (m_41619_()) return f_41583_;
        ItemStack out = new ItemStack(item, n);
        if (tag != null) out.tag = tag.m_6426_();
        return out;
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    /** isStackable */
    public boolean m_41753_() {
        // Minecraft counts a damageable item as stackable while it is undamaged; this stub counts
        // no damageable item as stackable, whatever its damage.
        return m_41741_() > 1 && !m_41763_();
    }

    /** isDamageableItem */
    public boolean m_41763_() {
        return !m_41619_() && m_41720_().m_41462_() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    /** getDamageValue */
    public int m_41773_() {
        return tag == null ? 0 : Math.max(0, tag.m_128451_("Damage"));
    }

    /** setDamageValue */
    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    /** hasTag */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getTag */
    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** getOrCreateTagElement */
    public CompoundTag m_41698_(String key) {
        CompoundTag t = m_41784_();
        if (!t.m_128425_(key, 10)) t.m_128365_(key, new CompoundTag());
        return t.m_128469_(key);
    }

    /** setTag */
    public void m_41751_(@Nullable CompoundTag tag) {
        this.tag = tag;
    }

    /** getHoverName: the custom name if set, else the item's */
    public Component m_41786_() {
        if (tag != null && tag.m_128425_("display", 10) && tag.m_128469_("display").m_128425_("Name", 8)) {
            Component named = Component.Serializer.m_130701_(tag.m_128469_("display").m_128461_("Name"));
            if (named != null) return named;
        }
        return m_41720_().m_7626_(this);
    }

    /** setHoverName */
    public ItemStack m_41714_(@Nullable Component name) {
        if (name == null) {
            if (tag != null) tag.m_128469_("display").m_128473_("Name");
        } else {
            m_41698_("display").m_128359_("Name", Component.Serializer.m_130703_(name));
        }
        return this;
    }

    /** enchant */
    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag t = m_41784_();
        if (!t.m_128425_("Enchantments", 9)) t.m_128365_("Enchantments", new ListTag());
        CompoundTag e = new CompoundTag();
        e.m_128359_("id", enchantment.id());
        e.m_128376_("lvl", (short) level);
        t.m_128437_("Enchantments", 10).add(e);
    }

    /** useOn */
    public InteractionResult m_41661_(UseOnContext context) {
        // Minecraft first returns PASS for a player who may not build, unless the stack's
        // CanPlaceOn tag allows the block, and counts a successful use in the player's statistics;
        // this stub hands the context straight to the item.
        return m_41720_().m_6225_(context);
    }

    /** matches: same item, count and tag */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        // Minecraft compares the two tags as stored, so an empty tag and no tag differ; this stub
        // treats an empty tag as no tag.
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tagOrNull(), b.tagOrNull());
    }

    /** isSameItem */
    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_();
    }

    private CompoundTag tagOrNull() {
        return tag == null || tag.m_128456_() ? null : tag;
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
