// Stand-in for Minecraft 1.21.1 (entities): only the members the mod calls, plain working bodies.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import org.jetbrains.annotations.Nullable;

public abstract class Entity implements IAttachmentHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private boolean noGravity;
    private boolean glowingTag;
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    @Nullable
    private RemovalReason removalReason;
    private CompoundTag persistentData = new CompoundTag();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    public int tickCount;
    public boolean hurtMarked;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Level level() {
        return level;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    // --- position and movement ---

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90.0f, Math.min(90.0f, xRot));
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /**
     * Stand-in physics, no collisions: motion is applied and damped; then, unless it has no gravity or is
     * moving up, an entity over air falls a block a tick until it stands on a block or reaches the bottom.
     */
    public void tick() {
        tickCount++;
        Vec3 m = deltaMovement;
        if (m.x != 0 || m.y != 0 || m.z != 0) {
            setPos(x + m.x, y + m.y, z + m.z);
            deltaMovement = new Vec3(m.x * 0.5, m.y * 0.5, m.z * 0.5);
            if (Math.abs(deltaMovement.x) + Math.abs(deltaMovement.y) + Math.abs(deltaMovement.z) < 1.0E-3) {
                deltaMovement = new Vec3(0, 0, 0);
            }
        }
        if (!noGravity && deltaMovement.y <= 0 && y > level.getMinBuildHeight()
                && level.getBlockState(BlockPos.containing(x, y - 1.0E-4, z)).isAir()) {
            double fallen = Math.max(y - 1, level.getMinBuildHeight());
            // It lands on top of the block it would fall into.
            if (!level.getBlockState(BlockPos.containing(x, fallen, z)).isAir()) fallen = Math.floor(fallen) + 1;
            setPos(x, fallen, z);
        }
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // --- size, eyes, looking ---

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    /** Dimensions come from the type on every call, so there is nothing to refresh. */
    public void refreshDimensions() {
    }

    /**
     * Always 85% of the height here; in the game the type's dimensions set it, such as 1.62 for a
     * standing player 1.8 tall.
     */
    public float getEyeHeight() {
        return getBbHeight() * 0.85f;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    /**
     * Ignores the partial tick; the game interpolates from the last position.
     */
    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0f);
    }

    /**
     * Ignores the partial tick; the game interpolates the rotation.
     */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    /** Walks the view ray in small steps and returns the first non-air block hit (fluids are not special here). */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 look = getViewVector(partialTick);
        BlockPos last = new BlockPos((int) Math.floor(eye.x), (int) Math.floor(eye.y), (int) Math.floor(eye.z));
        // Any non-air block counts as a full cube; the game clips the ray against block shapes and
        // honours the fluid flag.
        for (double d = 0; d <= distance; d += 0.05) {
            double px = eye.x + look.x * d, py = eye.y + look.y * d, pz = eye.z + look.z * d;
            BlockPos pos = new BlockPos((int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz));
            if (!pos.equals(last) && !level.getBlockState(pos).isAir()) {
                Direction face = pos.getY() != last.getY() ? (pos.getY() < last.getY() ? Direction.UP : Direction.DOWN)
                        : pos.getX() != last.getX() ? (pos.getX() < last.getX() ? Direction.EAST : Direction.WEST)
                        : (pos.getZ() < last.getZ() ? Direction.SOUTH : Direction.NORTH);
                return new BlockHitResult(new Vec3(px, py, pz), face, pos, false);
            }
            last = pos;
        }
        Vec3 end = new Vec3(eye.x + look.x * distance, eye.y + look.y * distance, eye.z + look.z * distance);
        return BlockHitResult.miss(end, Direction.UP, last);
    }

    // --- life cycle ---

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        // Only records the first reason; the game also dismounts riders and notifies the level's
        // entity callback.
        if (removalReason == null) {
            removalReason = reason;
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    /** Plain entities take no damage. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    // --- names and glowing ---

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    /** Writes the fields this stand-in keeps, as load reads them: UUID, position, custom name, NeoForge data. */
    public CompoundTag saveWithoutId(CompoundTag compound) {
        // The game saves UUID as an int array, which load here skips, and writes much more state,
        // such as motion and rotation.
        compound.putString("UUID", uuid.toString());
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        compound.put("Pos", pos);
        if (customName != null) compound.putString("CustomName", new com.google.gson.JsonPrimitive(customName.getString()).toString());
        compound.putBoolean("CustomNameVisible", customNameVisible);
        compound.put("NeoForgeData", persistentData);
        return compound;
    }

    /** Reads the saved fields this stand-in keeps (a template's entity NBT has only some): see saveWithoutId. */
    public void load(CompoundTag compound) {
        if (compound.contains("UUID", Tag.TAG_STRING)) uuid = UUID.fromString(compound.getString("UUID"));
        ListTag pos = compound.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (compound.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = compound.getCompound("NeoForgeData");
        if (compound.contains("CustomName", net.minecraft.nbt.Tag.TAG_STRING)) {
            com.google.gson.JsonElement json = com.google.gson.JsonParser.parseString(compound.getString("CustomName"));
            // Keeps only the name's plain text, dropping the style the game restores.
            setCustomName(Component.literal(json.isJsonObject() ? json.getAsJsonObject().get("text").getAsString() : json.getAsString()));
        }
        setCustomNameVisible(compound.getBoolean("CustomNameVisible"));
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    public Component getTypeName() {
        return type.getDescription();
    }

    /**
     * Plain name; the game adds team formatting and a hover event.
     */
    public Component getDisplayName() {
        return getName();
    }

    public void setGlowingTag(boolean glowing) {
        this.glowingTag = glowing;
    }

    public boolean hasGlowingTag() {
        return glowingTag;
    }

    // --- NeoForge extensions ---

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        // These attachments are never saved; NeoForge saves serializable ones with the entity.
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault(this));
    }

    @Override
    public String toString() {
        Class<?> named = getClass();
        while (named.isAnonymousClass()) named = named.getSuperclass();
        return named.getSimpleName() + "['" + getName().getString() + "'/" + id + ", type=" + type
                + String.format(", x=%.2f, y=%.2f, z=%.2f]", x, y, z);
    }

    /**
     * The game's enum also has UNLOADED_TO_CHUNK and CHANGED_DIMENSION and a flag for whether the
     * entity is saved.
     */
    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_WITH_PLAYER(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }
    }
}
