// Stand-in for Minecraft 1.21.1 (command arguments): only what the stand-in commands need, plain working bodies.
// Understands @s, @p, @a, @r, @e with the options type=[!]<id>, limit=<n>, sort=<nearest|furthest|random|arbitrary>,
// name=<name>, distance=<a..b>; or a player name; or an entity UUID.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class EntitySelector {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR = new DynamicCommandExceptionType(
            type -> Component.translatable("argument.entity.selector.unknown", type));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(
            option -> Component.translatable("argument.entity.options.unknown", option));
    private static final DynamicCommandExceptionType ERROR_INVALID_TYPE = new DynamicCommandExceptionType(
            type -> Component.translatable("argument.entity.options.type.invalid", type));
    private static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID =
            new SimpleCommandExceptionType(Component.translatable("argument.entity.invalid"));

    private char kind;          // 's', 'p', 'a', 'r', 'e', or 0 for a name / UUID
    private String playerName;
    private UUID uuid;
    private ResourceLocation type;
    private boolean typeInverse;
    private String name;
    private double minDistance = 0;
    private double maxDistance = Double.MAX_VALUE;
    private int limit = Integer.MAX_VALUE;
    private String sort = "arbitrary";

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector selector = new EntitySelector();
        if (reader.canRead() && reader.peek() == '@') {
            int start = reader.getCursor();
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if ("spare".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, "@" + kind);
            }
            selector.kind = kind;
            if (kind == 's' || kind == 'p' || kind == 'r') {
                selector.limit = 1;
            }
            selector.sort = kind == 'p' ? "nearest" : kind == 'r' ? "random" : "arbitrary";
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                selector.parseOptions(reader);
            }
            return selector;
        }
        int start = reader.getCursor();
        String text = reader.readString();
        try {
            selector.uuid = UUID.fromString(text);
            selector.limit = 1;
            return selector;
        } catch (IllegalArgumentException notUuid) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            selector.playerName = text;
            selector.limit = 1;
            return selector;
        }
    }

    private void parseOptions(StringReader reader) throws CommandSyntaxException {
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            String option = reader.readString();
            reader.skipWhitespace();
            reader.expect('=');
            reader.skipWhitespace();
            switch (option) {
                case "type" -> {
                    typeInverse = reader.canRead() && reader.peek() == '!';
                    if (typeInverse) {
                        reader.skip();
                    }
                    int typeStart = reader.getCursor();
                    // Minecraft also accepts an entity type tag written with #; here only a plain
                    // registry id is read.
                    type = ResourceLocationArgument.read(reader);
                    if (!BuiltInRegistries.ENTITY_TYPE.containsKey(type)) {
                        reader.setCursor(typeStart);
                        throw ERROR_INVALID_TYPE.createWithContext(reader, type.toString());
                    }
                }
                // Any int is stored; Minecraft rejects a limit below 1 with a syntax error, while
                // here 0 gives an empty result and a negative limit makes findEntities throw from
                // subList.
                case "limit" -> limit = reader.readInt();
                // Any word is stored; Minecraft throws a syntax error for an unknown sort name,
                // while here it falls to the default branch in findEntities and keeps the gathered
                // order.
                case "sort" -> sort = reader.readUnquotedString();
                // Minecraft also accepts !name to exclude a name; this stub has no such negation.
                case "name" -> name = reader.readString();
                case "distance" -> {
                    int from = reader.getCursor();
                    while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') {
                        reader.skip();
                    }
                    String range = reader.getString().substring(from, reader.getCursor()).trim();
                    int dots = range.indexOf("..");
                    String low = dots < 0 ? range : range.substring(0, dots);
                    String high = dots < 0 ? range : range.substring(dots + 2);
                    // A malformed bound throws NumberFormatException here, where Minecraft reports
                    // a command syntax error.
                    minDistance = low.isEmpty() ? 0 : Double.parseDouble(low);
                    maxDistance = high.isEmpty() ? Double.MAX_VALUE : Double.parseDouble(high);
                }
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                }
            }
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                reader.skipWhitespace();
            }
        }
        reader.expect(']');
    }

    public int getMaxResults() {
        return limit;
    }

    /** True unless the selector can only pick players. */
    public boolean includesEntities() {
        return playerName == null && kind != 'p' && kind != 'a' && kind != 'r';
    }

    public boolean isSelfSelector() {
        return kind == 's';
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        if (kind == 's') {
            if (source.getEntity() != null) {
                found.add(source.getEntity());
            }
        } else if (uuid != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity entity = level.getEntity(uuid);
                if (entity != null) {
                    found.add(entity);
                    break;
                }
            }
        } else if (playerName != null) {
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                if (player.getName().getString().equalsIgnoreCase(playerName)) {
                    found.add(player);
                }
            }
        } else if (kind == 'e') {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                for (Entity entity : level.getEntities().getAll()) {
                    if (entity.isAlive()) {
                        found.add(entity);
                    }
                }
            }
        } else {
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                if (kind == 'a' || player.isAlive()) {
                    found.add(player);
                }
            }
        }
        // Minecraft limits a selector with a distance option to the source's level; this stub
        // keeps candidates from every level and measures each one to the origin whatever its
        // dimension.
        Vec3 origin = source.getPosition();
        found.removeIf(e -> !matches(e, origin));
        switch (sort) {
            case "nearest" -> found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(origin)));
            case "furthest" -> found.sort(Comparator.comparingDouble(e -> -e.distanceToSqr(origin)));
            case "random" -> Collections.shuffle(found);
            default -> { }
        }
        return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
    }

    private boolean matches(Entity entity, Vec3 origin) {
        if (type != null && type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())) == typeInverse) {
            return false;
        }
        if (name != null && !entity.getName().getString().equals(name)) {
            return false;
        }
        double distance = Math.sqrt(entity.distanceToSqr(origin));
        return distance >= minDistance && distance <= maxDistance;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }
}
