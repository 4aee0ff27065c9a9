// Stand-in for Minecraft 1.21.1 (mob navigation): only the members the mod calls, plain working bodies.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Straight-line walking: each tick the mob moves up to 0.3 * speed blocks toward its goal. */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    private Vec3 goal;
    @Nullable
    private Entity followed;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.goal = new Vec3(x, y, z);
        this.followed = null;
        this.speedModifier = speed;
        // Always true; the game returns false when no path is found.
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
        this.followed = entity;
        return true;
    }

    public boolean isDone() {
        return goal == null;
    }

    public void stop() {
        goal = null;
        followed = null;
    }

    /**
     * Slides the mob straight at the goal via setPos, ignoring blocks; the game follows a computed
     * path.
     */
    public void tick() {
        if (goal == null) return;
        if (followed != null) {
            if (!followed.isAlive()) {
                stop();
                return;
            }
            goal = followed.position();
        }
        double dx = goal.x - mob.getX(), dy = goal.y - mob.getY(), dz = goal.z - mob.getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = 0.3 * speedModifier;
        if (dist <= step || dist < 1.0E-4) {
            mob.setPos(goal.x, goal.y, goal.z);
            stop();
            return;
        }
        mob.setPos(mob.getX() + dx / dist * step, mob.getY() + dy / dist * step, mob.getZ() + dz / dist * step);
        mob.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }
}
