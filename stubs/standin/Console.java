// Part of the stand-in server (the game can't be had here): the console's lines. A line is a command run as the
// console (op level 4), or one of the verbs that play the players' part and the game's own few commands.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.channel.embedded.EmbeddedChannel;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reads console lines: join, leave, as, die, click, use, place, break, close, inv, look and hover (a client only), op,
 * give, xp, effect, gamemode, tp, explode, worldborder, save-all.
 */
final class Console {
    /** Packed light of a fully lit block. */
    private static final int FULL_BRIGHT = 0xF000F0;

    private final StandInServer host;
    private final MinecraftServer server;

    Console(StandInServer host) {
        this.host = host;
        this.server = host.server();
    }

    void run(String line) {
        String[] w = line.split(" +");
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 ? w[2] : null);
            case "leave" -> logOut(player(w[1]));
            case "as" -> {
                ServerPlayer p = player(w[1]);
                server.m_129892_().m_230957_(p.m_20203_(), line.substring(line.indexOf(w[1]) + w[1].length()).trim());
            }
            case "die" -> die(player(w[1]), w.length > 2 ? player(w[2]) : null);
            case "click" -> click(player(w[1]), Integer.parseInt(w[2]), w.length > 3 ? w[3] : "");
            case "use" -> use(player(w[1]), w.length > 4
                    ? pos(w, 2) : null);
            case "place" -> place(player(w[1]), pos(w, 2));
            case "close" -> player(w[1]).m_9230_();
            case "inv" -> inv(player(w[1]));
            case "look" -> look(player(w[1]), pos(w, 2));
            case "hover" -> hover(player(w[1]), Integer.parseInt(w[2]));
            case "op" -> {
                server.m_6846_().m_5749_(profile(w[1]));
                System.out.println("Made " + w[1] + " a server operator");
            }
            case "give" -> give(player(w[1]), w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
            case "xp" -> {
                player(w[1]).m_6749_(Integer.parseInt(w[2]));
                System.out.println("Gave " + w[2] + " experience levels to " + w[1]);
            }
            case "effect" -> {
                MobEffect effect = MobEffects.byName(w[2]);
                if (effect == null) throw new IllegalArgumentException("unknown effect " + w[2]);
                int seconds = w.length > 3 ? Integer.parseInt(w[3]) : 30;
                player(w[1]).m_7292_(new MobEffectInstance(effect, seconds * 20, w.length > 4 ? Integer.parseInt(w[4]) : 0));
                System.out.println("Applied effect " + effect.id() + " to " + w[1]);
            }
            case "gamemode" -> {
                GameType mode = GameType.m_46402_(w[2].toLowerCase(Locale.ROOT), null);
                if (mode == null) throw new IllegalArgumentException("unknown game mode " + w[2]);
                player(w[1]).m_143403_(mode);
                System.out.println("Set " + w[1] + "'s game mode to " + mode.m_46405_());
            }
            case "tp" -> {
                ServerPlayer p = player(w[1]);
                ServerLevel to = w.length > 5 ? server.m_129880_(server.dimensionKey(w[5])) : p.m_284548_();
                server.moveTo(p, to, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                System.out.println("Teleported " + w[1] + " to " + w[2] + " " + w[3] + " " + w[4] + " in "
                        + to.m_46472_().m_135782_());
            }
            case "break" -> breakBlock(player(w[1]), pos(w, 2));
            case "explode" -> explode(pos(w, 1),
                    w.length > 4 ? Float.parseFloat(w[4]) : 4f);
            case "worldborder" -> worldBorder(w);
            case "save-all" -> {
                host.saveAll();
                System.out.println("Saved the game");
            }
            default -> server.m_129892_().m_230957_(server.m_129893_(), line);
        }
    }

    /** The block position in the words from index i: X Y Z. */
    private static BlockPos pos(String[] w, int i) {
        return new BlockPos(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.m_6846_().m_11255_(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " is online");
        return p;
    }

    /** An offline-mode profile: the same id for a name on every server. */
    static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /**
     * A player's client connects. As Forge's login does, the client reports its mod channels' versions (this mod's,
     * at {@code version} when given, else the server's own) and the server refuses a client whose versions it does
     * not accept.
     */
    private void join(String name, String version) {
        if (server.m_6846_().m_11255_(name) != null) throw new IllegalArgumentException(name + " is online already");
        Map<ResourceLocation, String> channels = new LinkedHashMap<>(NetworkRegistry.versions());
        if (version != null) channels.replaceAll((channel, v) -> version);
        List<ResourceLocation> refused = NetworkRegistry.validateClientChannels(channels);
        if (!refused.isEmpty()) {
            System.out.println(name + " lost connection: mismatched mod channel list " + refused);
            return;
        }
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(new ConsoleClient(name), connection);
        ServerPlayer p = new ServerPlayer(server, server.m_129783_(), profile(name));
        new ServerGamePacketListenerImpl(server, connection, p);
        System.out.println(name + " joined the game");
        server.m_6846_().m_11261_(p);
    }

    void logOut(ServerPlayer p) {
        server.disconnect(p, Component.m_237113_("Disconnected"));
        System.out.println(p.m_36316_().getName() + " left the game");
    }

    private void die(ServerPlayer p, ServerPlayer killer) {
        DamageSource source = killer == null ? p.m_269291_().m_269264_() : p.m_269291_().m_269075_(killer);
        p.m_21153_(0f);
        p.m_6667_(source);
        System.out.println(p.m_36316_().getName() + (killer == null ? " died" : " was slain by " + killer.m_36316_().getName()));
        // The player respawns at once here. In the game, the server respawns a dead player only
        // when the client asks to from the death screen.
        p.respawn();
    }

    private void click(ServerPlayer p, int slot, String how) {
        var menu = p.f_36096_;
        int button = how.equals("right") ? 1 : 0;
        ClickType type = how.equals("shift") ? ClickType.QUICK_MOVE : ClickType.PICKUP;
        p.f_8906_.m_5914_(new ServerboundContainerClickPacket(menu.f_38840_, menu.m_182425_(), slot, button, type,
                menu.m_142621_().m_41777_(), new Int2ObjectOpenHashMap<>()));
    }

    /** The player right-clicks the block with the held item, or the air when pos is null. */
    private void use(ServerPlayer p, BlockPos pos) {
        if (pos == null) {
            p.f_8941_.useItem(p, InteractionHand.MAIN_HAND);
            return;
        }
        // The hit is always at the block's centre on its top face, whichever way the player faces.
        // The game's client sends the face and the point the player aims at.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        p.f_8941_.m_7179_(p, p.m_9236_(), p.m_21205_(), InteractionHand.MAIN_HAND, hit);
    }

    /**
     * The player's held block goes to pos through BlockItem's place, as a building tool places it: no use event of
     * the player's, the player as the placer.
     */
    private void place(ServerPlayer p, BlockPos pos) {
        ItemStack held = p.m_21205_();
        if (!(held.m_41720_() instanceof BlockItem item)) {
            throw new IllegalArgumentException(p.m_36316_().getName() + " holds no block");
        }
        String what = String.valueOf(ForgeRegistries.ITEMS.getKey(held.m_41720_()));
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        BlockPlaceContext context = new BlockPlaceContext(p, InteractionHand.MAIN_HAND, held, hit);
        BlockPos at = context.m_8083_();
        boolean placed = item.m_40576_(context).m_19077_();
        System.out.println(p.m_36316_().getName() + (placed ? " placed " : " could not place ") + what + " at "
                + at.m_123344_());
    }

    /**
     * The client, playing as the player, looks at a block from where the player stands: its block entity is drawn once
     * with the renderer the mods registered, and what is drawn is printed (vertices by render type, then the text).
     */
    @SuppressWarnings("unchecked")
    private void look(ServerPlayer p, BlockPos pos) {
        EntityRenderersEvent.RegisterRenderers renderers = host.renderers();
        if (renderers == null) throw new IllegalArgumentException("look needs a client: start with --client");
        String name = p.m_36316_().getName();
        BlockEntity be = p.m_9236_().m_7702_(pos);
        BlockEntityRendererProvider<BlockEntity> provider =
                be == null ? null : renderers.provider((BlockEntityType<BlockEntity>) be.m_58903_());
        if (provider == null) {
            System.out.println("[" + name + "] sees nothing drawn at " + pos.m_123344_());
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientView view = new ClientView(p.m_9236_());
        mc.f_91074_ = new LocalPlayer(view, p.m_36316_(), p.m_7500_());
        mc.f_91074_.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_());
        mc.f_91063_.m_109153_().place(p.m_20182_().m_82520_(0, 1.62, 0), p.m_146908_(), p.m_146909_());
        Font font = new Font();
        MultiBufferSource.Recording buffers = new MultiBufferSource.Recording();
        // Light is fixed at full brightness and the partial tick at zero here. The game passes the
        // packed light of the block entity's position and the frame's partial tick.
        provider.m_173570_(new BlockEntityRendererProvider.Context(font))
                .m_6922_(be, 0f, new PoseStack(), buffers, FULL_BRIGHT, OverlayTexture.f_118083_);
        Map<RenderType, Integer> vertices = new LinkedHashMap<>();
        buffers.vertices().forEach(v -> vertices.merge(v.type(), 1, Integer::sum));
        StringBuilder b = new StringBuilder("[" + name + "] sees at " + pos.m_123344_() + ":");
        vertices.forEach((type, n) -> b.append("\n  ").append(n).append(" vertices of ").append(type));
        for (Font.Text text : font.drawn()) {
            b.append("\n  text \"").append(text.text()).append("\" in ").append(String.format("#%06X", text.colour()));
        }
        // Ten seconds of the client's level: the block's client ticker runs each tick, as Minecraft's client level runs it.
        BlockState state = view.m_8055_(pos);
        BlockEntityTicker<BlockEntity> ticker = state.m_60734_() instanceof EntityBlock block
                ? block.m_142354_(view, state, (BlockEntityType<BlockEntity>) be.m_58903_()) : null;
        for (int tick = 0; ticker != null && tick < 200; tick++) ticker.m_155252_(view, pos, state, be);
        view.particles.forEach((kind, n) -> b.append("\n  ").append(n).append(" particles of ").append(kind).append(" in 10 s"));
        if (view.particles.isEmpty()) b.append("\n  no particles in 10 s");
        System.out.println(b);
    }

    /** The client's view of a level: the blocks as the server has them, and the particles added to it, by kind. */
    private static final class ClientView extends Level {
        private final Level shown;
        final Map<String, Integer> particles = new LinkedHashMap<>();

        ClientView(Level shown) {
            super(shown.m_46472_(), shown.m_6042_(), true);
            this.shown = shown;
        }

        @Override
        public MinecraftServer m_7654_() {
            return null;
        }

        @Override
        public long m_46467_() {
            return shown.m_46467_();
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            return shown.m_8055_(pos);
        }

        @Override
        public BlockEntity m_7702_(BlockPos pos) {
            return shown.m_7702_(pos);
        }

        /**
         * Particles are only counted here, by kind. Nothing is spawned or drawn, unlike in the
         * game's client level.
         */
        @Override
        public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
            String kind = particle instanceof DustParticleOptions dust
                    ? String.format("dust #%02X%02X%02X", Math.round(dust.m_252837_().x() * 255),
                            Math.round(dust.m_252837_().y() * 255), Math.round(dust.m_252837_().z() * 255))
                    : particle.getClass().getSimpleName();
            particles.merge(kind, 1, Integer::sum);
        }
    }

    /**
     * The client shows the tooltip of the stack in the slot of the player's open menu (their inventory's slot when
     * none is open): the item's name, then the lines the mods add through Forge's ItemTooltipEvent.
     */
    private void hover(ServerPlayer p, int slot) {
        if (host.renderers() == null) throw new IllegalArgumentException("hover needs a client: start with --client");
        String name = p.m_36316_().getName();
        ItemStack stack = p.f_36096_ == p.f_36095_ ? p.m_150109_().m_8020_(slot) : p.f_36096_.m_38853_(slot).m_7993_();
        if (stack.m_41619_()) {
            System.out.println("[" + name + "] slot " + slot + " is empty");
            return;
        }
        // The tooltip starts with the item's name alone. The game's tooltip also carries lines
        // such as enchantments and lore before ItemTooltipEvent is posted, so mods see fewer lines
        // here.
        List<Component> lines = new ArrayList<>(List.of(stack.m_41786_()));
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, new LocalPlayer(p.m_9236_(), p.m_36316_(), p.m_7500_()), lines));
        StringBuilder b = new StringBuilder("[" + name + "] hovers over slot " + slot + ":");
        lines.forEach(line -> b.append("\n  ").append(line.getString()));
        System.out.println(b);
    }

    /** The player breaks the block (as survival mining does once it is through). */
    private void breakBlock(ServerPlayer p, BlockPos pos) {
        String what = p.m_9236_().m_8055_(pos).m_60734_().id().toString();
        boolean broken = p.f_8941_.m_9280_(pos);
        System.out.println(p.m_36316_().getName() + (broken ? " broke " : " could not break ") + what + " at "
                + pos.m_123344_());
    }

    /** An explosion (a creeper's is 3, TNT's 4) in the overworld: it takes the blocks it can. */
    private void explode(BlockPos pos, float power) {
        Explosion e = new Explosion(server.m_129783_(), null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5, power, false, Explosion.BlockInteraction.DESTROY);
        e.m_46061_();
        int blown = e.m_46081_().size();
        e.m_46075_(true);
        System.out.println("Explosion of power " + power + " at " + pos.m_123344_() + ": " + blown + " block(s) blown");
    }

    /** The game's worldborder command, on the overworld: center X Z, set SIZE. */
    private void worldBorder(String[] w) {
        WorldBorder border = server.m_129783_().m_6857_();
        switch (w[1]) {
            case "center" -> {
                border.m_61949_(Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                System.out.println("Set the center of the world border to " + w[2] + ", " + w[3]);
            }
            case "set" -> {
                border.m_61917_(Double.parseDouble(w[2]));
                System.out.println("Set the world border to " + w[2] + " block(s) wide");
            }
            default -> throw new IllegalArgumentException("worldborder center X Z | set SIZE");
        }
    }

    private void inv(ServerPlayer p) {
        Inventory inv = p.m_150109_();
        StringBuilder b = new StringBuilder(p.m_36316_().getName() + ": level " + p.f_36078_ + ", "
                + p.f_8941_.m_9290_().m_46405_() + ", health " + p.m_21223_() + ", food " + p.m_36324_().m_38702_()
                + " at " + p.m_20183_().m_123344_() + " in " + p.m_9236_().m_46472_().m_135782_());
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_()) b.append("\n  slot ").append(i).append(": ").append(ConsoleClient.describe(s));
        }
        for (int i = 0; i < p.m_36327_().m_6643_(); i++) {
            ItemStack s = p.m_36327_().m_8020_(i);
            if (!s.m_41619_()) b.append("\n  ender chest ").append(i).append(": ").append(ConsoleClient.describe(s));
        }
        System.out.println(b);
    }

    private void give(ServerPlayer p, String id, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item == null || item == Items.f_41852_) throw new IllegalArgumentException("unknown item " + id);
        int left = count;
        // Here the count has no upper limit, while the game's give command refuses more than a
        // hundred full stacks. What the inventory cannot take is tossed, stack by stack.
        while (left > 0) {
            ItemStack stack = new ItemStack(item, Math.min(left, item.m_41459_()));
            left -= stack.m_41613_();
            p.m_150109_().m_36054_(stack);
            if (!stack.m_41619_()) p.toss(stack);
        }
        System.out.println("Gave " + count + " [" + new ItemStack(item).m_41786_().getString() + "] to " + p.m_36316_().getName());
    }
}
