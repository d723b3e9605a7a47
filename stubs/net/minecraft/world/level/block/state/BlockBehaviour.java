// Stand-in for Minecraft's BlockBehaviour (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The shared behaviour of blocks; its Properties set how a block acts. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    /** A test on a state at a place, with one more argument. */
    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    /** How a block acts: hardness, light, loot, what it is made of. */
    public static class Properties {
        private MapColor mapColor = MapColor.NONE;
        private SoundType soundType = SoundType.f_56742_;
        private float destroyTime;
        private float explosionResistance;
        private boolean hasLootTable = true;
        private boolean occludes = true;
        private boolean forceSolid;
        private boolean air;
        private boolean replaceable;
        private boolean collides = true;
        private PushReaction pushReaction = PushReaction.NORMAL;
        private ToIntFunction<BlockState> lightEmission = state -> 0;
        /**
         * By default any spawn is allowed here, unlike Minecraft, whose default needs a sturdy top
         * face and a light emission below 14.
         */
        private StateArgumentPredicate<Object> isValidSpawn = (state, level, pos, type) -> true;

        /** of */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** mapColor */
        public Properties m_284180_(MapColor color) {
            this.mapColor = color;
            return this;
        }

        /** sound */
        public Properties m_60918_(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        /** strength(destroyTime, explosionResistance) */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        /** strength(both) */
        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        /** noLootTable */
        public Properties m_222994_() {
            this.hasLootTable = false;
            return this;
        }

        /** noOcclusion */
        public Properties m_60955_() {
            this.occludes = false;
            return this;
        }

        /** forceSolidOn */
        public Properties m_280606_() {
            this.forceSolid = true;
            return this;
        }

        /** pushReaction */
        public Properties m_278166_(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        /** lightLevel */
        public Properties m_60953_(ToIntFunction<BlockState> light) {
            this.lightEmission = light;
            return this;
        }

        /** isValidSpawn */
        @SuppressWarnings("unchecked")
        public <A> Properties m_60922_(StateArgumentPredicate<A> test) {
            this.isValidSpawn = (StateArgumentPredicate<Object>) test;
            return this;
        }

        /** noCollission */
        public Properties m_60910_() {
            this.collides = false;
            this.occludes = false;
            return this;
        }

        /** replaceable */
        public Properties m_280170_() {
            this.replaceable = true;
            return this;
        }

        /** air */
        public Properties m_280574_() {
            this.air = true;
            return this;
        }

        public MapColor mapColor() {
            return mapColor;
        }

        public SoundType soundType() {
            return soundType;
        }

        public float destroyTime() {
            return destroyTime;
        }

        public float explosionResistance() {
            return explosionResistance;
        }

        public boolean hasLootTable() {
            return hasLootTable;
        }

        public boolean occludes() {
            return occludes;
        }

        public boolean forceSolid() {
            return forceSolid;
        }

        public boolean air() {
            return air;
        }

        public boolean replaceable() {
            return replaceable;
        }

        public boolean collides() {
            return collides;
        }

        public PushReaction pushReaction() {
            return pushReaction;
        }

        public ToIntFunction<BlockState> lightEmission() {
            return lightEmission;
        }

        public StateArgumentPredicate<Object> isValidSpawn() {
            return isValidSpawn;
        }
    }
}
