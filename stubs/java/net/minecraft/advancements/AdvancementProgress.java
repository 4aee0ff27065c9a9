// Stand-in for Minecraft 1.21.1 (advancements): only the members the mod calls, plain working bodies.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Which criteria of one advancement a player has been granted. */
public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> granted = new LinkedHashSet<>();

    /** Stand-in ctor (the game updates an empty progress with the advancement's requirements). */
    public AdvancementProgress(Advancement advancement) {
        this.advancement = advancement;
    }

    public boolean isDone() {
        if (advancement.requirements().isEmpty()) return false;
        for (List<String> group : advancement.requirements()) {
            if (group.stream().noneMatch(granted::contains)) return false;
        }
        return true;
    }

    /** Grants the criterion; false if unknown or already granted. */
    public boolean grantProgress(String criterion) {
        return advancement.criteria().contains(criterion) && granted.add(criterion);
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> remaining = new ArrayList<>(advancement.criteria());
        remaining.removeAll(granted);
        return remaining;
    }
}
