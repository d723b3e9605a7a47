// Stand-in for Minecraft's CommandSourceStack (the game can't be had here): only what this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, and with what permission. */
public class CommandSourceStack implements SharedSuggestionProvider {
    /**
     * The message here is fixed English text, while the game's error carries a translatable
     * message.
     */
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this(source, pos, rotation, level, permissionLevel, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rotation, ServerLevel level, int permissionLevel,
                               String textName, Component displayName, MinecraftServer server, @Nullable Entity entity,
                               boolean silent) {
        this.source = source;
        this.worldPosition = pos;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** withPermission */
    public CommandSourceStack m_81325_(int level) {
        // A new stack is always built here, even when the level is unchanged; the game's returns
        // the same stack in that case.
        return new CommandSourceStack(source, worldPosition, rotation, this.level, level, textName, displayName, server,
                entity, silent);
    }

    /** withSuppressedOutput */
    public CommandSourceStack m_81324_() {
        // A new silent stack is always built here; the game's returns this same stack when it is
        // already silent.
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName,
                server, entity, true);
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getTextName */
    public String m_81368_() {
        return textName;
    }

    /** getDisplayName */
    public Component m_81357_() {
        return displayName;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getPosition */
    public Vec3 m_81371_() {
        return worldPosition;
    }

    /** getEntity */
    @Nullable
    public Entity m_81373_() {
        return entity;
    }

    /** getPlayer */
    @Nullable
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    /** isPlayer */
    public boolean m_230897_() {
        return entity instanceof ServerPlayer;
    }

    /** sendSystemMessage */
    public void m_243053_(Component message) {
        if (!silent && source.m_6999_()) source.m_213846_(message);
    }

    /** sendFailure: in red */
    public void m_81352_(Component message) {
        if (!silent && source.m_7028_()) {
            source.m_213846_(Component.m_237113_("").m_7220_(message).m_130940_(ChatFormatting.RED));
        }
    }

    /** Stand-in: the source that hears the output. */
    public CommandSource source() {
        return source;
    }
}
