/*
 * Game tests that check the grave block against concrete numbers: its outline and collision shape
 * for every facing and lean, the block model JSON read from the mod's own jar, the owner profile
 * its block entity keeps, the lean taken from a grave's id, the client-only mote ticker and the
 * headroom rule used to pick a spot. Most shape checks go through inside(), which turns a point
 * given in the model's north-facing pixel frame to the grave's facing and tests it against the
 * shape's boxes. Tests that need blocks place them in an empty template, check each result with a
 * message, and end with the helper's success call.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.tortavik.bsp_inventorysync.grave.GraveBlock;
import com.tortavik.bsp_inventorysync.grave.GraveBlockEntity;
import com.tortavik.bsp_inventorysync.grave.GraveKind;
import com.tortavik.bsp_inventorysync.grave.GraveLean;
import com.tortavik.bsp_inventorysync.grave.GraveMotes;
import com.tortavik.bsp_inventorysync.grave.GraveRegistry;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.grave.GraveShape;
import com.tortavik.bsp_inventorysync.grave.GraveSpot;
import com.tortavik.bsp_inventorysync.grave.WorldGraveStore;
import com.tortavik.bsp_inventorysync.storage.Grave;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.joml.Vector3f;

/**
 * Tests of the grave block itself: its shape, its sigil, its skin, its lean
 * and its motes.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class GraveDetailTests {

    /**
     * The template every test here runs in; with the class prefix turned off, the name is used as
     * it stands.
     */
    private static final String EMPTY = "empty";

    /** Is this point -- the model's own space, 16 to the block -- inside? */
    static boolean inside(VoxelShape shape, Direction facing,
            double x, double y, double z) {
        // GraveShape.turn maps the model-frame x and z to the grave's facing, so one set of pixel
        // points can be checked against all four facings.
        double[] at = GraveShape.turn(x, z, facing);
        // Pixels to block units: 8 px becomes 0.5, the block's centre line.
        Vec3 p = new Vec3(at[0] / 16.0, y / 16.0, at[1] / 16.0);
        // A shape is a union of boxes, so a point counts as inside if any one of its boxes
        // contains it.
        return shape.m_83299_().stream().anyMatch(b -> b.m_82390_(p));
    }

    /**
     * Defaults to leaning left, so tests that only care about the headstone share one lean.
     */
    private static VoxelShape shapeOf(GameTestHelper h, Direction facing,
            BlockPos pos) {
        return shapeOf(h, facing, GraveLean.LEFT, pos);
    }

    private static VoxelShape shapeOf(GameTestHelper h, Direction facing,
            GraveLean lean, BlockPos pos) {
        // The grave's state for this facing and lean, always of the stone kind, so the shape
        // checked is the one the block itself returns.
        BlockState state = GraveRegistry.GRAVE.get()
                .stateFor(facing, GraveKind.STONE, lean);
        // The outline shape the level would use for a click at this position.
        return state.m_60808_(h.m_177100_(), pos);
    }

    /** A random id that leans the given way. */
    private static UUID idLeaning(GraveLean lean) {
        // Draws random ids until one leans as asked; it ends once GraveLean.of returns that lean,
        // which the lean test checks happens both ways.
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (GraveLean.of(id) != lean);
        return id;
    }

    // === The block ===

    @GameTest(m_177046_ = EMPTY)
    public static void the_headstone_is_size_b_and_its_shape_follows_it_for_every_facing(
            GameTestHelper h) {
        // One spot, reused for every facing, since only shapes are read and nothing is placed
        // here.
        BlockPos pos = h.m_177449_(new BlockPos(1, 1, 1));

        // Each check below names the facing in its message, so a failure shows which turn of the
        // shape is wrong.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockState state = GraveRegistry.GRAVE.get()
                    .stateFor(facing, GraveKind.STONE);
            VoxelShape shape = shapeOf(h, facing, pos);
            String f = facing.m_122433_();

            // The base: the whole width of the block, over its back half...
            h.m_246336_(inside(shape, facing, 8, 1, 12)
                    && inside(shape, facing, 0.5, 1, 15.5)
                    && inside(shape, facing, 15.5, 1, 8.5),
                    f + ": the base fills the block's width over its back half");
            // ...the stone on it, 14 wide and 14 tall...
            h.m_246336_(inside(shape, facing, 8, 10, 12)
                    && inside(shape, facing, 1.5, 15.5, 10.5)
                    && inside(shape, facing, 14.5, 2.5, 13.5),
                    f + ": the stone, 14 wide and 14 tall");
            // ...the cap above it...
            h.m_246336_(inside(shape, facing, 8, 18.5, 12)
                    && inside(shape, facing, 3.5, 16.5, 12),
                    f + ": the cap above it");
            // ...and nothing anywhere else. Not above, not beside, not in
            // front, not behind.
            h.m_246336_(!inside(shape, facing, 8, 19.5, 12)
                    && !inside(shape, facing, 2.5, 18, 12),
                    f + ": nothing above or beside the cap");
            // x 0.5 lies outside the stone's 1.5 to 14.5 span, z 15 is behind it and z 9 in front
            // of it, all at the stone's mid-height.
            h.m_246336_(!inside(shape, facing, 0.5, 10, 12)
                    && !inside(shape, facing, 8, 10, 15)
                    && !inside(shape, facing, 8, 10, 9),
                    f + ": nothing beside, behind or in front of the stone");
            // An open front.
            h.m_246336_(!inside(shape, facing, 1, 1, 4)
                    && !inside(shape, facing, 15, 1, 4),
                    f + ": the front corners are open");
            // A little over a block tall.
            h.m_246336_(Math.abs(shape.m_83297_(Direction.Axis.Y) - 1.1875) < 1e-9,
                    f + ": a little over a block tall: "
                            + shape.m_83297_(Direction.Axis.Y));
            // What you bump into is what you click.
            h.m_246336_(state.m_60812_(h.m_177100_(), pos).m_83299_()
                    .equals(shape.m_83299_()),
                    f + ": what you bump into is what you click");
        }

        // And it turns with the grave: the stone where its back is.
        double[][] stoneAt = {{8, 12}, {4, 8}, {8, 4}, {12, 8}};
        // The same points without turning: for north the stone is at z 12 (the back half) and the
        // open front at z 4, and each later row is that pair turned a quarter.
        double[][] frontAt = {{8, 4}, {12, 8}, {8, 12}, {4, 8}};
        Direction[] order = {Direction.NORTH, Direction.EAST,
                Direction.SOUTH, Direction.WEST};
        // 0.625 is 10 px up, the stone's height, tested in block units directly so the check does
        // not lean on GraveShape.turn.
        for (int i = 0; i < 4; i++) {
            VoxelShape shape = shapeOf(h, order[i], pos);
            Vec3 stone = new Vec3(stoneAt[i][0] / 16.0, 0.625,
                    stoneAt[i][1] / 16.0);
            Vec3 front = new Vec3(frontAt[i][0] / 16.0, 0.625,
                    frontAt[i][1] / 16.0);
            h.m_246336_(shape.m_83299_().stream().anyMatch(b -> b.m_82390_(stone))
                    && shape.m_83299_().stream().noneMatch(b -> b.m_82390_(front)),
                    order[i].m_122433_()
                            + ": the stone at the back, open in front");
        }

        // Up counts as north.
        h.m_246336_(GraveRegistry.GRAVE.get().stateFor(Direction.UP, GraveKind.STONE)
                .m_61143_(GraveBlock.FACING) == Direction.NORTH,
                "up counts as north");

        // Reached only once every check above has held.
        h.m_177412_();
    }

    // === The model ===

    private static JsonObject resource(String path) throws IOException {
        // Reads the file out of the mod's own jar, so the test checks what actually ships.
        Path file = ModList.get().getModFileById("bsp_inventorysync")
                .getFile().findResource(path);
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * An element as six numbers, from x, y, z then to x, y, z, in the same order
     * GraveShape.boxes() uses, so Arrays.equals can compare them.
     */
    private static double[] box(JsonObject element) {
        JsonArray from = element.getAsJsonArray("from");
        JsonArray to = element.getAsJsonArray("to");
        return new double[] {
                from.get(0).getAsDouble(), from.get(1).getAsDouble(), from.get(2).getAsDouble(),
                to.get(0).getAsDouble(), to.get(1).getAsDouble(), to.get(2).getAsDouble() };
    }

    /**
     * Every grave kind's model must begin with the hit shape's boxes and carry exactly two glowing
     * sigil planes, one just in front of the stone and one just behind.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void the_model_is_the_shape_with_a_full_bright_sigil_front_and_back(
            GameTestHelper h) throws IOException {
        // The shape's boxes in order; index 1 is taken below as the stone.
        List<double[]> boxes = GraveShape.boxes();

        for (GraveKind kind : GraveKind.values()) {
            String name = kind.name().toLowerCase(Locale.ROOT);
            JsonObject model = resource(
                    "assets/bsp_inventorysync/models/block/grave_" + name + ".json");
            // Element order matters: element i is compared with shape box i.
            JsonArray elements = model.getAsJsonArray("elements");

            // The model's first boxes are the shape's.
            for (int i = 0; i < boxes.size(); i++) {
                // Exact equality, so a model box off by even a fraction of a pixel fails here.
                h.m_246336_(Arrays.equals(box(elements.get(i).getAsJsonObject()),
                        boxes.get(i)),
                        name + ": the model's box " + i + " is the shape's: "
                                + elements.get(i));
            }
            // Cutout, so the sigil is not mipmapped.
            h.m_246336_("minecraft:cutout".equals(model.get("render_type").getAsString()),
                    name + ": drawn in the cutout layer, not mipmapped (the "
                            + "sigil's strokes would fade)");
            // The sigil elements refer to "#sigil", so this key must point at the sigil texture.
            h.m_246336_("bsp_inventorysync:block/grave_sigil".equals(
                    model.getAsJsonObject("textures").get("sigil").getAsString()),
                    name + ": the sigil texture");

            // Only the sigils glow, full bright in both light channels.
            int sigils = 0;
            // Set only by a sigil plane facing north in front of the stone, or facing south behind
            // it.
            boolean front = false;
            boolean back = false;
            double[] stone = boxes.get(1);
            for (JsonElement e : elements) {
                JsonObject el = e.getAsJsonObject();
                // Only elements carrying forge_data light overrides count as sigils.
                if (!el.has("forge_data")) {
                    continue;
                }
                sigils++;
                JsonObject light = el.getAsJsonObject("forge_data");
                h.m_246336_(light.get("block_light").getAsInt() == 15
                        && light.get("sky_light").getAsInt() == 15
                        && !el.get("shade").getAsBoolean(),
                        name + ": the sigil is full-bright and unshaded: " + el);
                // Flat on the stone's front or back, over its whole face.
                double[] b = box(el);
                // Same x and y extents as the stone and zero depth (from z equals to z): a flat
                // plane covering the stone's face.
                h.m_246336_(b[0] == stone[0] && b[3] == stone[3]
                        && b[1] == stone[1] && b[4] == stone[4]
                        && b[2] == b[5],
                        name + ": flat, over the stone's whole face: " + el);
                JsonObject faces = el.getAsJsonObject("faces");
                // Front: a north face set in front of the stone by more than zero and at most 0.25
                // px; for a stone starting at z 10 the plane must lie in 9.75 up to, not
                // including, 10.
                front |= faces.has("north") && b[2] < stone[2]
                        && b[2] >= stone[2] - 0.25;
                // Back: the mirror case, a south face behind the stone's far side by at most 0.25
                // px.
                back |= faces.has("south") && b[2] > stone[5]
                        && b[2] <= stone[5] + 0.25;
                // One face per plane, and it must draw the sigil texture.
                h.m_246336_(faces.size() == 1
                        && faces.entrySet().iterator().next().getValue()
                                .getAsJsonObject().get("texture").getAsString()
                                .equals("#sigil"),
                        name + ": one face, the sigil");
            }
            // Exactly two glowing elements, so an extra glowing face fails even if both planes
            // exist.
            h.m_246336_(sigils == 2 && front && back,
                    name + ": a sigil just off the front and just off the "
                            + "back, nothing else glows");
        }

        // The sigil texture ships in the jar.
        Path png = ModList.get().getModFileById("bsp_inventorysync").getFile()
                .findResource("assets/bsp_inventorysync/textures/block/grave_sigil.png");
        // The texture must be a file in the jar, not only named by the models.
        h.m_246336_(Files.isRegularFile(png), "the sigil texture is in the jar");
        // The block's own light stays 4.
        h.m_246336_(GraveRegistry.GRAVE.get().m_49966_().m_60791_() == 4,
                "the block's own light stays 4");

        h.m_177412_();
    }

    // === The skin ===

    @GameTest(m_177046_ = EMPTY)
    public static void a_death_puts_the_owners_profile_and_skin_on_the_grave_for_the_head(
            GameTestHelper h) {
        // A grave service on the test's own server, with a world store; it is built fresh here, so
        // nothing is shared with other tests.
        var server = h.m_177100_().m_7654_();
        var graves = new GraveService(server, new WorldGraveStore(), () -> null, 2);
        var p = TestPlayers.mockServerPlayer(h);
        var props = p.m_36316_().getProperties();
        // A signed texture property; its value and signature are compared as opaque strings below.
        props.put("textures",
                new Property("textures", "c2tpbi1vZi10aGUtb3duZXI=", "c2lnbmVk"));
        // An extra property, which the grave must not keep.
        props.put("proxy_extra", new Property("proxy_extra", "not for the world"));
        // Stone under the grave's spot, so the player stands on a floor.
        h.m_177245_(new BlockPos(3, 0, 3), Blocks.f_50069_);
        BlockPos abs = h.m_177449_(new BlockPos(3, 1, 3));
        // The player stands at the centre of the block above the stone, where the grave is
        // expected to go.
        p.m_7678_(abs.m_123341_() + 0.5, abs.m_123342_(),
                abs.m_123343_() + 0.5, 0, 0);

        // The layout is recorded before the drops, the same order a death would call them in.
        graves.recordLayout(p, h.m_177100_().m_269111_().m_268989_());
        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(
                h.m_177100_(), p.m_20185_(), p.m_20186_(), p.m_20189_(),
                new ItemStack(Items.f_42415_))));
        // One stack as the drops; the returned grave must report it was placed, and a grave block
        // entity must then be at the player's block.
        Grave g = graves.onDrops(p, h.m_177100_().m_269111_().m_268989_(),
                drops, 1_000_000L);
        h.m_246336_(g != null && g.placed()
                && h.m_177100_().m_7702_(abs) instanceof GraveBlockEntity,
                "a grave block");

        GraveBlockEntity be = (GraveBlockEntity) h.m_177100_().m_7702_(abs);
        GameProfile profile = be.profile();
        // The stored profile must match the player's id and name.
        h.m_246336_(profile != null && profile.getId().equals(p.m_20148_())
                && profile.getName().equals(p.m_36316_().getName()),
                "the owner's profile: " + profile);
        // The skin came with it, and every property in that bag WAS the
        // skin: nothing of the proxy's extra got through.
        Property skin = profile.getProperties().get("textures").stream()
                .findFirst().orElse(null);
        // The stored texture must keep both value and signature; an unsigned copy would fail here.
        h.m_246336_(skin != null && skin.getValue().equals("c2tpbi1vZi10aGUtb3duZXI=")
                && "c2lnbmVk".equals(skin.getSignature()),
                "with the skin, signed: " + skin);
        // Identity check: the grave holds its own profile object, not the player's.
        h.m_246336_(profile != p.m_36316_(),
                "a copy: the player's own profile stays theirs");
        // The extra property put on the player must not be carried over; only "textures" may
        // remain.
        h.m_246336_(profile.getProperties().keySet().equals(Set.of("textures"))
                && profile.getProperties().size() == 1,
                "the skin and nothing else: "
                        + profile.getProperties());
        // And the head is drawn with it.
        h.m_246336_(be.headProfile() == profile,
                "the head is drawn with it");

        // The profile and its skin survive a reload and reach the client.
        GraveBlockEntity reloaded = new GraveBlockEntity(abs, be.m_58900_());
        // A save tag loaded into a fresh entity, the path a world reload takes.
        reloaded.m_142466_(be.m_187482_());
        GraveBlockEntity client = new GraveBlockEntity(abs, be.m_58900_());
        // The update tag sent to clients, loaded the same way.
        client.m_142466_(be.m_5995_());
        for (GraveBlockEntity copy : List.of(reloaded, client)) {
            GameProfile got = copy.profile();
            // Both copies must still have the one textures property with the same value.
            h.m_246336_(got != null && got.getId().equals(p.m_20148_())
                    && got.getProperties().size() == 1
                    && got.getProperties().get("textures").stream()
                            .anyMatch(t -> t.getValue()
                                    .equals("c2tpbi1vZi10aGUtb3duZXI=")),
                    (copy == client ? "the clients get" : "the world keeps")
                            + " the profile and skin");
        }

        // And an older grave -- whose tag never held the profile -- draws
        // the default skin for the owner's id.
        CompoundTag old = be.m_187482_();
        // Dropping the profile key makes a tag like one saved without a profile.
        old.m_128473_("OwnerProfile");
        GraveBlockEntity before = new GraveBlockEntity(abs, be.m_58900_());
        before.m_142466_(old);
        // With no stored profile, headProfile falls back to the owner's id and name with no
        // properties, so the head draws the default skin for that id.
        h.m_246336_(before.profile() == null
                && before.headProfile().getId().equals(p.m_20148_())
                && before.headProfile().getName().equals(p.m_36316_().getName())
                && before.headProfile().getProperties().isEmpty(),
                "an older grave draws the default skin for the owner's id");

        h.m_177412_();
    }

    // === The lean ===

    @GameTest(m_177046_ = EMPTY)
    public static void the_head_leans_18_degrees_left_or_right_the_same_way_for_the_same_grave(
            GameTestHelper h) {
        // Off the grave's id, on both sides...
        Set<GraveLean> seen = EnumSet.noneOf(GraveLean.class);
        // 64 random ids: each must lean the same way when parsed back from its string, and both
        // leans must turn up.
        for (int i = 0; i < 64; i++) {
            UUID id = UUID.randomUUID();
            GraveLean lean = GraveLean.of(id);
            h.m_246336_(GraveLean.of(UUID.fromString(id.toString())) == lean,
                    "the same id leans the same way");
            seen.add(lean);
        }
        h.m_246336_(seen.size() == 2, "graves lean both ways: " + seen);

        // A given id leans the same way on every run.
        UUID even = UUID.fromString("6f1c2d3e-4a5b-4c6d-8e7f-901a2b3c4d5e");
        // These two ids differ only in their last hex digit and are pinned to opposite leans, so a
        // change to how GraveLean.of reads an id shows up here.
        UUID odd = UUID.fromString("6f1c2d3e-4a5b-4c6d-8e7f-901a2b3c4d5f");
        h.m_246336_(GraveLean.of(even) == GraveLean.LEFT
                && GraveLean.of(odd) == GraveLean.RIGHT,
                "a given grave always leans the same way, whatever the run");
        // Left is negative: -18 for left, +18 for right.
        h.m_246336_(GraveLean.LEFT.degrees() == -18f
                && GraveLean.RIGHT.degrees() == 18f, "18 degrees, left or right");

        // A grave written before the lean was a property reads as leaning
        // left.
        CompoundTag old = new CompoundTag();
        // A block state tag with a facing and a kind but no lean, as older saves have.
        old.m_128359_("Name", "bsp_inventorysync:grave");
        CompoundTag props = new CompoundTag();
        props.m_128359_("facing", "east");
        props.m_128359_("kind", "stone");
        old.m_128365_("Properties", props);
        // Read through the block registry; the missing lean takes the block's default, which must
        // be LEFT, while the stored facing east is kept.
        BlockState read = NbtUtils.m_247651_(
                h.m_177100_().m_246945_(Registries.f_256747_), old);
        h.m_246336_(read.m_60713_(GraveRegistry.GRAVE.get())
                && read.m_61143_(GraveBlock.LEAN) == GraveLean.LEFT
                && read.m_61143_(GraveBlock.FACING) == Direction.EAST,
                "a 0.5.0 grave reads as leaning left: " + read);

        // A grave is put up leaning the way its id says.
        h.m_177245_(new BlockPos(2, 0, 2), Blocks.f_50069_);
        h.m_177245_(new BlockPos(4, 0, 2), Blocks.f_50069_);
        BlockPos a = h.m_177449_(new BlockPos(2, 1, 2));
        BlockPos b = h.m_177449_(new BlockPos(4, 1, 2));
        // Ids chosen so each lean is known in advance; the owner ids and names do not matter here.
        UUID left = idLeaning(GraveLean.LEFT);
        UUID right = idLeaning(GraveLean.RIGHT);
        GraveService.placeBlock(h.m_177100_(), a, Direction.NORTH, left,
                UUID.randomUUID(), "Steve", 0L, 0L);
        GraveService.placeBlock(h.m_177100_(), b, Direction.NORTH, right,
                UUID.randomUUID(), "Alex", 0L, 0L);
        // The placed state's lean must follow the grave's id, not the owner's.
        h.m_246336_(h.m_177100_().m_8055_(a).m_61143_(GraveBlock.LEAN) == GraveLean.LEFT
                && h.m_177100_().m_8055_(b).m_61143_(GraveBlock.LEAN) == GraveLean.RIGHT,
                "a grave is put up leaning the way its id says");

        h.m_177412_();
    }

    /**
     * The head's box, checked as numbers for both leans, then the full shape checked at the head's
     * points for every facing and lean.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void the_shape_takes_in_the_head_for_every_facing_and_lean(
            GameTestHelper h) {
        BlockPos pos = h.m_177449_(new BlockPos(1, 1, 1));
        // The head, leaning left: facing north, the model's own frame.
        double[] left = GraveShape.head(GraveLean.LEFT);
        double[] right = GraveShape.head(GraveLean.RIGHT);
        // Leaning left in the model frame the head spans x about 3.79 to 13.66 and tops out near
        // 6.94 px.
        h.m_246336_(Math.abs(left[3] - 13.66) < 0.01
                && Math.abs(left[4] - 6.94) < 0.01
                && Math.abs(left[0] - 3.79) < 0.02,
                "the head's box, leaning left: " + Arrays.toString(left));
        // Mirrored about x 8: right's from x is 16 - 13.66 = 2.34 and its to x is 16 - 3.79 =
        // 12.21, same height.
        h.m_246336_(Math.abs(right[0] - (16 - left[3])) < 1e-9
                && Math.abs(right[3] - (16 - left[0])) < 1e-9
                && right[4] == left[4],
                "leaning right is its mirror");
        // From y 0 and z 0.5 to z 8.5: 8 px deep, its back half a pixel into the base.
        h.m_246336_(left[1] == 0 && left[2] == 0.5 && left[5] == 8.5,
                "from the ground up, 8 deep, its back half a pixel into the base");

        for (GraveLean lean : GraveLean.values()) {
            // Leaning left the head's top reaches x 13, so x 13 is inside and x 3 is open; leaning
            // right it is the other way round.
            double near = lean == GraveLean.LEFT ? 13 : 3;
            double far = lean == GraveLean.LEFT ? 3 : 13;
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // Every lean against every facing, since inside() turns the points per facing.
                VoxelShape shape = shapeOf(h, facing, lean, pos);
                String f = facing.m_122433_() + ", " + lean.m_7912_();
                // The head itself is solid...
                h.m_246336_(inside(shape, facing, 8, 3, 4.5)
                        && inside(shape, facing, 8, 6.5, 1)
                        && inside(shape, facing, near, 4, 8),
                        f + ": the head is solid");
                // ...open on the side it leans away from, up high.
                h.m_246336_(!inside(shape, facing, far, 6, 4.5),
                        f + ": open on the side it leans away from, up high");
                // Above the head (y 7.5), at the open front corners and in front of its face (z
                // 0.25, before the head's 0.5).
                h.m_246336_(!inside(shape, facing, 8, 7.5, 4.5)
                        && !inside(shape, facing, 1, 1, 4)
                        && !inside(shape, facing, 15, 1, 4)
                        && !inside(shape, facing, 8, 3, 0.25),
                        f + ": nothing above, beside or in front of it");
                // And the cap is still the top, whatever leans below.
                h.m_246336_(Math.abs(shape.m_83297_(Direction.Axis.Y) - 1.1875) < 1e-9,
                        f + ": the cap is still the top");
            }
        }

        h.m_177412_();
    }

    /**
     * Checks the turn direction: for each facing, leaning left puts the head's tip on the left of
     * a viewer standing in front.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void the_head_leans_to_the_left_of_someone_in_front_whichever_way_the_grave_faces(
            GameTestHelper h) {
        BlockPos pos = h.m_177449_(new BlockPos(1, 1, 1));
        // Per facing, in pixels: a point on the head's tip and a point on
        // the side it leans away from, for a grave leaning left.
        Object[][] left = {
                {Direction.NORTH, 13.0, 4.0, 4.5, 3.0, 6.0, 4.5},
                {Direction.EAST, 11.5, 4.0, 13.0, 11.5, 6.0, 3.0},
                {Direction.SOUTH, 3.0, 4.0, 11.5, 13.0, 6.0, 11.5},
                {Direction.WEST, 4.5, 4.0, 3.0, 4.5, 6.0, 13.0}
        };
        // Leaning LEFT, the head is on the left -- from where someone
        // stands, in front of whichever way the grave faces; the other
        // way, that is the right.
        for (Object[] row : left) {
            // Each row is the facing, then the tip's x, y, z and the away point's x, y, z, in
            // block-space pixels with no turn applied, so this check does not rely on
            // GraveShape.turn.
            Direction facing = (Direction) row[0];
            // Pixels to block units, as in inside().
            Vec3 tip = new Vec3((double) row[1] / 16, (double) row[2] / 16,
                    (double) row[3] / 16);
            Vec3 away = new Vec3((double) row[4] / 16, (double) row[5] / 16,
                    (double) row[6] / 16);
            VoxelShape leftShape = shapeOf(h, facing, GraveLean.LEFT, pos);
            VoxelShape rightShape = shapeOf(h, facing, GraveLean.RIGHT, pos);
            h.m_246336_(leftShape.m_83299_().stream().anyMatch(b -> b.m_82390_(tip))
                    && leftShape.m_83299_().stream().noneMatch(b -> b.m_82390_(away)),
                    facing.m_122433_() + ": leaning left, the head is on the "
                            + "left of someone in front");
            // Leaning right the sides swap: the away side holds the head 2 px lower (0.125 block)
            // and the tip side is open 2 px higher.
            h.m_246336_(rightShape.m_83299_().stream().anyMatch(
                            b -> b.m_82390_(away.m_82520_(0, -0.125, 0)))
                    && rightShape.m_83299_().stream().noneMatch(
                            b -> b.m_82390_(tip.m_82520_(0, 0.125, 0))),
                    facing.m_122433_() + ": leaning right, on their right");
        }
        h.m_177412_();
    }

    // === The click ===

    @GameTest(m_177046_ = EMPTY)
    public static void a_click_on_the_head_is_a_click_on_the_grave(
            GameTestHelper h) {
        // The ray cast below needs an entity for its clip context.
        var p = TestPlayers.mockServerPlayer(h);
        // A separate spot per facing so the four graves do not block each other's rays.
        Map<Direction, BlockPos> at = Map.of(
                Direction.NORTH, new BlockPos(2, 1, 3),
                Direction.EAST, new BlockPos(5, 1, 1),
                Direction.SOUTH, new BlockPos(2, 1, 5),
                Direction.WEST, new BlockPos(5, 1, 5));
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Stone under each spot.
            h.m_177245_(at.get(facing).m_7495_(), Blocks.f_50069_);
            BlockPos abs = h.m_177449_(at.get(facing));
            GraveService.placeBlock(h.m_177100_(), abs, facing, UUID.randomUUID(),
                    UUID.randomUUID(), "Steve", 0L, 0L);

            // From in front, 3 px up, looking toward the back: the ray
            // lands on the grave, on the head's face.
            Vec3 aim = Vec3.m_82539_(abs).m_82520_(0, 0.1875, 0);
            // Start 1.5 blocks in front of the grave along its facing, 3 px up (0.1875).
            Vec3 from = aim.m_82520_(facing.m_122429_() * 1.5, 0,
                    facing.m_122431_() * 1.5);
            // Cast back through the block to 0.49 past its centre, against outline shapes, so the
            // head's outline is what the ray meets.
            BlockHitResult hit = h.m_177100_().m_45547_(new ClipContext(
                    from, aim.m_82520_(facing.m_122429_() * -0.49, 0,
                            facing.m_122431_() * -0.49),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
            // How far in front of the block's bottom centre the ray stopped, along the facing.
            double ahead = hit.m_82450_().m_82546_(Vec3.m_82539_(abs))
                    .m_82526_(new Vec3(facing.m_122429_(), 0, facing.m_122431_()));
            // 0.46875 is 7.5 px: the head's front at z 0.5 px lies 8 - 0.5 = 7.5 px ahead of the
            // centre, so the hit is on the head's face and not the stone behind it.
            h.m_246336_(hit.m_6662_() == HitResult.Type.BLOCK
                    && hit.m_82425_().equals(abs)
                    && Math.abs(ahead - 0.46875) < 0.01,
                    facing.m_122433_() + ": looking at the head from in front "
                            + "hits the grave, on the head's face: "
                            + hit.m_6662_() + " " + hit.m_82450_() + " " + ahead);
        }

        h.m_177412_();
    }

    // === The motes ===

    @GameTest(m_177046_ = EMPTY)
    public static void the_motes_are_the_clients_alone(GameTestHelper h) {
        // A server never ticks a grave; a client does, for the motes.
        BlockState state = GraveRegistry.GRAVE.get()
                .stateFor(Direction.NORTH, GraveKind.STONE);
        // A null ticker from the server's level: graves cost the server no ticks.
        h.m_246336_(state.m_155944_(h.m_177100_(),
                GraveRegistry.GRAVE_ENTITY.get()) == null,
                "a server never ticks a grave");
        // Non-null only for the grave's own block entity type; any other type gets no ticker.
        h.m_246336_(GraveBlock.clientTicker(GraveRegistry.GRAVE_ENTITY.get())
                != null, "a client does, for the motes");
        // And that ticker is for a grave's block entity, only.
        h.m_246336_(GraveBlock.clientTicker(net.minecraft.world.level.block.entity
                .BlockEntityType.f_58918_) == null,
                "and only a grave's block entity");

        // A tick on the server's level must not fail.
        h.m_177245_(new BlockPos(2, 0, 2), Blocks.f_50069_);
        BlockPos abs = h.m_177449_(new BlockPos(2, 1, 2));
        GraveService.placeBlock(h.m_177100_(), abs, Direction.NORTH,
                UUID.randomUUID(), UUID.randomUUID(), "Steve", 0L, 0L);
        // Calling the mote tick directly with a server level must return without throwing.
        GraveMotes.tick(h.m_177100_(), abs, h.m_177100_().m_8055_(abs),
                (GraveBlockEntity) h.m_177100_().m_7702_(abs));

        h.m_177412_();
    }

    /**
     * Mote spawning tested as pure arithmetic: GraveMotes.next with a seeded random, a fixed shape
     * and a viewer position, no level involved.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void gold_and_green_motes_about_3_a_second_for_a_player_within_16_blocks(
            GameTestHelper h) {
        // The model's shape; the motes are pure maths: the viewer's
        // distance and a seeded draw.
        BlockPos pos = new BlockPos(100, 64, -200);
        // Block centre; viewer distances below are measured from here.
        net.minecraft.world.phys.Vec3 centre = net.minecraft.world.phys.Vec3
                .m_82512_(pos);
        // Fixed seed, so the counts below are the same on every run.
        net.minecraft.util.RandomSource random =
                net.minecraft.util.RandomSource.m_216335_(42L);
        net.minecraft.world.phys.shapes.VoxelShape shape =
                GraveShape.of(Direction.EAST, GraveLean.RIGHT);

        // A player far enough off -- and no player at all -- nobody sees a
        // mote, however long they watch.
        for (int i = 0; i < 2000; i++) {
            // No viewer and viewers just past 16 blocks get no mote over 2000 draws each.
            h.m_246336_(GraveMotes.next(random, pos, shape, null) == null,
                    "nobody watching: none");
            h.m_246336_(GraveMotes.next(random, pos, shape,
                    centre.m_82520_(16.2, 0, 0)) == null,
                    "nobody within 16 blocks: none");
            // 12 up and 11 across is sqrt(144 + 121), about 16.28 blocks: past range even though
            // neither part alone is.
            h.m_246336_(GraveMotes.next(random, pos, shape,
                    centre.m_82520_(0, 12.0, 11.0)) == null,
                    "nobody within 16 blocks: none");
        }

        // Watched from within range for ten minutes: about 3 a second, as
        // many gold as green, drifting up in the open from the ground to
        // the cap.
        int ticks = 1200 * 10;
        int gold_motes = 0;
        int green_motes = 0;
        // 15.9 blocks, just within range; it alternates each tick with a much closer viewer, so
        // both distances are covered.
        net.minecraft.world.phys.Vec3 near = centre.m_82520_(15.9, 0, 0);
        for (int i = 0; i < ticks; i++) {
            // 1200 ticks a minute times 10 is 12000 ticks, ten minutes at 20 ticks a second.
            GraveMotes.Mote m = GraveMotes.next(random, pos, shape,
                    i % 2 == 0 ? near : centre.m_82520_(3, 1, -2));
            if (m == null) {
                continue;
            }
            if (m.dust() == GraveMotes.GOLD) {
                gold_motes++;
            } else if (m.dust() == GraveMotes.GREEN) {
                green_motes++;
            }
            // Between 1/8 and 7/8 of the block across, from the ground to 19/16, the top of the
            // cap.
            h.m_246336_(m.x() >= pos.m_123341_() + 1 / 8f
                            && m.x() <= pos.m_123341_() + 7 / 8f
                            && m.z() >= pos.m_123343_() + 1 / 8f
                            && m.z() <= pos.m_123343_() + 7 / 8f
                            && m.y() >= pos.m_123342_()
                            && m.y() <= pos.m_123342_() + 19 / 16f,
                    "over the grave, from the ground to the cap: " + m);
            // Straight up only: no sideways drift.
            h.m_246336_(m.dy() > 0 && m.dx() == 0 && m.dz() == 0,
                    "drifting upwards: " + m);
            // A mote is born in the open, never inside the stone or the
            // head.
            net.minecraft.world.phys.Vec3 local =
                    new net.minecraft.world.phys.Vec3(m.x() - pos.m_123341_(),
                            m.y() - pos.m_123342_(), m.z() - pos.m_123343_());
            // The mote's position in block-local units, which must lie outside every box of the
            // shape.
            h.m_246336_(shape.m_83299_().stream()
                            .noneMatch(b -> b.m_82390_(local)),
                    "in the open, never inside the stone or the head: " + m);
        }

        // 600 seconds in ten minutes, so this is motes per second.
        double perSecond = (gold_motes + green_motes) / 600.0;
        // Within 10% of 3 either way.
        h.m_246336_(perSecond > 2.7 && perSecond < 3.3,
                "about 3 a second: " + perSecond);
        // The two colours must differ by less than a tenth of all motes.
        h.m_246336_(Math.abs(gold_motes - green_motes) < 0.1 * (gold_motes + green_motes),
                "gold and green alike: " + gold_motes + " / " + green_motes);

        // And the colours, exactly.
        h.m_246336_(GraveMotes.GOLD.m_252837_()
                        .equals(new Vector3f(1.0F, 0.8235294F, 0.22745098F))
                && GraveMotes.GREEN.m_252837_()
                        .equals(new Vector3f(0.22352941F, 1.0F, 0.078431375F)),
                "gold #FFD23A and neon green #39FF14");

        h.m_177412_();
    }

    // === The ceiling ===

    @GameTest(m_177046_ = EMPTY)
    public static void a_grave_is_never_put_where_its_cap_would_be_in_the_ceiling(
            GameTestHelper h) {
        // A ceiling over x 0 to 3; open sky from x 4 on.
        for (int x = 0; x < 8; x++) {
            for (int z = 0; z < 8; z++) {
                // Stone floor at y 0 everywhere; at y 2 stone for x up to 3 and air beyond, so a
                // grave at y 1 under the ceiling has one block of space.
                h.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
                h.m_177245_(new BlockPos(x, 2, z),
                        x <= 3 ? Blocks.f_50069_ : Blocks.f_50016_);
            }
        }
        // Under the ceiling...
        BlockPos low = h.m_177449_(new BlockPos(1, 1, 4));
        // ...and under open sky.
        BlockPos open = h.m_177449_(new BlockPos(6, 1, 4));
        // Both the headroom test and the full spot test must reject the low spot.
        h.m_246336_(!GraveSpot.headroom(h.m_177100_(), low)
                        && !GraveSpot.good(h.m_177100_(), low, Set.of()),
                "a space one block high is not a grave's spot");
        h.m_246336_(GraveSpot.headroom(h.m_177100_(), open)
                        && GraveSpot.good(h.m_177100_(), open, Set.of()),
                "open sky is");

        // Nothing to bump into above leaves room (a torch on a wall)...
        h.m_177245_(new BlockPos(6, 2, 4), Blocks.f_50082_);
        // A wall torch is placed above the open spot; it must not count against headroom.
        h.m_246336_(GraveSpot.good(h.m_177100_(), open, Set.of()),
                "nothing to bump into above (a torch on a wall) leaves room");
        // ...but a slab, scaffolding or powder snow above does not.
        h.m_177245_(new BlockPos(6, 2, 4), Blocks.f_50404_);
        h.m_246336_(!GraveSpot.good(h.m_177100_(), open, Set.of()),
                "a slab above does not");
        h.m_177245_(new BlockPos(6, 2, 4), Blocks.f_50616_);
        h.m_246336_(!GraveSpot.good(h.m_177100_(), open, Set.of()),
                "nor scaffolding");
        h.m_177245_(new BlockPos(6, 2, 4), Blocks.f_152499_);
        h.m_246336_(!GraveSpot.good(h.m_177100_(), open, Set.of()),
                "nor powder snow");
        // Cleared again so the later search sees the open sky it expects.
        h.m_177245_(new BlockPos(6, 2, 4), Blocks.f_50016_);

        // The highest spot in the world has room above, past the build
        // limit.
        BlockPos top = new BlockPos(open.m_123341_(),
                h.m_177100_().m_151558_() - 1, open.m_123343_());
        // The topmost buildable block with stone below: the block above lies past the build limit,
        // and that must count as room.
        h.m_177100_().m_7731_(top.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        h.m_177100_().m_7731_(top, Blocks.f_50016_.m_49966_(), 3);
        boolean atTop = GraveSpot.headroom(h.m_177100_(), top)
                && GraveSpot.good(h.m_177100_(), top, Set.of());
        // The stone is cleared before the check, so it is removed from the top of the world
        // whether the check holds or not.
        h.m_177100_().m_7731_(top.m_7495_(), Blocks.f_50016_.m_49966_(), 3);
        h.m_246336_(atTop, "the highest spot in the world has room above");

        // A death under the ceiling gets the nearest free block with sky
        // above it.
        BlockPos underEdge = h.m_177449_(new BlockPos(3, 1, 4));
        // From the ceiling's last column (x 3), searching within 8 blocks.
        Optional<BlockPos> spot =
                GraveSpot.near(h.m_177100_(), underEdge, 8, Set.of());
        // The expected answer is x 4, one block along: the first column with open sky. The message
        // shows the spot in test-relative coordinates.
        h.m_246336_(spot.isPresent()
                        && spot.get().equals(h.m_177449_(new BlockPos(4, 1, 4))),
                "the nearest spot with headroom, just past the ceiling's edge: "
                        + spot.map(h::m_177452_));

        // Marks the test passed after every check above.
        h.m_177412_();
    }
}
