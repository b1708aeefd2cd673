// Stand-in for Forge and the dedicated server: loads the mod, logs one operator in and runs typed commands.
package console;

import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.NpcConsole;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tacz.guns.api.event.common.GunFireEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import top.theillusivec4.curios.api.CuriosApi;

public final class ConsoleHost {
    static final String MOD_CLASS = "com.gartelio.events.GartelioEvents";
    static final GameProfile ADMIN = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Admin".getBytes(StandardCharsets.UTF_8)), "Admin");
    static MinecraftServer server;
    static ServerLevel level;
    static ServerPlayer player, lastPlayer;
    static CommandDispatcher<CommandSourceStack> dispatcher;
    static File levelDat;
    static boolean running = true;

    public static void main(String[] args) throws Exception {
        start(new File("").getAbsoluteFile());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean echo = System.console() == null;
        for (String line; running && (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (echo) System.out.println("> " + line);
            // A line without a leading slash is only printed as chat here, while the dedicated
            // server's console runs every line as a command, with or without a slash.
            if (!line.startsWith("/")) { System.out.println("[chat] <" + ADMIN.getName() + "> " + line); continue; }
            run(line.substring(1));
        }
        if (running) stop();
    }

    /** Loads the mod and the world in the server directory {@code dir} and logs the operator in (also used by tests). */
    public static void start(File dir) throws Exception {
        ModLoadingContext.get().configDir = dir.toPath().resolve("config");
        // Vanilla content, then the modpack's mods and the NPC mod, then this mod (as Forge constructs an @Mod class).
        EntityType.bootstrap();
        touch(Blocks.class); touch(Items.class); touch(MobEffects.class);
        ModpackContent.load();
        NpcConsole.install();
        EventBus modBus = new EventBus();
        FMLJavaModLoadingContext.get().modBus = modBus;
        Class<?> modClass = Class.forName(MOD_CLASS);
        ModLoadingContext.get().activeModId = modClass.getAnnotation(Mod.class).value();
        modClass.getConstructor().newInstance();
        // Forge fires a RegisterEvent for every registry, but this host posts one only for these
        // four registries.
        modBus.post(new RegisterEvent(ForgeRegistries.BLOCKS));
        modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
        modBus.post(new RegisterEvent(ForgeRegistries.ENTITY_TYPES));
        modBus.post(new RegisterEvent(ForgeRegistries.MOB_EFFECTS));
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();

        server = new MinecraftServer(dir);
        level = server.m_129783_();
        levelDat = new File(dir, "world/level.dat");
        CompoundTag saved = levelDat.isFile() ? NbtIo.readCompressed(levelDat) : new CompoundTag();
        level.setGameTime(saved.m_128454_("Time"));
        level.setDayTime(saved.m_128454_("DayTime"));
        dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        for (String name : List.of("tick", "time", "tp", "setblock", "fill", "give", "equip", "summon", "entities", "kill", "hurt",
                "break", "use", "useitem", "fire", "die", "logout", "login", "stop", "effect"))
            dispatcher.register(Commands.m_82127_(name).executes(c -> host(c.getSource(), name, ""))
                    .then(Commands.m_82129_("args", StringArgumentType.greedyString())
                            .executes(c -> host(c.getSource(), name, StringArgumentType.getString(c, "args")))));
        level.loadChunksAround(level.m_220360_(), ServerLevel.VIEW_DISTANCE);
        login(saved.m_128469_("Player"));
    }

    private static void touch(Class<?> c) {
        try { Class.forName(c.getName(), true, c.getClassLoader()); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    /** Runs one typed command (without its slash) as the logged-in player. */
    public static void run(String command) {
        // Commands run with the logged-in player as source and fall back to the server only when
        // nobody is logged in, while the dedicated server's console always runs them as the
        // server.
        CommandSourceStack source = player != null ? player.createCommandSourceStack() : server.createCommandSourceStack();
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            System.out.println("[error] " + e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("[error] An unexpected error occurred trying to execute that command: " + e);
            e.printStackTrace();
        }
    }

    static int host(CommandSourceStack source, String name, String rest) throws CommandSyntaxException {
        String[] a = rest.isBlank() ? new String[0] : rest.trim().split("\\s+");
        if (player == null && !name.equals("login") && !name.equals("stop") && !name.equals("tick") && !name.equals("time"))
            throw new CommandSyntaxException("No player is logged in (/login)");
        switch (name) {
            case "tick" -> {
                int n = a.length == 0 ? 1 : integer(a[0]);
                for (int i = 0; i < n && running; i++) {
                    server.tickServer();
                    if (player != null && !player.m_6084_()) respawn(); // killed by something in the world
                }
                say(source, "Ticked " + n + "; game time " + level.m_46467_() + ", day " + (level.m_46468_() / 24000L + 1));
            }
            case "time" -> {
                if (a.length != 2 || !a[0].equals("add")) throw usage("/time add <ticks>");
                level.setDayTime(level.m_46468_() + integer(a[1]));
                // Vanilla /time add reports the day time modulo 24000, while this reports the
                // full, unreduced day time.
                say(source, "Set the time to " + level.m_46468_());
            }
            case "tp" -> {
                // Only plain numbers are read here, so ~ and ^ coordinates give an invalid number
                // error, unlike vanilla /tp, which also accepts them and a target.
                if (a.length != 3 && a.length != 5) throw usage("/tp <x> <y> <z> [yaw pitch]");
                // Like vanilla, whole-number x and z mean the block's centre.
                player.m_7678_(number(a[0]) + (a[0].contains(".") ? 0 : 0.5), number(a[1]), number(a[2]) + (a[2].contains(".") ? 0 : 0.5), a.length == 5 ? (float) number(a[3]) : player.getYRot(),
                        a.length == 5 ? (float) number(a[4]) : player.getXRot());
                level.loadChunksAround(player.m_20183_(), ServerLevel.VIEW_DISTANCE);
                say(source, "Teleported " + ADMIN.getName() + " to " + where(player));
            }
            case "setblock" -> {
                if (a.length != 4) throw usage("/setblock <x> <y> <z> <block[state]>");
                BlockPos pos = pos(a, 0);
                // Vanilla /setblock empties a container at the position first and fails when the
                // block already has that state, while this always places the block and reports a
                // change.
                level.m_7731_(pos, block(a[3]), 3);
                say(source, "Changed the block at " + pos.m_123344_());
            }
            case "fill" -> {
                if (a.length != 7) throw usage("/fill <x1> <y1> <z1> <x2> <y2> <z2> <block[state]>");
                BlockPos from = pos(a, 0), to = pos(a, 3);
                BlockState state = block(a[6]);
                int count = 0;
                // There is no volume limit here and every position is counted, while vanilla /fill
                // refuses volumes above its block limit and counts only the blocks that changed.
                for (BlockPos p : BlockPos.m_121940_(from, to)) { level.m_7731_(p.m_7949_(), state, 3); count++; }
                say(source, "Successfully filled " + count + " block(s)");
            }
            case "give" -> {
                if (a.length < 1 || a.length > 2) throw usage("/give <item> [count]");
                // The whole count goes into one stack for the logged-in player, while vanilla
                // /give takes targets and splits the count into stacks of the item's maximum size.
                ItemStack stack = new ItemStack(item(a[0]), a.length == 2 ? integer(a[1]) : 1);
                String shown = stack.toString();
                if (!player.m_150109_().m_36054_(stack) && !stack.m_41619_()) player.m_36176_(stack, false);
                say(source, "Gave " + shown + " to " + ADMIN.getName());
            }
            case "equip" -> {
                if (a.length != 2) throw usage("/equip <head|chest|legs|feet|mainhand|offhand|curio> <item>");
                ItemStack stack = new ItemStack(item(a[1]));
                if (a[0].equals("curio")) CuriosApi.equip(player, stack);
                else player.m_8061_(slot(a[0]), stack);
                say(source, "Equipped " + stack + " (" + a[0] + ")");
            }
            case "summon" -> {
                if (a.length != 4) throw usage("/summon <entity> <x> <y> <z>");
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id(a[0]));
                Entity entity = type == null ? null : type.m_20615_(level);
                if (entity == null) throw new CommandSyntaxException("Unknown or unsummonable entity: " + a[0]);
                entity.m_7678_(number(a[1]), number(a[2]), number(a[3]), 0, 0);
                if (entity instanceof Mob mob) mob.m_6518_(level, level.m_6436_(entity.m_20183_()), MobSpawnType.COMMAND, null, null);
                if (!level.m_7967_(entity)) throw new CommandSyntaxException("Unable to summon entity (cancelled)");
                say(source, "Summoned " + a[0] + " " + entity.m_20148_());
            }
            case "entities" -> {
                double radius = a.length == 0 ? 64 : number(a[0]);
                List<Entity> found = new ArrayList<>();
                for (Entity e : level.entities.values())
                    if (!e.m_213877_() && e.m_20280_(player) <= radius * radius) found.add(e);
                found.sort(Comparator.comparingDouble(e -> e.m_20280_(player)));
                say(source, found.size() + " entities within " + (int) radius + " blocks:");
                for (Entity e : found) say(source, "  " + describe(e));
            }
            case "kill" -> {
                if (a.length != 1) throw usage("/kill <uuid-prefix|entity id>");
                List<Entity> targets = targets(a[0]);
                for (Entity e : targets) {
                    // Vanilla /kill deals damage that ignores invulnerability and names no
                    // attacker, while this deals a player attack from the logged-in player, so it
                    // can be blocked and death handlers see that player as the killer.
                    if (e instanceof LivingEntity living) living.m_6469_(level.m_269111_().playerAttack(player), Float.MAX_VALUE);
                    else e.m_146870_();
                    say(source, (!e.m_6084_() ? "Killed " : "Could not kill ") + describe(e));
                }
            }
            case "hurt" -> {
                if (a.length != 2) throw usage("/hurt <uuid-prefix> <amount>");
                float amount = (float) number(a[1]);
                for (Entity e : targets(a[0])) {
                    boolean hit = e instanceof LivingEntity living && living.m_6469_(level.m_269111_().playerAttack(player), amount);
                    say(source, (hit ? "Hurt " : "No damage to ") + describe(e));
                }
            }
            case "break" -> {
                if (a.length != 3) throw usage("/break <x> <y> <z>");
                BlockPos pos = pos(a, 0);
                BlockState state = level.m_8055_(pos);
                if (state.m_60795_()) throw new CommandSyntaxException("There is no block at " + pos.m_123344_());
                if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) {
                    say(source, "Breaking " + blockId(state) + " was cancelled");
                    return 0;
                }
                List<ItemStack> drops = new ArrayList<>();
                if (level.m_7702_(pos) instanceof Container c) for (int i = 0; i < c.m_6643_(); i++) if (!c.m_8020_(i).m_41619_()) drops.add(c.m_8020_(i));
                // Drops are the block's own item plus any container contents rather than the
                // block's loot table, so stone gives stone here, where survival breaking would
                // give cobblestone.
                Item own = state.m_60734_().asItem();
                if (own != null && own != Items.AIR) drops.add(new ItemStack(own));
                level.m_7471_(pos, false);
                for (ItemStack d : drops) Block.m_49840_(level, pos, d);
                say(source, "Broke " + blockId(state) + " at " + pos.m_123344_() + (drops.isEmpty() ? "" : "; dropped " + drops));
            }
            case "use" -> {
                if (a.length != 3) throw usage("/use <x> <y> <z>");
                BlockPos pos = pos(a, 0);
                BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
                if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit))) {
                    say(source, "Using " + blockId(level.m_8055_(pos)) + " was cancelled");
                    return 0;
                }
                // The block's own right-click behaviour is never invoked, so doors, levers and
                // buttons do not change state as they would for a player in game.
                BlockEntity be = level.m_7702_(pos);
                if (be instanceof RandomizableContainerBlockEntity r) r.unpackLootTable();
                if (be instanceof net.minecraft.world.level.block.entity.LecternBlockEntity lectern && !lectern.getBook().m_41619_()) {
                    // Reading the book on the lectern: title, author and each page's text.
                    CompoundTag book = lectern.getBook().m_41784_();
                    say(source, "Read \"" + book.m_128461_("title") + "\" by " + book.m_128461_("author") + " on the lectern at " + pos.m_123344_() + ":");
                    for (net.minecraft.nbt.Tag page : book.m_128437_("pages", 8))
                        say(source, "  " + com.google.gson.JsonParser.parseString(page.m_7916_()).getAsJsonObject().get("text").getAsString());
                    return 1;
                }
                if (!(be instanceof Container c)) { say(source, "Used " + blockId(level.m_8055_(pos)) + " at " + pos.m_123344_()); return 1; }
                say(source, "Opened " + blockId(level.m_8055_(pos)) + " at " + pos.m_123344_() + ":");
                int shown = 0;
                for (int i = 0; i < c.m_6643_(); i++) if (!c.m_8020_(i).m_41619_()) { say(source, "  [" + i + "] " + c.m_8020_(i)); shown++; }
                if (shown == 0) say(source, "  (empty)");
            }
            case "useitem" -> {
                ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
                if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND))) {
                    say(source, "Using " + held + " was handled by a mod");
                    return 1;
                }
                if (held.m_41619_()) throw new CommandSyntaxException("Nothing in the main hand");
                // Vanilla item use first skips an item that is on cooldown, while this calls the
                // item's use with no cooldown check.
                var result = held.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
                player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
                say(source, "Used " + held + ": " + result.getResult() + (player.isUsingItem() ? " (in use; /tick to finish)" : ""));
            }
            case "fire" -> {
                // Only GunFireEvent is posted: no shot is made and no ammunition is used, unlike
                // firing a TACZ gun in game.
                MinecraftForge.EVENT_BUS.post(new GunFireEvent(player, player.getItemInHand(InteractionHand.MAIN_HAND), LogicalSide.SERVER));
                say(source, "Fired " + player.getItemInHand(InteractionHand.MAIN_HAND));
            }
            case "die" -> {
                player.m_6469_(level.m_269111_().generic(), Float.MAX_VALUE);
                if (player.m_6084_()) throw new CommandSyntaxException("The player did not die (damage was cancelled)");
                respawn();
            }
            case "logout" -> {
                server.m_6846_().logout(player);
                player = null;
                say(source, ADMIN.getName() + " left the game");
            }
            case "login" -> {
                if (player != null) throw new CommandSyntaxException(ADMIN.getName() + " is already logged in");
                login(null);
            }
            case "stop" -> stop();
            case "effect" -> {
                // The vanilla syntax is /effect give with targets, seconds and an amplifier, while
                // this takes only the effect and seconds, keeping vanilla's 30-second default.
                if (a.length < 1 || a.length > 2) throw usage("/effect <effect> [seconds]");
                net.minecraft.world.effect.MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id(a[0]));
                if (effect == null) throw new CommandSyntaxException("Unknown effect '" + a[0] + "'");
                boolean given = player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(effect, 20 * (a.length == 2 ? integer(a[1]) : 30)));
                say(source, (given ? "Applied " : "Could not apply ") + a[0] + " to " + ADMIN.getName());
            }
            default -> throw new CommandSyntaxException("Unknown host command " + name);
        }
        return 1;
    }

    static void login(CompoundTag saved) {
        // The player's Forge data comes back as the server's playerdata would bring it; the player always starts at spawn.
        if (saved != null) server.m_6846_().loadPlayerData = fresh -> fresh.getPersistentData().m_128391_(saved.m_128469_("ForgeData"));
        player = lastPlayer = server.m_6846_().login(ADMIN);
        level.loadChunksAround(player.m_20183_(), ServerLevel.VIEW_DISTANCE);
        System.out.println(ADMIN.getName() + " joined the game at " + where(player) + " (operator)");
    }

    /**
     * The player respawns at once here, while a real server waits after death until the client
     * asks to respawn.
     */
    static void respawn() {
        player = lastPlayer = server.m_6846_().respawn(player);
        level.loadChunksAround(player.m_20183_(), ServerLevel.VIEW_DISTANCE);
        say(player.createCommandSourceStack(), ADMIN.getName() + " died and respawned at " + where(player));
    }

    /** Like the dedicated server: players leave, the level (saved data, time, the player's Forge data) is saved, ServerStoppedEvent. */
    static void stop() {
        running = false;
        CompoundTag dat = new CompoundTag();
        dat.m_128356_("Time", level.m_46467_());
        dat.m_128356_("DayTime", level.m_46468_());
        if (player != null) server.m_6846_().logout(player);
        player = null;
        if (lastPlayer != null) {
            CompoundTag p = new CompoundTag();
            p.m_128365_("ForgeData", lastPlayer.getPersistentData().m_6426_());
            dat.m_128365_("Player", p);
        }
        level.save();
        try {
            levelDat.getParentFile().mkdirs();
            NbtIo.writeCompressed(dat, levelDat);
        } catch (java.io.IOException e) {
            System.out.println("[error] Could not save " + levelDat + ": " + e);
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        System.out.println("Saved the game; server stopped");
    }

    // ---- helpers
    static void say(CommandSourceStack source, String text) { source.m_288197_(() -> Component.m_237113_(text), false); }
    static CommandSyntaxException usage(String text) { return new CommandSyntaxException("Usage: " + text); }

    static int integer(String s) throws CommandSyntaxException {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid integer '" + s + "'"); }
    }

    static double number(String s) throws CommandSyntaxException {
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid number '" + s + "'"); }
    }

    static BlockPos pos(String[] a, int from) throws CommandSyntaxException {
        return new BlockPos(integer(a[from]), integer(a[from + 1]), integer(a[from + 2]));
    }

    static ResourceLocation id(String s) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocation.tryParse(s);
        if (id == null) throw new CommandSyntaxException("Invalid id '" + s + "'");
        return id;
    }

    static Item item(String s) throws CommandSyntaxException {
        Item item = ForgeRegistries.ITEMS.getValue(id(s));
        if (item == null || item == Items.AIR) throw new CommandSyntaxException("Unknown item '" + s + "'");
        return item;
    }

    static BlockState block(String s) throws CommandSyntaxException {
        try { return BlockStateParser.m_245437_(level.m_246945_(Registries.f_256747_), s, false).f_234748_(); }
        catch (IllegalArgumentException e) { throw new CommandSyntaxException(e.getMessage()); }
    }

    static String blockId(BlockState state) { return String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_())); }

    static EquipmentSlot slot(String s) throws CommandSyntaxException {
        return switch (s) {
            case "head" -> EquipmentSlot.HEAD; case "chest" -> EquipmentSlot.CHEST; case "legs" -> EquipmentSlot.LEGS;
            case "feet" -> EquipmentSlot.FEET; case "mainhand" -> EquipmentSlot.MAINHAND; case "offhand" -> EquipmentSlot.OFFHAND;
            default -> throw new CommandSyntaxException("Unknown slot '" + s + "'");
        };
    }

    /** Entities whose uuid starts with the prefix, or all of an entity type id. */
    static List<Entity> targets(String key) throws CommandSyntaxException {
        List<Entity> out = new ArrayList<>();
        ResourceLocation type = key.contains(":") ? ResourceLocation.tryParse(key) : null;
        for (Entity e : level.entities.values()) {
            if (e == player || e.m_213877_()) continue;
            if (type != null ? type.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())) : e.m_20148_().toString().startsWith(key)) out.add(e);
        }
        if (out.isEmpty()) throw new CommandSyntaxException("No entity was found for '" + key + "'");
        return out;
    }

    static String where(Entity e) { return String.format(Locale.ROOT, "%.1f %.1f %.1f", e.m_20185_(), e.m_20186_(), e.m_20189_()); }

    static String describe(Entity e) {
        StringBuilder b = new StringBuilder().append(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())).append(' ')
                .append(e.m_20148_().toString(), 0, 8);
        if (e instanceof ServerPlayer p) b.append(" player ").append(p.m_36316_().getName());
        if (e instanceof net.minecraft.world.entity.item.ItemEntity item) b.append(' ').append(item.getItem());
        if (e instanceof LivingEntity living && !(e instanceof ServerPlayer)) {
            NpcApi.identity(living).ifPresent(id -> b.append(" \"").append(id.name()).append("\" ").append(id.faction()).append('/').append(id.role()));
            List<ItemStack> worn = new ArrayList<>();
            for (EquipmentSlot s : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
                if (!living.m_6844_(s).m_41619_()) worn.add(living.m_6844_(s));
            if (!worn.isEmpty()) b.append(" wearing ").append(worn);
        }
        b.append(" at ").append(where(e));
        if (e instanceof LivingEntity living) b.append(String.format(Locale.ROOT, " health %.1f/%.1f", living.m_21223_(), living.m_21233_()));
        if (!e.m_19880_().isEmpty()) b.append(" tags ").append(e.m_19880_());
        if (e instanceof LivingEntity living) ForgeRegistries.MOB_EFFECTS.getValues().stream().filter(living::m_21023_)
                .forEach(m -> b.append(" effect ").append(ForgeRegistries.MOB_EFFECTS.getKey(m)));
        return b.toString();
    }
}
