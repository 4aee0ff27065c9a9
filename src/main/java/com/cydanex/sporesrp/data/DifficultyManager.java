/*
 * Defines the three evolution difficulties, each with a display name and a bonus multiplier.
 * fromName resolves a command argument case-insensitively, and fromOrdinal resolves a saved
 * ordinal, falling back to SIMPLE when it is out of range.
 */
package com.cydanex.sporesrp.data;

import org.jetbrains.annotations.Nullable;

/**
 * 演化难度：存档保存其序号，指令按小写名称选择。
 */
public class DifficultyManager {

    public enum Difficulty {
        /**
         * Declaration order fixes the ordinals that fromOrdinal reads, so reordering or inserting
         * constants changes what saved ordinals mean.
         */
        SIMPLE("Simple", 0.5),
        HARD("Hard", 1.0),
        NIGHTMARE("Nightmare", 2.0);

        private final String displayName;
        // 只缩放基础值之上的加成部分
        private final double multiplier;

        Difficulty(String displayName, double multiplier) {
            this.displayName = displayName;
            this.multiplier = multiplier;
        }

        public String getDisplayName() {
            return displayName;
        }

        public double getMultiplier() {
            return multiplier;
        }

        /** 忽略大小写；未知名称返回 null */
        @Nullable
        public static Difficulty fromName(String name) {
            for (Difficulty difficulty : values()) {
                // Matches against the constant name, not displayName, so both "nightmare" and
                // "NIGHTMARE" resolve.
                if (difficulty.name().equalsIgnoreCase(name)) return difficulty;
            }
            return null;
        }

        /** 越界时回到默认的 SIMPLE */
        public static Difficulty fromOrdinal(int ordinal) {
            Difficulty[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : SIMPLE;
        }
    }
}
