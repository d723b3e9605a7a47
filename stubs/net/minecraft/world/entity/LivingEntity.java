// Stand-in for Minecraft's LivingEntity (the game can't be had here): only what this mod calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/** An entity with health, effects and hands. */
public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private float absorption;
    protected boolean dead;

    protected LivingEntity(@Nullable Level level) {
        super(level);
        this.health = m_21233_();
    }

    /** getEquipmentSlotForItem */
    public static EquipmentSlot m_147233_(ItemStack stack) {
        Item item = stack.m_41720_();
        return item.armourSlot() != null ? item.armourSlot() : EquipmentSlot.MAINHAND;
    }

    /** getAttribute */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** setHealth: kept between 0 and the maximum */
    public void m_21153_(float health) {
        this.health = Math.max(0f, Math.min(health, m_21233_()));
    }

    /** getMaxHealth */
    public float m_21233_() {
        return (float) m_21051_(Attributes.f_22276_).m_22135_();
    }

    /** isDeadOrDying */
    public boolean m_21224_() {
        return health <= 0f;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && !m_21224_();
    }

    /** getAbsorptionAmount */
    public float m_6103_() {
        return absorption;
    }

    /** setAbsorptionAmount */
    public void m_7911_(float amount) {
        this.absorption = Math.max(0f, amount);
    }

    /** addEffect */
    public boolean m_7292_(MobEffectInstance effect) {
        // Always replaces any effect of the same kind and returns true. Minecraft first checks
        // whether the entity can take the effect, then merges it with an existing one, keeping the
        // stronger or longer, and returns false when nothing changed.
        effects.put(effect.m_19544_(), effect);
        onEffectsChanged();
        return true;
    }

    /** getEffect */
    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    /** getActiveEffects */
    public Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    /** removeAllEffects */
    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        effects.clear();
        onEffectsChanged();
        return any;
    }

    /** Stand-in: the effects changed (a player tells its client). */
    protected void onEffectsChanged() {
    }

    /** Stand-in: one tick of the effects' time. */
    public void tickEffects() {
        if (effects.values().removeIf(e -> !e.tick())) onEffectsChanged();
    }

    /** getItemInHand */
    public abstract ItemStack m_21120_(InteractionHand hand);

    /** setItemInHand */
    public abstract void m_21008_(InteractionHand hand, ItemStack stack);

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    /** getOffhandItem */
    public ItemStack m_21206_() {
        return m_21120_(InteractionHand.OFF_HAND);
    }

    /** die: posts LivingDeathEvent; when not cancelled, the drops follow */
    public void m_6667_(DamageSource source) {
        if (dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        dropAllDeathLoot(source);
    }

    /** Stand-in: what falls on death (a player's inventory and xp). */
    protected void dropAllDeathLoot(DamageSource source) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorption);
        if (!effects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : effects.values()) list.add(e.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", list);
        }
        // Only max health's base value is kept, under a key of its own, while Minecraft saves
        // every attribute with its modifiers in an "Attributes" list.
        AttributeInstance max = attributes.get(Attributes.f_22276_);
        if (max != null) tag.m_128350_("MaxHealthBase", (float) max.m_22115_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("MaxHealthBase")) m_21051_(Attributes.f_22276_).m_22100_(tag.m_128457_("MaxHealthBase"));
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
        absorption = tag.m_128457_("AbsorptionAmount");
        effects.clear();
        for (Tag t : tag.m_128437_("ActiveEffects", 10)) {
            MobEffectInstance e = MobEffectInstance.m_19560_((CompoundTag) t);
            if (e != null) effects.put(e.m_19544_(), e);
        }
    }

    /** Stand-in: the effects, for a copy. */
    protected List<MobEffectInstance> effectList() {
        return List.copyOf(effects.values());
    }
}
