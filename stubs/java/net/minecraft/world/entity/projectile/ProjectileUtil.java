// Stand-in for Minecraft 1.21.1 (ProjectileUtil): only the members the mod calls, plain working bodies.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * The entity in {@code box} (other than the shooter, passing the filter) whose bounding box the segment
     * start-end enters first, within sqrt(maxDistanceSq) of start; null if none.
     */
    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSq) {
        Entity nearest = null;
        Vec3 nearestHit = null;
        double nearestSq = maxDistanceSq;
        for (Entity entity : shooter.level().getEntitiesOfClass(Entity.class, box, e -> e != shooter && filter.test(e))) {
            // Entity boxes are not grown by their pick radius here, as the game grows them.
            Vec3 hit = enter(entity.getBoundingBox(), start, end);
            if (hit == null) continue;
            double sq = hit.subtract(start).lengthSqr();
            if (sq <= nearestSq) {
                nearest = entity;
                nearestHit = hit;
                nearestSq = sq;
            }
        }
        return nearest == null ? null : new EntityHitResult(nearest, nearestHit);
    }

    /** Where the segment first meets the box (start itself when it begins inside), or null. */
    @Nullable
    private static Vec3 enter(AABB b, Vec3 start, Vec3 end) {
        double[] s = {start.x, start.y, start.z};
        double[] d = {end.x - start.x, end.y - start.y, end.z - start.z};
        double[] min = {b.minX, b.minY, b.minZ};
        double[] max = {b.maxX, b.maxY, b.maxZ};
        double tIn = 0.0, tOut = 1.0;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0.0) {
                if (s[i] < min[i] || s[i] > max[i]) return null;
                continue;
            }
            double t1 = (min[i] - s[i]) / d[i], t2 = (max[i] - s[i]) / d[i];
            tIn = Math.max(tIn, Math.min(t1, t2));
            tOut = Math.min(tOut, Math.max(t1, t2));
            if (tIn > tOut) return null;
        }
        return start.add(d[0] * tIn, d[1] * tIn, d[2] * tIn);
    }
}
