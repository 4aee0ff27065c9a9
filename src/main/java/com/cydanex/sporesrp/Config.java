/*
 * Declares every tunable value of the mod as one NeoForge common config. The constructor of the
 * nested Common class runs ModConfigSpec.Builder calls, where each push/pop pair opens a named
 * table and each define returns a typed handle kept in a final field. The static block passes
 * Common::new to Builder.configure, which yields both the filled Common and the finished
 * ModConfigSpec. Other code reads settings through COMMON's handles with get(), so it sees the
 * loaded config file, and the literals here act only as defaults. Many lists are indexed by
 * evolution phase or by creature tier.
 */
package com.cydanex.sporesrp;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec.BooleanValue;
import net.neoforged.neoforge.common.ModConfigSpec.ConfigValue;
import net.neoforged.neoforge.common.ModConfigSpec.DoubleValue;
import net.neoforged.neoforge.common.ModConfigSpec.IntValue;
import net.neoforged.neoforge.common.ModConfigSpec.LongValue;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The outer class carries only the static COMMON and COMMON_SPEC fields. Every setting lives on
 * the nested Common instance.
 */
public class Config {

    /**
     * Each final field is a handle assigned by one builder call in the constructor. The fields are
     * grouped by topic here, but the constructor builds the sections in a different order, and
     * that call order is what sets the layout of the file on disk.
     */
    public static class Common {
        // ---------- 演化相关 ----------
        public final ConfigValue<List<? extends Integer>> phaseThresholds;
        /**
         * Indexed by evolution phase, in parallel with phaseThresholds. With the eleven defaults,
         * phase 3 reads index 3 and gives a 1.7x health multiplier.
         */
        public final ConfigValue<List<? extends Double>> healthMultipliers;
        /**
         * Same phase indexing as healthMultipliers. For example, phase 5 gives 2.0x attack with
         * the defaults.
         */
        public final ConfigValue<List<? extends Double>> attackMultipliers;
        /**
         * The defaults are additive steps of 0.0125 per phase, so phase 4 reads 0.05 and phase 10
         * reads 0.125.
         */
        public final ConfigValue<List<? extends Double>> speedBonuses;
        /**
         * The defaults add 2 armor per phase, from 0 at phase 0 up to 20 at phase 10.
         */
        public final ConfigValue<List<? extends Integer>> armorBonuses;
        /**
         * A fraction per phase that rises from 0.0 to 0.9 across the eleven default entries.
         */
        public final ConfigValue<List<? extends Double>> knockbackResist;
        /**
         * Indexed by transition rather than by phase, so it holds one entry fewer than
         * phaseThresholds. The ten defaults cover 0→1 through 9→10, and the last step waits 6000
         * seconds.
         */
        public final ConfigValue<List<? extends Integer>> phaseUpgradeCooldownSeconds;

        // ---------- 适应性系统 ----------
        public final BooleanValue enableAdaptation;
        /**
         * A per-hit fraction that the spec bounds to 0..1.
         */
        public final DoubleValue reductionPerHit;
        /**
         * Indexed by creature tier, 0 to 3, not by phase, so it keeps four entries whatever the
         * phase count.
         */
        public final ConfigValue<List<? extends Double>> baseImmunity;
        /**
         * Paired with baseImmunity tier by tier. With the defaults, a BOSS-tier cap goes from 0.20
         * at phase 0 to 1.00 at the maximum phase.
         */
        public final ConfigValue<List<? extends Double>> finalMaxReduction;

        // ---------- 支援系统 ----------
        public final BooleanValue enableSupportSystem;
        /**
         * A starting chance that the spec bounds to 0..1.
         */
        public final DoubleValue supportBaseChance;
        /**
         * Limited to 0..0.1 per phase. With the defaults and the per-phase reading given by the
         * key comments, phase 5 gives 0.05 + 5 × 0.02 = 0.15 before any tier factor.
         */
        public final DoubleValue supportPhaseIncrement;
        /**
         * Four entries indexed by tier, in the same order as baseImmunity.
         */
        public final ConfigValue<List<? extends Double>> supportLevelMultipliers;
        /**
         * This is the first of four reinforcement-type chances, and the defaults of the four
         * (0.30, 0.20, 0.30, 0.20) add up to 1.0. Each chance is range-checked on its own, so the
         * spec does not force that sum.
         */
        public final DoubleValue supportMoundChance;
        public final DoubleValue supportSameLevelChance;
        public final DoubleValue supportSecondLowerChance;
        public final DoubleValue supportScentChance;
        /**
         * The range allows 0, which gives no wait between triggers.
         */
        public final IntValue supportCooldownSeconds;
        /**
         * The minimum and maximum distances have separate ranges; the defaults put reinforcements
         * 10 to 15 blocks away.
         */
        public final DoubleValue supportMinSpawnDistance;
        public final DoubleValue supportMaxSpawnDistance;

        // ---------- 生物池 ----------
        public final ConfigValue<List<? extends String>> poolSmall;
        /**
         * Pool entries are plain registry-id strings. The validator only checks that each element
         * is a String, so an unknown id is accepted here.
         */
        public final ConfigValue<List<? extends String>> poolMedium;
        public final ConfigValue<List<? extends String>> poolLarge;
        public final ConfigValue<List<? extends String>> poolBoss;
        /**
         * Shares entries with the pools: spore:mound appears in both the medium pool and this
         * list, and spore:proto in both the large pool and this list.
         */
        public final ConfigValue<List<? extends String>> organoids;

        // ---------- 转化（概率） ----------
        public final DoubleValue conversionSmallMaxHp;
        /**
         * The three HP limits split creatures into pools. With the defaults, a 60 HP mob is past
         * small (50) and under medium (110), and a 200 HP mob falls at or under large (350).
         */
        public final DoubleValue conversionMediumMaxHp;
        public final DoubleValue conversionLargeMaxHp;
        /**
         * A factor multiplied by phase, following the key's own formula. At phase 4 the threshold
         * is 0.4.
         */
        public final DoubleValue conversionHpThresholdFactor;
        /**
         * At phase 4 the default gives 4 × 0.05 = 0.2. At phase 10 it reaches 0.5, which equals
         * maxChance exactly.
         */
        public final DoubleValue conversionBaseFactor;
        public final DoubleValue conversionMaxChance;
        /**
         * Caps how many random pool picks are tried, from 1 to 20.
         */
        public final IntValue conversionMaxAttempts;

        // ---------- 生态系统（方块转化） ----------
        public final BooleanValue enableConversion;
        /**
         * A separate toggle from enableConversion: that one sits in the "conversion" table and
         * this one in "ecosystem".
         */
        public final BooleanValue enableEcosystemConversion;
        public final IntValue conversionIntervalTicks;
        /**
         * Base radius and per-phase growth combine as their comments describe. At phase 4 the
         * defaults give 3 + 4 × 2 = 11 blocks.
         */
        public final IntValue conversionBaseRadius;
        public final IntValue conversionRadiusPerPhase;
        public final DoubleValue conversionChance;
        /**
         * Applies per creature per pass, while globalLimitPerTick caps the total across all
         * creatures in one tick.
         */
        public final IntValue maxBlocksPerBiome;
        public final IntValue globalLimitPerTick;
        /**
         * Each entry is a "source->target" string. The spec only type-checks it, so splitting on
         * "->" and resolving the ids is left to the reader.
         */
        public final ConfigValue<List<? extends String>> conversionMappings;

        // ---------- 菌囊系统 ----------
        public final BooleanValue enableMoundSystem;
        /**
         * The interval is in ticks, from 20 to 1200. The base chance and the per-phase bonus
         * follow the same pattern as the support chances.
         */
        public final IntValue moundSpawnIntervalTicks;
        public final DoubleValue moundSpawnBaseChance;
        public final DoubleValue moundSpawnPhaseBonus;
        public final IntValue moundSpawnRadius;
        /**
         * A global cap per tick, from 1 to 10, not a cap per location.
         */
        public final IntValue moundSpawnMaxPerTick;

        // ---------- 定位系统 ----------
        public final BooleanValue enableTracking;
        /**
         * The amplifier is bounded to 0..255.
         */
        public final IntValue maxMarkerAmplifier;

        // ---------- 感染群系系统 ----------
        public final BooleanValue enableInfectedBiome;
        /**
         * Proto and Mound each get their own radius, step and interval. Only Mound has a maximum
         * radius.
         */
        public final IntValue protoInitialRadius;
        public final IntValue protoRadiusIncrement;
        /**
         * A LongValue measured in minutes, unlike the tick-based intervals elsewhere.
         */
        public final LongValue protoIncreaseIntervalMinutes;
        public final IntValue moundInitialRadius;
        public final IntValue moundRadiusIncrement;
        /**
         * With the defaults, a Mound radius grows 15→20→25→30→35→40 and stops at the 40 cap after
         * five 5-minute steps, which is 25 minutes.
         */
        public final IntValue moundMaxRadius;
        public final LongValue moundIncreaseIntervalMinutes;
        /**
         * The total height is split evenly around the entity. The default 30 covers 15 blocks
         * above and 15 below its Y.
         */
        public final IntValue biomeVerticalHeight;
        /**
         * Limits how many fillbiome sub-commands run per tick, so a large radius is spread across
         * several ticks.
         */
        public final IntValue maxCommandsPerTick;

        // ---------- 演化点数系统 ----------
        public final DoubleValue killPointMultiplier;
        /**
         * Proto periodic points, 1500 by default, are fifty times the Mound default of 30.
         */
        public final DoubleValue protoPeriodicPoints;
        public final DoubleValue moundPeriodicPoints;
        /**
         * There is one death penalty per tier. Proto and Mound have their own penalty fields.
         */
        public final DoubleValue smallDeathPenalty;
        public final DoubleValue mediumDeathPenalty;
        public final DoubleValue largeDeathPenalty;
        public final DoubleValue bossDeathPenalty;
        public final DoubleValue protoDeathPenalty;
        public final DoubleValue moundDeathPenalty;
        public final DoubleValue biomeConvertChunkPoints;
        /**
         * Eleven defaults indexed by phase, the same as the other per-phase lists. At phase 0 the
         * value is 0.2 and at phase 10 it is 2.0.
         */
        public final ConfigValue<List<? extends Double>> phasePointMultipliers;
        public final BooleanValue eternalNightAfterPhase6;
        /**
         * Stored as a long. The default 6000 ticks is 300 seconds at 20 ticks per second.
         */
        public final LongValue moundLevelUpIntervalTicks;
        /**
         * Each entry is a colon-separated string with exactly eight fields. The constructor's
         * validator rejects any other count.
         */
        public final ConfigValue<List<? extends String>> moundSupportConfigs;
        public final IntValue moundScanIntervalTicks;
        /**
         * Indexed by Mound level minus one. A level-3 Mound reads index 2, so with the defaults it
         * gets 30 × 2.5 = 75 points per period.
         */
        public final ConfigValue<List<? extends Double>> moundLevelPointMultipliers;

        // ---------- Proto 标记菌囊 ----------
        public final BooleanValue protoMarkedMoundEnabled;
        /**
         * Check and move intervals are in ticks. The defaults check every 5 seconds and move every
         * 5 minutes.
         */
        public final IntValue protoMarkedMoundCheckIntervalTicks;
        public final IntValue protoMarkedMoundMoveIntervalTicks;
        public final IntValue protoMarkedMoundTargetCount;
        /**
         * The minimum and maximum distances have separate ranges. With the defaults, marked mounds
         * sit 32 to 128 blocks from the Proto.
         */
        public final IntValue protoMarkedMoundMinDistance;
        public final IntValue protoMarkedMoundMaxDistance;

        // ---------- Proto 技能 ----------
        public final BooleanValue protoSkillsEnabled;
        /**
         * Proto skill settings. Cooldowns and check intervals are in ticks and distances are in
         * blocks.
         */
        public final IntValue protoSkill1CooldownTicks;
        public final IntValue protoSkill1MoveMinDist;
        public final IntValue protoSkill1MoveMaxDist;
        public final IntValue protoSkill2CheckIntervalTicks;
        public final IntValue protoSkill2CooldownTicks;
        public final IntValue protoSkill2TargetCount;
        public final IntValue protoSkill2SpawnRange;
        public final IntValue protoSkill3CooldownTicks;
        public final IntValue protoSkill3SpawnCountMin;
        public final IntValue protoSkill3SpawnCountMax;
        /**
         * One count threshold chooses between skill groups: below it skills 2/3 apply, and at or
         * above it skill 4 applies.
         */
        public final IntValue protoSkillLargePoolThreshold;
        public final IntValue protoSkill4CooldownTicks;
        public final IntValue protoSkill4SpawnRange;
        public final IntValue protoSkill4CheckRange;
        public final IntValue protoSkill5CooldownTicks;
        public final IntValue protoSkill5SpawnRange;
        public final IntValue protoSkill5BossCheckRange;
        public final IntValue protoSkill5SpawnCount;

        // ---------- Proto 复活 ----------
        public final BooleanValue protoResurrectionEnabled;
        /**
         * Settings for the lethal-hit counter-skill.
         */
        public final IntValue protoResurrectionCheckRadius;
        public final IntValue protoResurrectionLargePoolThreshold;
        /**
         * A fraction of max health, from 0 to 1. The default of one third is stored as 1.0/3.0 ≈
         * 0.333.
         */
        public final DoubleValue protoResurrectionHealthPercent;
        public final IntValue protoResurrectionResistanceDuration;
        public final IntValue protoResurrectionResistanceAmplifier;
        public final DoubleValue protoResurrectionMoveSpeedMultiplier;
        public final DoubleValue protoResurrectionPushRadius;
        public final DoubleValue protoResurrectionPushStrength;
        /**
         * A plain string holding a sound id; the spec accepts any string.
         */
        public final ConfigValue<String> protoResurrectionSoundId;

        // ---------- Gastgaber Builder ----------
        public final DoubleValue gastgaberBuilderSpawnChance;
        /**
         * Builder point settings. With the defaults, three Medium meals give 105 points, past
         * maxPoints of 100.
         */
        public final DoubleValue gastgaberBuilderCollisionRadius;
        public final IntValue gastgaberBuilderMaxPoints;
        public final IntValue gastgaberBuilderSmallPoints;
        public final IntValue gastgaberBuilderMediumPoints;
        public final IntValue gastgaberBuilderLargePoints;
        public final IntValue gastgaberBuilderCallInterval;
        public final IntValue gastgaberBuilderCallRadius;
        public final IntValue gastgaberBuilderCooldownSeconds;
        /**
         * Structure names without the .nbt suffix, checked only as strings.
         */
        public final ConfigValue<List<? extends String>> gastgaberBuilderStructures;

        // ---------- 完整心智（终极形态）----------
        public final IntValue fullHivemindMinProtoCount;
        /**
         * The range is 0..10, which matches the highest default phase index. It is set on its own
         * and does not follow the length of phaseThresholds.
         */
        public final IntValue fullHivemindMinPhase;
        public final DoubleValue fullHivemindHealthMultiplier;
        public final IntValue fullHivemindArmorBonus;

        /**
         * These mirror the Proto skill fields one for one, with their own keys in a separate
         * table, and the defaults are tighter (for example, skill 1 has a 60-tick cooldown versus
         * 100).
         */
        public final IntValue fullHivemindSkill1Cooldown;
        public final IntValue fullHivemindSkill1MoveMinDist;
        public final IntValue fullHivemindSkill1MoveMaxDist;
        public final IntValue fullHivemindSkill2CheckInterval;
        public final IntValue fullHivemindSkill2Cooldown;
        public final IntValue fullHivemindSkill2TargetCount;
        public final IntValue fullHivemindSkill2SpawnRange;
        public final IntValue fullHivemindSkill3Cooldown;
        public final IntValue fullHivemindSkill3SpawnCountMin;
        public final IntValue fullHivemindSkill3SpawnCountMax;
        public final IntValue fullHivemindSkillLargePoolThreshold;
        public final IntValue fullHivemindSkill4Cooldown;
        public final IntValue fullHivemindSkill4SpawnRange;
        public final IntValue fullHivemindSkill4CheckRange;
        public final IntValue fullHivemindSkill5Cooldown;
        public final IntValue fullHivemindSkill5SpawnRange;
        public final IntValue fullHivemindSkill5BossCheckRange;
        public final IntValue fullHivemindSkill5SpawnCount;

        // ---------- 完整心智·袭击类型 ----------
        public final DoubleValue assaultValueIncrementPerTick;
        /**
         * The increment and the check interval are in ticks, while maxDuration and the cooldown
         * are in seconds.
         */
        public final IntValue assaultValueIncrementInterval;
        public final DoubleValue assaultSmallPoolKillPoints;
        public final DoubleValue assaultMediumPoolKillPoints;
        public final DoubleValue assaultLargePoolKillPoints;
        public final DoubleValue assaultBossPoolKillPoints;
        public final IntValue assaultTriggerCheckInterval;
        public final IntValue assaultDistanceThreshold;
        public final IntValue assaultMaxDuration;
        public final IntValue assaultCooldownSeconds;

        // 世界净化之战
        public final BooleanValue enablePurificationBattle;
        /**
         * A radius in blocks, from 1 to 100.
         */
        public final IntValue playerCheckRadius;

        // HUD 位置
        public final IntValue hudX;
        /**
         * Screen coordinates with ranges capped at 1920 × 1080.
         */
        public final IntValue hudY;

        /**
         * Builds the spec in strict call order. Each push opens a named table, and every key
         * defined until the matching pop lands inside it, so every push must be paired with a pop
         * or the later sections end up nested. Because keys are scoped by table, the same key name
         * such as "enabled" can appear in several sections without clashing.
         */
        Common(ModConfigSpec.Builder builder) {
            // ---------- 演化相关 ----------
            builder.push("evolution");
            // The length of this list sets the phase count used by getMaxPhase: the eleven
            // defaults give phases 0 to 10. The validator accepts only Integer elements.
            phaseThresholds = builder.comment("各阶段所需点数阈值，列表长度即为最大阶段数+1")
                    .defineList("phaseThresholds", List.of(0, 400, 800, 1800, 10000, 100000, 500000, 1000000, 10000000, 50000000, 100000000), o -> o instanceof Integer);
            healthMultipliers = builder.comment("各阶段生命倍率（长度需与阶段数一致）")
                    .defineList("healthMultipliers", List.of(1.0, 1.2, 1.4, 1.7, 2.0, 2.3, 2.6, 3.0, 3.5, 4.0, 4.5), o -> o instanceof Double);
            attackMultipliers = builder.comment("各阶段攻击倍率")
                    .defineList("attackMultipliers", List.of(1.0, 1.1, 1.25, 1.45, 1.7, 2.0, 2.3, 2.7, 3.0, 3.5, 4.0), o -> o instanceof Double);
            speedBonuses = builder.comment("各阶段移动速度增加值")
                    .defineList("speedBonuses", List.of(0.0, 0.0125, 0.025, 0.0375, 0.05, 0.0625, 0.075, 0.0875, 0.1, 0.1125, 0.125), o -> o instanceof Double);
            armorBonuses = builder.comment("各阶段额外护甲值")
                    .defineList("armorBonuses", List.of(0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20), o -> o instanceof Integer);
            knockbackResist = builder.comment("各阶段击退抗性")
                    .defineList("knockbackResist", List.of(0.0, 0.1, 0.2, 0.35, 0.5, 0.6, 0.7, 0.75, 0.8, 0.85, 0.9), o -> o instanceof Double);
            // Holds ten defaults, one per transition. Keep it one entry shorter than
            // phaseThresholds if thresholds are added.
            phaseUpgradeCooldownSeconds = builder.comment("各阶段升级冷却时间（秒），索引0对应阶段0→1，索引9对应阶段9→10",
                            "冷却时间内即使点数足够也不能继续升级，且每次只能升一级")
                    .defineList("phaseUpgradeCooldownSeconds",
                            List.of(2000, 2400, 2350, 2250, 2100, 1900, 1850, 1850, 1900, 6000),
                            o -> o instanceof Integer);
            // Closes "evolution". Keys defined after this line fall back to the root unless
            // another push follows.
            builder.pop();

            // ---------- 生物池 ----------
            builder.push("pools");
            // The TOML keys here (small, medium, large, boss) differ from the field names, so
            // config files use the short names.
            poolSmall = builder.comment("小等级生物池")
                    .defineList("small", List.of("spore:inf_human", "spore:inf_husk", "spore:inf_drowned",
                            "spore:inf_villager", "spore:inf_diseased_villager", "spore:inf_wanderer",
                            "spore:inf_witch", "spore:inf_pillager", "spore:inf_player",
                            "spore:inf_hazmat", "spore:inf_vindicator", "spore:inf_evoker"), o -> o instanceof String);
            poolMedium = builder.comment("中等级生物池")
                    .defineList("medium", List.of("spore:knight", "spore:griefer", "spore:braiomil",
                            "spore:busser", "spore:thorn", "spore:jagd","spore:scavenger","spore:bloater",
                            "spore:naiad", "spore:leaper","spore:slasher","spore:spitter","spore:volatile",
                            "spore:mephitic","spore:gorgon","spore:howler","spore:stalker","spore:brute",
                            "spore:nuclea","spore:protector","spore:gargoyle","spore:conductor","spore:chemist",
                            "spore:inebriater","spore:saugling","spore:vanguard","spore:reaper","spore:mound",
                            "spore:umarmed","spore:usurper","spore:vigil","spore:braurei","spore:verva",
                            "spore:delusioner","spore:reconstructor","spore:hivetumor"), o -> o instanceof String);
            poolLarge = builder.comment("大等级生物池")
                    .defineList("large", List.of("spore:inquisitor", "spore:brot", "spore:grober",
                            "spore:wendigo","spore:ogre","spore:hvindicator","spore:hevoker","spore:proto"), o -> o instanceof String);
            poolBoss = builder.comment("Boss等级生物池")
                    .defineList("boss", List.of("spore:sieger", "spore:howitzer", "spore:stahl","spore:hohlfresser",
                            "spore:gazenbreacher","spore:kraken","spore:leviathan","spore:hindenburg","spore:verfall"), o -> o instanceof String);
            // The validator checks only the element type, so overlap with the pools is allowed.
            organoids = builder.comment("类器官体列表（用于过滤）")
                    .defineList("organoids", List.of("spore:mound", "spore:umarmed", "spore:usurper",
                            "spore:vigil", "spore:braurei", "spore:verva", "spore:delusioner",
                            "spore:reconstructor", "spore:proto", "spore:hivetumor"), o -> o instanceof String);
            builder.pop();

            // ---------- 转化（概率）配置 ----------
            builder.push("conversion");
            // This toggle lives in the "conversion" table even though its field is declared among
            // the ecosystem fields.
            enableConversion = builder.comment("是否启用转化系统")
                    .define("enableConversion", true);
            // The "smallMaxHp"-style keys drop the "conversion" prefix that the fields carry.
            conversionSmallMaxHp = builder.comment("小生物池的最大生命值（< 此值）")
                    .defineInRange("smallMaxHp", 50.0, 1.0, 1000.0);
            conversionMediumMaxHp = builder.comment("中生物池的最大生命值（< 此值）")
                    .defineInRange("mediumMaxHp", 110.0, 1.0, 1000.0);
            conversionLargeMaxHp = builder.comment("大生物池的最大生命值（≤ 此值）")
                    .defineInRange("largeMaxHp", 350.0, 1.0, 1000.0);
            conversionHpThresholdFactor = builder.comment("血量阈值比例（threshold = phase * factor）")
                    .defineInRange("hpThresholdFactor", 0.1, 0.0, 1.0);
            conversionBaseFactor = builder.comment("转化概率基础系数（chance = phase * factor）")
                    .defineInRange("baseFactor", 0.05, 0.0, 1.0);
            conversionMaxChance = builder.comment("转化概率上限")
                    .defineInRange("maxChance", 0.5, 0.0, 1.0);
            conversionMaxAttempts = builder.comment("从池中随机选择实体时的最大尝试次数")
                    .defineInRange("maxAttempts", 5, 1, 20);
            builder.pop();

            // ---------- 适应性系统 ----------
            builder.push("adaptation");
            enableAdaptation = builder.comment("启用适应性系统")
                    .define("enableAdaptation", true);
            reductionPerHit = builder.comment("每次受击增加的减伤比例（例如 0.05 = 5%）")
                    .defineInRange("reductionPerHit", 0.05, 0.0, 1.0);
            // The validator accepts any Double, and neither the list length nor the 0..1 value
            // range is checked for this list.
            baseImmunity = builder.comment("各生物等级（0=SMALL,1=MEDIUM,2=LARGE,3=BOSS）在阶段0时的基础减伤上限")
                    .defineList("baseImmunity", List.of(0.05, 0.10, 0.15, 0.20), o -> o instanceof Double);
            finalMaxReduction = builder.comment("各生物等级在最大演化阶段时的最终减伤上限")
                    .defineList("finalMaxReduction", List.of(0.70, 0.85, 0.95, 1.00), o -> o instanceof Double);
            builder.pop();

            // ---------- 支援系统 ----------
            builder.push("support");
            enableSupportSystem = builder.comment("启用支援系统")
                    .define("enableSupportSystem", true);
            supportBaseChance = builder.comment("阶段0时的基础触发概率")
                    .defineInRange("supportBaseChance", 0.05, 0.0, 1.0);
            // The upper bound is 0.1, so even across ten phases this adds at most 1.0.
            supportPhaseIncrement = builder.comment("每增加一个演化阶段增加的概率")
                    .defineInRange("supportPhaseIncrement", 0.02, 0.0, 0.1);
            supportLevelMultipliers = builder.comment("生物等级系数（0=Small,1=Medium,2=Large,3=Boss）")
                    .defineList("supportLevelMultipliers", List.of(1.0, 1.2, 1.35, 1.5), o -> o instanceof Double);
            supportMoundChance = builder.comment("召唤菌囊的概率")
                    .defineInRange("supportMoundChance", 0.30, 0.0, 1.0);
            supportSameLevelChance = builder.comment("召唤同级生物的概率")
                    .defineInRange("supportSameLevelChance", 0.20, 0.0, 1.0);
            supportSecondLowerChance = builder.comment("召唤第二只下一级生物的概率")
                    .defineInRange("supportSecondLowerChance", 0.30, 0.0, 1.0);
            supportScentChance = builder.comment("召唤支援孢气的概率")
                    .defineInRange("supportScentChance", 0.20, 0.0, 1.0);
            supportCooldownSeconds = builder.comment("每次触发支援后的冷却时间（秒）")
                    .defineInRange("supportCooldownSeconds", 25, 0, 300);
            supportMinSpawnDistance = builder.comment("召唤援军的最小距离（格）")
                    .defineInRange("supportMinSpawnDistance", 10.0, 0.0, 50.0);
            supportMaxSpawnDistance = builder.comment("召唤援军的最大距离（格）")
                    .defineInRange("supportMaxSpawnDistance", 15.0, 1.0, 100.0);
            builder.pop();

            // ---------- 生态系统（方块转化） ----------
            builder.push("ecosystem");
            enableEcosystemConversion = builder.comment("启用生态系统转化")
                    .define("enableEcosystemConversion", true);
            conversionIntervalTicks = builder.comment("转化间隔（tick）")
                    .defineInRange("conversionIntervalTicks", 100, 20, 600);
            conversionBaseRadius = builder.comment("基础转化半径（格）")
                    .defineInRange("conversionBaseRadius", 3, 1, 20);
            conversionRadiusPerPhase = builder.comment("每演化阶段增加的半径（格）")
                    .defineInRange("conversionRadiusPerPhase", 2, 0, 10);
            conversionChance = builder.comment("每次尝试转化的概率")
                    .defineInRange("conversionChance", 0.3, 0.0, 1.0);
            maxBlocksPerBiome = builder.comment("每个生物每次最多转化的方块数")
                    .defineInRange("maxBlocksPerBiome", 10, 1, 20);
            globalLimitPerTick = builder.comment("每个 tick 最多转化的方块总数")
                    .defineInRange("globalLimitPerTick", 10, 1, 50);
            // Thirteen default mappings. Each one's source is a vanilla id and its target is a mod
            // id, except the first.
            conversionMappings = builder.comment("方块映射列表，格式：源ID->目标ID")
                    .defineList("conversionMappings", List.of(
                            "minecraft:grass_block->minecraft:mycelium",
                            "minecraft:stone->spore:infested_stone",
                            "minecraft:cobblestone->spore:infested_cobblestone",
                            "minecraft:dirt->spore:infested_dirt",
                            "minecraft:sand->spore:infested_sand",
                            "minecraft:gravel->spore:infested_gravel",
                            "minecraft:clay->spore:infested_clay",
                            "minecraft:netherrack->spore:infested_netherrack",
                            "minecraft:soul_sand->spore:infested_soul_sand",
                            "minecraft:red_sand->spore:infested_red_sand",
                            "minecraft:end_stone->spore:infested_end_stone",
                            "minecraft:deepslate->spore:infested_deepslate",
                            "minecraft:cobbled_deepslate->spore:infested_cobbled_deepslate"
                    ), o -> o instanceof String);
            builder.pop();

            // ---------- 菌囊配置 ----------
            builder.push("mound");
            enableMoundSystem = builder.comment("启用菌囊系统（自然生成+年龄升级）")
                    .define("enableMoundSystem", true);
            moundSpawnIntervalTicks = builder.comment("自然生成检测间隔（tick）")
                    .defineInRange("spawnIntervalTicks", 100, 20, 1200);
            moundSpawnBaseChance = builder.comment("阶段0时的基础生成概率")
                    .defineInRange("spawnBaseChance", 0.02, 0.0, 1.0);
            moundSpawnPhaseBonus = builder.comment("每演化阶段增加的概率")
                    .defineInRange("spawnPhaseBonus", 0.01, 0.0, 0.1);
            moundSpawnRadius = builder.comment("检测菌囊存在的半径（格）")
                    .defineInRange("spawnRadius", 16, 5, 64);
            moundSpawnMaxPerTick = builder.comment("每tick最多生成菌囊的数量（全局）")
                    .defineInRange("spawnMaxPerTick", 2, 1, 10);
            // Four defaults, one per Mound level from 1 to 4. This list is defined in the "mound"
            // table, not in "mound_support".
            moundLevelPointMultipliers = builder.comment(
                            "菌囊各等级每30秒获得点数的倍率，索引0对应等级1，索引3对应等级4",
                            "实际获得点数 = moundPeriodicPoints * 倍率")
                    .defineList("moundLevelPointMultipliers", List.of(1.0, 1.5, 2.5, 4.0), o -> o instanceof Double);
            builder.pop();

            // ---------- 定位系统 ----------
            builder.push("tracking");
            enableTracking = builder.comment("启用循迹系统（Marker效果）")
                    .define("enableTracking", true);
            maxMarkerAmplifier = builder.comment("最大Marker效果等级（不超过此值）")
                    .defineInRange("maxMarkerAmplifier", 10, 0, 255);
            builder.pop();

            // ---------- 感染群系系统 ----------
            builder.push("infected_biome");
            enableInfectedBiome = builder.comment("启用感染群系系统")
                    .define("enableInfectedBiome", true);
            protoInitialRadius = builder.comment("Proto 实体群系转换初始半径（格）")
                    .defineInRange("protoInitialRadius", 30, 1, 500);
            protoRadiusIncrement = builder.comment("Proto 实体每次半径增加量（格）")
                    .defineInRange("protoRadiusIncrement", 10, 1, 100);
            // The L suffixes select the long overload of defineInRange, which is why this field is
            // a LongValue rather than an IntValue.
            protoIncreaseIntervalMinutes = builder.comment("Proto 实体半径扩大间隔（分钟）")
                    .defineInRange("protoIncreaseIntervalMinutes", 5L, 1L, 60L);
            moundInitialRadius = builder.comment("Mound 实体群系转换初始半径（格）")
                    .defineInRange("moundInitialRadius", 15, 1, 500);
            moundRadiusIncrement = builder.comment("Mound 实体每次半径增加量（格）")
                    .defineInRange("moundRadiusIncrement", 5, 1, 50);
            moundMaxRadius = builder.comment("Mound 实体最大半径（格）")
                    .defineInRange("moundMaxRadius", 40, 1, 500);
            moundIncreaseIntervalMinutes = builder.comment("Mound 实体半径扩大间隔（分钟）")
                    .defineInRange("moundIncreaseIntervalMinutes", 5L, 1L, 60L);
            // The range is 10..256 blocks in total height.
            biomeVerticalHeight = builder.comment("群系替换垂直范围总高度（格，以实体 Y 为中心上下各一半）")
                    .defineInRange("biomeVerticalHeight", 30, 10, 256);
            maxCommandsPerTick = builder.comment("每 tick 最多执行的 fillbiome 子命令数量")
                    .defineInRange("maxCommandsPerTick", 20, 1, 100);
            builder.pop();

            // ---------- 演化点数系统 ----------
            builder.push("evolution_points");
            killPointMultiplier = builder.comment("击杀/转化获得点数 = 目标最大生命值 * 倍数")
                    .defineInRange("killPointMultiplier", 1.0, 0.0, 100.0);
            phasePointMultipliers = builder.comment("各阶段点数获取倍率")
                    .defineList("phasePointMultipliers", List.of(0.2, 0.2, 0.3, 0.5, 0.7, 1.0, 1.2, 1.3, 1.4, 1.6, 2.0), o -> o instanceof Double);
            protoPeriodicPoints = builder.comment("每个 Proto 每60秒奖励点数")
                    .defineInRange("protoPeriodicPoints", 1500.0, 0.0, 100000.0);
            moundPeriodicPoints = builder.comment("每个 Mound 每60秒奖励点数")
                    .defineInRange("moundPeriodicPoints", 30.0, 0.0, 100000.0);
            smallDeathPenalty = builder.comment("小等级真菌死亡扣减点数").defineInRange("smallDeathPenalty", 10.0, 0.0, 10000.0);
            mediumDeathPenalty = builder.comment("中等级真菌死亡扣减点数").defineInRange("mediumDeathPenalty", 40.0, 0.0, 10000.0);
            largeDeathPenalty = builder.comment("大等级真菌死亡扣减点数").defineInRange("largeDeathPenalty", 150.0, 0.0, 10000.0);
            bossDeathPenalty = builder.comment("Boss等级真菌死亡扣减点数").defineInRange("bossDeathPenalty", 600.0, 0.0, 10000.0);
            protoDeathPenalty = builder.comment("Proto死亡额外扣减点数（叠加）").defineInRange("protoDeathPenalty", 5000.0, 0.0, 100000.0);
            moundDeathPenalty = builder.comment("Mound死亡扣减点数").defineInRange("moundDeathPenalty", 250.0, 0.0, 10000.0);
            biomeConvertChunkPoints = builder.comment("群系转换每个新区块奖励点数").defineInRange("biomeConvertChunkPoints", 80.0, 0.0, 1000.0);
            builder.pop();

            // ---------- 菌囊支援配置 ----------
            builder.push("mound_support");
            // The key "levelUpIntervalTicks" in "mound_support" backs the field
            // moundLevelUpIntervalTicks.
            moundLevelUpIntervalTicks = builder.comment("Mound 等级升级间隔（单位：游戏刻，20 tick = 1秒）")
                    .defineInRange("levelUpIntervalTicks", 6000L, 20L, 100000L);
            // The validator casts each element and counts the pieces from split(":").
            // "1:15:0:0:0:0:250:1" splits into 8 parts and passes, and "1:15:0" gives 3 and fails.
            // String.split drops trailing empty strings, so a value ending in ":" counts one field
            // fewer.
            moundSupportConfigs = builder.comment(
                            "Mound 各等级支援参数，格式：等级:范围:最小small:最大small:最小medium:最大medium:冷却秒数:是否生成孢气(0/1)",
                            "例如：1:15:0:0:0:0:60:1  表示一级，范围15格，不生成small/medium，冷却30秒，生成孢气",
                            "二级：2:20:1:2:0:0:20:0",
                            "三级：3:30:1:1:1:1:20:0",
                            "四级：4:40:0:0:1:2:20:0"
                    )
                    .defineList("supportConfigs", List.of(
                            "1:15:0:0:0:0:250:1",
                            "2:20:1:2:0:0:15:0",
                            "3:30:1:3:1:1:15:0",
                            "4:40:0:0:2:3:15:0"
                    ), o -> o instanceof String && ((String) o).split(":").length == 8);
            // The range is 5..100 ticks, so scans run at least every 5 ticks.
            moundScanIntervalTicks = builder.comment("菌囊实体扫描间隔（tick），即使冷却已结束，也不会每 tick 扫描")
                    .defineInRange("scanIntervalTicks", 40, 5, 100);
            builder.pop();

            // Defined right after the pop of "mound_support" and before the next push, so this key
            // sits at the root of the config, not inside any table.
            eternalNightAfterPhase6 = builder.comment("当演化阶段达到6后是否强制永夜（世界时间锁定为夜晚）")
                    .define("eternalNightAfterPhase6", true);

            // ---------- Proto 标记菌囊 ----------
            builder.push("proto_marked_mound");
            // The key "enabled" repeats in proto_skills and proto_resurrection. The table path
            // keeps the three keys apart.
            protoMarkedMoundEnabled = builder.comment("启用 Proto 标记菌囊自动生成与维护")
                    .define("enabled", true);
            protoMarkedMoundCheckIntervalTicks = builder.comment("检查标记菌囊数量的间隔（tick，20 tick = 1秒）")
                    .defineInRange("checkIntervalTicks", 100, 20, 600);
            protoMarkedMoundMoveIntervalTicks = builder.comment("标记菌囊移动间隔（tick，默认 5分钟 = 6000 tick）")
                    .defineInRange("moveIntervalTicks", 6000, 20, 12000);
            protoMarkedMoundTargetCount = builder.comment("目标标记菌囊数量（低于此值则生成）")
                    .defineInRange("targetCount", 5, 1, 20);
            protoMarkedMoundMinDistance = builder.comment("生成/移动标记菌囊的最小距离（格）")
                    .defineInRange("minDistance", 32, 10, 100);
            protoMarkedMoundMaxDistance = builder.comment("生成/移动标记菌囊的最大距离（格）")
                    .defineInRange("maxDistance", 128, 50, 500);
            builder.pop();

            // ---------- Proto 技能 ----------
            builder.push("proto_skills");
            protoSkillsEnabled = builder.comment("启用 Proto 技能系统")
                    .define("enabled", true);
            protoSkill1CooldownTicks = builder.comment("技能1冷却时间（tick）")
                    .defineInRange("skill1CooldownTicks", 100, 20, 600);
            protoSkill1MoveMinDist = builder.comment("技能1移动 mound 的最小距离（格）")
                    .defineInRange("skill1MoveMinDist", 15, 5, 50);
            protoSkill1MoveMaxDist = builder.comment("技能1移动 mound 的最大距离（格）")
                    .defineInRange("skill1MoveMaxDist", 25, 5, 50);
            protoSkill2CheckIntervalTicks = builder.comment("技能2检查间隔（tick）")
                    .defineInRange("skill2CheckIntervalTicks", 20, 10, 100);
            protoSkill2CooldownTicks = builder.comment("技能2每次生成后的冷却（tick）")
                    .defineInRange("skill2CooldownTicks", 60, 10, 200);
            protoSkill2TargetCount = builder.comment("技能2目标 largepool 生物数量（低于此值则生成保育体）")
                    .defineInRange("skill2TargetCount", 3, 1, 20);
            protoSkill2SpawnRange = builder.comment("技能2生成保育体的搜索范围（格）")
                    .defineInRange("skill2SpawnRange", 64, 16, 128);
            protoSkill3CooldownTicks = builder.comment("技能3冷却时间（tick）")
                    .defineInRange("skill3CooldownTicks", 200, 20, 600);
            protoSkill3SpawnCountMin = builder.comment("技能3每次生成最少保育体数量（每个位置）")
                    .defineInRange("skill3SpawnCountMin", 1, 1, 10);
            // The lower bound is 2 here but 1 for the minimum, so the two fields use different
            // ranges.
            protoSkill3SpawnCountMax = builder.comment("技能3每次生成最多保育体数量（每个位置）")
                    .defineInRange("skill3SpawnCountMax", 2, 2, 10);
            protoSkillLargePoolThreshold = builder.comment("largepool 数量阈值，低于此值启用技能2/3，高于等于此值启用技能4")
                    .defineInRange("largePoolThreshold", 5, 1, 20);
            protoSkill4CooldownTicks = builder.comment("技能4冷却（tick）")
                    .defineInRange("skill4CooldownTicks", 200, 20, 600);
            protoSkill4SpawnRange = builder.comment("技能4生成 delusioner 的最大距离（格）")
                    .defineInRange("skill4SpawnRange", 16, 5, 30);
            protoSkill4CheckRange = builder.comment("技能4检测 delusioner 存在的范围（格）")
                    .defineInRange("skill4CheckRange", 64, 10, 128);
            protoSkill5CooldownTicks = builder.comment("技能5冷却（tick）")
                    .defineInRange("skill5CooldownTicks", 300, 20, 600);
            protoSkill5SpawnRange = builder.comment("技能5生成 reconstructor 的最大距离（格）")
                    .defineInRange("skill5SpawnRange", 16, 5, 30);
            protoSkill5BossCheckRange = builder.comment("技能5检测 boss 存在的范围（格）")
                    .defineInRange("skill5BossCheckRange", 128, 10, 256);
            protoSkill5SpawnCount = builder.comment("技能5每次生成 reconstructor 的数量")
                    .defineInRange("skill5SpawnCount", 2, 1, 5);
            builder.pop();

            // ---------- Proto 复活 ----------
            builder.push("proto_resurrection");
            protoResurrectionEnabled = builder.comment("是否启用 Proto 致命反击技能")
                    .define("enabled", true);
            protoResurrectionCheckRadius = builder.comment("检测范围（格），在此范围内统计 LargePool 和 Boss 生物")
                    .defineInRange("checkRadius", 128, 16, 256);
            protoResurrectionLargePoolThreshold = builder.comment("触发技能所需的最低 LargePool 生物数量")
                    .defineInRange("largePoolThreshold", 5, 1, 30);
            // Written as 1.0 / 3.0 so the default is the closest double to one third.
            protoResurrectionHealthPercent = builder.comment("复活后恢复的血量百分比（0.0~1.0）")
                    .defineInRange("healthPercent", 1.0 / 3.0, 0.0, 1.0);
            protoResurrectionResistanceDuration = builder.comment("抗性提升效果持续时间（秒）")
                    .defineInRange("resistanceDuration", 20, 1, 120);
            // The amplifier is zero-based, from 0 to 10.
            protoResurrectionResistanceAmplifier = builder.comment("抗性提升效果等级（0=I, 1=II, 2=III, 3=IV, 4=V）")
                    .defineInRange("resistanceAmplifier", 4, 0, 10);
            protoResurrectionMoveSpeedMultiplier = builder.comment("召回生物移动速度倍率（1.0 = 正常速度，2.0 = 两倍速度）")
                    .defineInRange("moveSpeedMultiplier", 1.5, 0.5, 4.0);
            protoResurrectionPushRadius = builder.comment("击退非真菌生物的半径（格）")
                    .defineInRange("pushRadius", 16.0, 0.0, 64.0);
            protoResurrectionPushStrength = builder.comment("击退力度（1.0 = 正常击退，2.0 = 两倍力度）")
                    .defineInRange("pushStrength", 2.5, 0.0, 10.0);
            // define with a String default gives a ConfigValue<String> without a range or type
            // validator.
            protoResurrectionSoundId = builder.comment("触发时播放的音效 ID，格式：modid:sound_name", "留空则不播放音效")
                    .define("soundId", "sporesrp:proto_resurrection");
            builder.pop();

            // ---------- Gastgaber Builder ----------
            builder.push("gastgaber_builder");
            gastgaberBuilderSpawnChance = builder.comment("Gastgaber 转化为 Builder 的概率 (0.0 ~ 1.0)")
                    .defineInRange("spawnChance", 0.2, 0.0, 1.0);
            gastgaberBuilderCollisionRadius = builder.comment("Builder 吞噬检测半径（格）")
                    .defineInRange("collisionRadius", 2.0, 0.5, 8.0);
            gastgaberBuilderMaxPoints = builder.comment("Builder 触发结构生成所需的最大点数")
                    .defineInRange("maxPoints", 100, 10, 1000);
            gastgaberBuilderSmallPoints = builder.comment("吞噬 Small 等级生物获得的点数")
                    .defineInRange("smallPoints", 15, 1, 50);
            gastgaberBuilderMediumPoints = builder.comment("吞噬 Medium 等级生物获得的点数")
                    .defineInRange("mediumPoints", 35, 1, 50);
            // The default of 50 equals the top of the range.
            gastgaberBuilderLargePoints = builder.comment("吞噬 Large 等级生物获得的点数")
                    .defineInRange("largePoints", 50, 1, 50);
            gastgaberBuilderCallInterval = builder.comment("Builder 呼叫周围生物的间隔（秒）")
                    .defineInRange("callInterval", 15, 5, 120);
            gastgaberBuilderCallRadius = builder.comment("Builder 呼叫周围生物的半径（格）")
                    .defineInRange("callRadius", 20, 5, 64);
            gastgaberBuilderCooldownSeconds = builder.comment("Builder 结构生成后的冷却时间（秒）")
                    .defineInRange("cooldownSeconds", 180, 10, 600);
            // The defaults list a single name, so any random choice returns it.
            gastgaberBuilderStructures = builder.comment(
                            "Builder 可能生成的结构列表（文件名，不含 .nbt 后缀）",
                            "例如：[\"builder_structure_1\", \"builder_structure_2\", \"builder_structure_3\"]",
                            "程序会从列表中随机选择一个生成",
                            "结构文件必须放在 data/sporesrp/structure/ 目录下"
                    )
                    .defineList("structures", List.of("overgrown_spawner"), o -> o instanceof String);
            builder.pop();

            // ---------- 完整心智（终极形态）----------
            builder.push("full_hivemind");
            fullHivemindMinProtoCount = builder.comment("转化完整心智所需的最低 Proto 数量")
                    .defineInRange("minProtoCount", 3, 1, 10);
            // Accepts 0..10, a range that lines up with the default phaseThresholds length minus
            // one.
            fullHivemindMinPhase = builder.comment("转化完整心智所需的最低演化阶段")
                    .defineInRange("minPhase", 8, 0, 10);
            fullHivemindHealthMultiplier = builder.comment("完整心智生命值倍率")
                    .defineInRange("healthMultiplier", 1.5, 1.0, 5.0);
            fullHivemindArmorBonus = builder.comment("完整心智额外护甲值")
                    .defineInRange("armorBonus", 10, 0, 30);
            builder.pop();

            // ---------- 完整心智技能 ----------
            builder.push("full_hivemind_skills");
            fullHivemindSkill1Cooldown = builder.comment("技能1冷却（tick）")
                    .defineInRange("skill1Cooldown", 60, 20, 600);
            fullHivemindSkill1MoveMinDist = builder.comment("技能1移动最小距离")
                    .defineInRange("skill1MoveMinDist", 20, 5, 50);
            fullHivemindSkill1MoveMaxDist = builder.comment("技能1移动最大距离")
                    .defineInRange("skill1MoveMaxDist", 35, 5, 50);

            // The lower bound and the default are both 10, so the default sits at the fastest
            // allowed check interval.
            fullHivemindSkill2CheckInterval = builder.comment("技能2检查间隔（tick）")
                    .defineInRange("skill2CheckInterval", 10, 10, 100);
            fullHivemindSkill2Cooldown = builder.comment("技能2冷却（tick）")
                    .defineInRange("skill2Cooldown", 40, 10, 200);
            fullHivemindSkill2TargetCount = builder.comment("技能2目标 largepool 数量阈值")
                    .defineInRange("skill2TargetCount", 7, 1, 20);
            fullHivemindSkill2SpawnRange = builder.comment("技能2生成范围")
                    .defineInRange("skill2SpawnRange", 48, 16, 128);

            fullHivemindSkill3Cooldown = builder.comment("技能3冷却（tick）")
                    .defineInRange("skill3Cooldown", 100, 20, 600);
            fullHivemindSkill3SpawnCountMin = builder.comment("技能3生成最少数量")
                    .defineInRange("skill3SpawnCountMin", 2, 1, 10);
            fullHivemindSkill3SpawnCountMax = builder.comment("技能3生成最多数量")
                    .defineInRange("skill3SpawnCountMax", 4, 2, 10);
            // The default of 13 is above fullHivemindSkill2TargetCount's default of 7.
            fullHivemindSkillLargePoolThreshold = builder.comment("largepool 数量阈值")
                    .defineInRange("largePoolThreshold", 13, 1, 20);

            fullHivemindSkill4Cooldown = builder.comment("技能4冷却（tick）")
                    .defineInRange("skill4Cooldown", 120, 20, 600);
            fullHivemindSkill4SpawnRange = builder.comment("技能4生成最大距离")
                    .defineInRange("skill4SpawnRange", 16, 5, 30);
            fullHivemindSkill4CheckRange = builder.comment("技能4检测范围")
                    .defineInRange("skill4CheckRange", 64, 10, 128);

            fullHivemindSkill5Cooldown = builder.comment("技能5冷却（tick）")
                    .defineInRange("skill5Cooldown", 180, 20, 600);
            fullHivemindSkill5SpawnRange = builder.comment("技能5生成最大距离")
                    .defineInRange("skill5SpawnRange", 16, 5, 30);
            fullHivemindSkill5BossCheckRange = builder.comment("技能5 Boss 检测范围")
                    .defineInRange("skill5BossCheckRange", 128, 10, 256);
            fullHivemindSkill5SpawnCount = builder.comment("技能5生成数量")
                    .defineInRange("skill5SpawnCount", 3, 1, 5);
            builder.pop();

            // ---------- 完整心智·袭击类型 ----------
            builder.push("full_hivemind_assault");
            assaultValueIncrementPerTick = builder.comment("每次增加袭击值的数值")
                    .defineInRange("incrementPerTick", 20.0, 1.0, 100.0);
            // The interval and the increment combine: with the defaults, 20 assault value is added
            // every 6000 ticks, which is 5 minutes.
            assaultValueIncrementInterval = builder.comment("袭击值增加间隔（tick），默认 5 分钟 = 6000 tick")
                    .defineInRange("incrementInterval", 6000, 600, 12000);
            assaultSmallPoolKillPoints = builder.comment("玩家击杀 SmallPool 生物获得的袭击值")
                    .defineInRange("smallPoolKillPoints", 5.0, 0.0, 100.0);
            assaultMediumPoolKillPoints = builder.comment("玩家击杀 MediumPool 生物获得的袭击值")
                    .defineInRange("mediumPoolKillPoints", 10.0, 0.0, 100.0);
            assaultLargePoolKillPoints = builder.comment("玩家击杀 LargePool 生物获得的袭击值")
                    .defineInRange("largePoolKillPoints", 15.0, 0.0, 100.0);
            assaultBossPoolKillPoints = builder.comment("玩家击杀 BossPool 生物获得的袭击值")
                    .defineInRange("bossPoolKillPoints", 25.0, 0.0, 100.0);
            assaultTriggerCheckInterval = builder.comment("袭击触发检查间隔（tick），默认 5 分钟 = 6000 tick")
                    .defineInRange("triggerCheckInterval", 6000, 600, 12000);
            // A distance in blocks, from 32 to 512.
            assaultDistanceThreshold = builder.comment("触发袭击的玩家距离阈值（格）")
                    .defineInRange("distanceThreshold", 128, 32, 512);
            assaultMaxDuration = builder.comment("袭击最大持续时间（秒），超时自动结束")
                    .defineInRange("maxDuration", 600, 60, 3600);
            assaultCooldownSeconds = builder.comment("袭击结束后冷却时间（秒）")
                    .defineInRange("cooldownSeconds", 1200, 60, 7200);
            builder.pop();

            // ---------- 世界净化之战 ----------
            builder.push("purification_battle");
            enablePurificationBattle = builder.comment("启用世界净化之战")
                    .define("enablePurificationBattle", true);
            // A radius in blocks.
            playerCheckRadius = builder.comment("玩家守点检测半径（格）")
                    .defineInRange("playerCheckRadius", 10, 1, 100);
            builder.pop();

            // ---------- HUD 位置 ----------
            builder.push("hud");
            // Both coordinates are pixel offsets from the top-left corner with fixed bounds, and
            // they are not scaled.
            hudX = builder.comment("HUD 左上角 X 坐标（相对于屏幕左侧）")
                    .defineInRange("x", 150, 0, 1920);
            hudY = builder.comment("HUD 左上角 Y 坐标（相对于屏幕顶部）")
                    .defineInRange("y", 5, 0, 1080);
            builder.pop();
        }

        /**
         * Gives the highest phase index by taking the threshold count minus one. The eleven
         * defaults return 10. A one-entry list returns 0, and an empty list returns -1.
         */
        public int getMaxPhase() {
            return phaseThresholds.get().size() - 1;
        }
    }

    /**
     * Assigned once in the static block. COMMON_SPEC is the spec and COMMON holds the handles that
     * read from it.
     */
    public static final ModConfigSpec COMMON_SPEC;
    public static final Common COMMON;

    static {
        // configure runs Common::new on a new builder, then builds the spec from the calls it
        // made. Left holds the Common and right holds the ModConfigSpec.
        Pair<Common, ModConfigSpec> specPair = new ModConfigSpec.Builder().configure(Common::new);
        COMMON_SPEC = specPair.getRight();
        COMMON = specPair.getLeft();
    }
}
