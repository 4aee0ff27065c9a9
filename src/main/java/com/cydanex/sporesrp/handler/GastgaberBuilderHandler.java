/*
 * Tracks Gastgaber entities flagged as builders, keeping a builder flag, a point total and a
 * cooldown end tick in each entity's persistent NBT data. Every tenth server tick, each level's
 * cached living builders eat nearby living entities from the "spore" namespace that are neither
 * bosses nor organoids. Eaten entities are discarded and add points according to their infection
 * level. When the points reach the configured maximum, the points reset, a cooldown starts, and a
 * randomly chosen configured template is placed beneath the builder. Outside cooldown, builders
 * also send idle nearby fungal mobs walking toward themselves, with each builder's last call tick
 * kept in a shared concurrent map that death, reset and clearCache prune.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.util.SporeEntityCache;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Gastgaberの「Builder（建築者）」のロジックを管理するハンドラ
 *
 * <p>【機能概要】
 * 1. Builderが近くの菌糸体エンティティを捕食してポイントを獲得
 * 2. ポイント上限で構造を生成し、ポイントをリセット・クールダウンを設定
 * 3. 一定間隔で近くの菌糸体をBuilderへ呼び寄せる
 *
 * <p>【ポイントシステム】
 * - 感染レベル0/1/2ごとにConfigのポイントを加算
 * - 上限超過: ポイントは上限値にクランプされる
 *
 * <p>【構造生成】
 * - 設定ファイルのリストからランダムで1つ選択
 * - Builderの真下を基準に設置
 *
 * <p>【捕食範囲】
 * - 菌糸体は「spore」MODのエンティティのみ対象
 * - ボスとオルガノイドは対象外
 * - 捕食した瞬間に削除（discard）
 */
public class GastgaberBuilderHandler {

    // === NBTタグキー ===
    /** Builder状態を示すNBTキー */
    public static final String BUILDER_TAG = "IsGastgaberBuilder";
    /** Builderのポイントを示すNBTキー */
    public static final String POINTS_TAG = "GastgaberBuilderPoints";
    /** Builderのクールダウン終了時刻を示すNBTキー */
    public static final String COOLDOWN_TAG = "GastgaberBuilderCooldown";

    // === Config値取得 ===

    /** Builder変化確率を取得 */
    private static double getSpawnChance() {
        return Config.COMMON.gastgaberBuilderSpawnChance.get();
    }

    /** 捕食範囲を取得 */
    private static double getCollisionRadius() {
        return Config.COMMON.gastgaberBuilderCollisionRadius.get();
    }

    /** 構造生成に必要なポイント上限を取得 */
    private static int getMaxPoints() {
        return Config.COMMON.gastgaberBuilderMaxPoints.get();
    }

    /** SMALLエンティティからのポイント */
    private static int getSmallPoints() {
        return Config.COMMON.gastgaberBuilderSmallPoints.get();
    }

    /** MEDIUMエンティティからのポイント */
    private static int getMediumPoints() {
        return Config.COMMON.gastgaberBuilderMediumPoints.get();
    }

    /** LARGEエンティティからのポイント */
    private static int getLargePoints() {
        return Config.COMMON.gastgaberBuilderLargePoints.get();
    }

    /** 召喚間隔（ティック） */
    private static int getCallInterval() {
        // Converts seconds to ticks at 20 per second, so 30 seconds gives 600 ticks, which is
        // always a multiple of the 10-tick scan step in onServerTick.
        return Config.COMMON.gastgaberBuilderCallInterval.get() * 20; // 秒→tick
    }

    /** 召喚範囲（ブロック） */
    private static int getCallRadius() {
        return Config.COMMON.gastgaberBuilderCallRadius.get();
    }

    /** 構造生成後のクールダウン（ティック） */
    private static int getCooldownTicks() {
        // Uses the same seconds-to-ticks conversion, so a 60-second setting yields a 1200-tick
        // cooldown.
        return Config.COMMON.gastgaberBuilderCooldownSeconds.get() * 20; // 秒→tick
    }

    // === 呼び出しクールダウン管理 ===
    /** 呼び出しクールダウン：ビルダーUUID → 最後の呼び出しティック */
    private static final ConcurrentHashMap<UUID, Long> builderCallCooldown = new ConcurrentHashMap<>();

    // === 判定メソッド ===

    /**
     * 対象がBuilder状態かどうかを判定
     *
     * @param entity 対象となる生物エンティティ
     * @return Builder状態の場合true
     */
    public static boolean isBuilder(LivingEntity entity) {
        if (entity == null) return false;
        CompoundTag data = entity.getPersistentData();
        // The tag must be present and true, so an entity that never had the flag written counts as
        // a non-builder.
        return data.contains(BUILDER_TAG) && data.getBoolean(BUILDER_TAG);
    }

    /**
     * Builderのポイントを取得
     *
     * @param entity 対象となる生物エンティティ
     * @return 現在のポイント（非Builderは0）
     */
    public static int getPoints(LivingEntity entity) {
        if (entity == null) return 0;
        CompoundTag data = entity.getPersistentData();
        // The builder flag is not checked, so any entity reads as 0 when the key is absent.
        return data.getInt(POINTS_TAG);
    }

    /**
     * Builderのポイントを設定
     *
     * <p>上限値でクランプされ、0未満にならない
     *
     * @param entity 対象エンティティ
     * @param points 新しいポイント値
     */
    public static void setPoints(LivingEntity entity, int points) {
        if (entity == null) return;
        int maxPoints = getMaxPoints();
        CompoundTag data = entity.getPersistentData();
        // Clamps into the range from 0 to the current configured maximum: with a maximum of 100,
        // 130 is stored as 100 and -5 as 0.
        data.putInt(POINTS_TAG, Math.max(0, Math.min(points, maxPoints)));
    }

    /**
     * クールダウン終了時刻を取得
     *
     * @param entity 対象エンティティ
     * @return クールダウン終了時刻（ティック）
     */
    public static long getCooldown(LivingEntity entity) {
        if (entity == null) return 0;
        CompoundTag data = entity.getPersistentData();
        // Reads the same server tick counter that onServerTick passes in as currentTick, so stored
        // end ticks and scan ticks share one clock.
        long now = entity.level().getServer().getTickCount();
        // An end more than one cooldown ahead was saved in an earlier session, whose tick count ran
        // higher; it becomes a full cooldown from now.
        if (data.getLong(COOLDOWN_TAG) > now + getCooldownTicks()) data.putLong(COOLDOWN_TAG, now + getCooldownTicks());
        // Returns 0 for a builder that was never put on cooldown, and tick counts never fall below
        // 0, so no cooldown is in effect. For example, with a 600-tick cooldown, now at 1000 and a
        // stored end of 5000, the end is rewritten to 1600.
        return data.getLong(COOLDOWN_TAG);
    }

    /**
     * クールダウンを設定
     *
     * <p>構造生成後に呼び出される
     *
     * @param entity 対象エンティティ
     * @param currentTick 現在の時刻（ティック）
     */
    public static void setCooldown(LivingEntity entity, long currentTick) {
        if (entity == null) return;
        CompoundTag data = entity.getPersistentData();
        // Stores an absolute end tick: at tick 1000 with 30 seconds configured, the end is 1000 +
        // 600 = 1600.
        data.putLong(COOLDOWN_TAG, currentTick + getCooldownTicks());
    }

    /**
     * エンティティをBuilder状態にマーク
     *
     * <p>NBTタグを設定し、名前を変更
     *
     * @param entity 対象となる生物エンティティ
     */
    public static void markAsBuilder(LivingEntity entity) {
        if (entity == null) return;
        CompoundTag data = entity.getPersistentData();
        // Marking an entity that is already a builder wipes its points and cooldown as well.
        data.putBoolean(BUILDER_TAG, true);
        data.putInt(POINTS_TAG, 0);
        data.putLong(COOLDOWN_TAG, 0);

        // 名前を固定（表示）
        entity.setCustomName(Component.literal("builder"));
        // Keeps the fixed "builder" name visible above the entity.
        entity.setCustomNameVisible(true);

        SporeSRP.LOGGER.info("Gastgaber {} marked as Builder", entity.getUUID());
    }

    /**
    * 対象が菌糸体（sporeMODのエンティティ）かどうかを判定
    *
    * <p>【判定条件】
    * - エンティティタイプのnamespaceが"spore"
    *
    * @param entity 対象となる生物エンティティ
    * @return 菌糸体の場合true
    */
    public static boolean isFungalEntity(LivingEntity entity) {
        if (entity == null) return false;
        var typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Builders of the type spore:gastgaber also pass this check, so consumeEntity has to
        // exclude them itself.
        return typeId != null && "spore".equals(typeId.getNamespace());
    }

    /**
    * 対象がボスまたはオルガノイドかどうかを判定
    *
    * @param entity 対象となる生物エンティティ
    * @return ボスまたはオルガノイドの場合true
    */
    private static boolean isBossOrOrganoid(LivingEntity entity) {
        var typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (typeId == null) return false;
        String idStr = typeId.toString();
        // Compares the full "namespace:path" string of the type against both lists.
        return SporeEntityHelper.getBossPool().contains(idStr) ||
               SporeEntityHelper.getOrganoids().contains(idStr);
    }

    /**
    * エンティティを捕食してポイントを獲得
    *
    * <p>1. 対象がBuilderの場合は処理をスキップ
    * <p>2. クールダウン中は処理をスキップ
    * <p>3. ボス・オルガノイドはスキップ
    * <p>4. 感染レベルに対応するポイントを加算（対応しないレベルはスキップ）
    * <p>5. 生物を削除（discard）
    * <p>6. 上限に達した場合、構造生成をトリガー
    *
    * @param builder Builderエンティティ
    * @param prey 捕食対象の菌糸体エンティティ
    * @param currentTick 現在の時刻（ティック）
    */
    private static void consumeEntity(LivingEntity builder, LivingEntity prey, long currentTick) {
        // Keeps one builder from eating another builder that is within its range.
        if (isBuilder(prey)) return;

        // クールダウン中はスキップ
        long cooldownEnd = getCooldown(builder);
        // While the cooldown runs, prey is left alive and earns nothing, even though the scan
        // still passes each one here.
        if (currentTick < cooldownEnd) return;

        // ボスとオルガノイドはスキップ
        if (isBossOrOrganoid(prey)) return;

        // 感染レベルからポイント計算（SporeEntityHelperを使用）
        int level = SporeEntityHelper.getInfectedLevel(prey);
        int points;
        // An infection level outside 0 to 2 returns before the discard, so that prey survives and
        // adds no points.
        switch (level) {
            case 0 -> points = getSmallPoints();
            case 1 -> points = getMediumPoints();
            case 2 -> points = getLargePoints();
            default -> {
                return;
            }
        }

        // ポイント加算
        int currentPoints = getPoints(builder);
        int maxPoints = getMaxPoints();
        // For example, 90 points plus a level-2 prey worth 25 with a maximum of 100 gives 100,
        // which triggers a structure.
        int newPoints = Math.min(currentPoints + points, maxPoints);
        // setPoints clamps the value again, which also keeps a negative configured point value
        // from pushing the total below 0.
        setPoints(builder, newPoints);

        // 捕食した瞬間に削除
        prey.discard();

        SporeSRP.LOGGER.debug("Builder {} consumed {} (level {}), points: {} → {}",
            builder.getUUID(), BuiltInRegistries.ENTITY_TYPE.getKey(prey.getType()),
            level, currentPoints, newPoints);

        // 構造生成チェック
        if (newPoints >= maxPoints) {
            // triggerStructure resets the points and starts the cooldown, so the remaining prey in
            // the same scan are skipped by the cooldown check above.
            triggerStructure(builder);
        }
    }

    // === イベントハンドラ ===

    /**
     * エンティティがワールドに参加した時の処理
     *
     * <p>現在は何も処理しない
     *
     * @param event エンティティ参加イベント
     */
    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // Only the guard checks run; the handler takes no action on joining entities.
        if (!Config.COMMON_SPEC.isLoaded()) return;
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;
    }

    /**
     * エンティティ死亡時の処理
     *
     * <p>Builderキャッシュの削除
     *
     * @param event 死亡イベント
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;

        LivingEntity entity = event.getEntity();
        // The death of a builder is handled only on the server, where the call map is kept.
        if (entity.level().isClientSide()) return;

        // Builderが死んだ場合、キャッシュから削除
        if (isBuilder(entity)) {
            // Drops the builder's last call tick so the map does not hold UUIDs of dead builders.
            builderCallCooldown.remove(entity.getUUID());
            SporeSRP.LOGGER.debug("Builder {} removed from state cache", entity.getUUID());
        }
    }

    /**
     * サーバーtick処理
     *
     * <p>捕食・召喚処理を担当
     * 10ティック（0.5秒）に1回実行
     *
     * @param event サーバーtickイベント
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!Config.COMMON_SPEC.isLoaded()) return;

        long currentTick = event.getServer().getTickCount();
        // Runs the scan on every tenth tick only, so any call interval is tested at 10-tick
        // resolution.
        if (currentTick % 10 != 0) return;

        // Config values are read once per scan and shared by every level and every builder.
        double collisionRadius = getCollisionRadius();
        int callInterval = getCallInterval();
        int callRadius = getCallRadius();

        for (ServerLevel level : event.getServer().getAllLevels()) {
            // エンティティキャッシュを使用してBuilderを取得
            List<LivingEntity> builders = SporeEntityCache.getAliveBuilders(level);
            if (builders.isEmpty()) continue;

            for (LivingEntity builder : builders) {
                if (builder == null || !builder.isAlive()) continue;

                var builderTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(builder.getType());
                // Only cached entities whose type is exactly spore:gastgaber are processed; any
                // other type is skipped.
                if (builderTypeId == null || !"spore:gastgaber".equals(builderTypeId.toString())) continue;

                // 捕食処理
                AABB searchBox = builder.getBoundingBox().inflate(collisionRadius);
                double collisionRadiusSq = collisionRadius * collisionRadius;
                // Bosses and organoids are filtered out here already, and consumeEntity checks
                // them again.
                List<LivingEntity> nearbyEntities = level.getEntitiesOfClass(LivingEntity.class, searchBox,
                    e -> e != builder && e.isAlive()
                        && isFungalEntity(e)
                        && !isBossOrOrganoid(e)
                        && e.distanceToSqr(builder) <= collisionRadiusSq);

                for (LivingEntity prey : nearbyEntities) {
                    consumeEntity(builder, prey, currentTick);
                    // Stops eating once the builder is no longer alive.
                    if (!builder.isAlive()) break;
                }

                // 召喚処理
                long cooldownEnd = getCooldown(builder);
                if (currentTick >= cooldownEnd) {
                    UUID builderId = builder.getUUID();
                    Long lastCall = builderCallCooldown.get(builderId);
                    // A builder with no entry calls at once; with a 200-tick interval and a last
                    // call at 1000, the next call comes at the first scan at or after tick 1200.
                    if (lastCall == null || currentTick - lastCall >= callInterval) {
                        callNearbyFungal(builder, level, callRadius);
                        // The tick is recorded even when callNearbyFungal found nothing to call,
                        // so the interval restarts in either case.
                        builderCallCooldown.put(builderId, currentTick);
                    }
                }
            }
        }
    }

    /**
     * 近くの菌糸体を呼び寄せる
     *
     * <p>【動作】
     * 1. 指定範囲内の菌糸体を検索
     * 2. ナビゲーションが完了している（移動していない）菌糸体を選出
     * 3. 菌糸体をBuilderへ向かわせる（pathfinding経由）
     *
     * @param builder Builderエンティティ
     * @param level サーバーレベル
     * @param radius 呼び寄せ範囲
     */
    private void callNearbyFungal(LivingEntity builder, ServerLevel level, int radius) {
        var builderPos = builder.blockPosition();
        // A unit block box inflated by the radius on every side gives a cube 2 × radius + 1 blocks
        // wide, with no spherical distance trim as in eating.
        AABB searchBox = new AABB(builderPos).inflate(radius);

        // === 召喚対象エンティティを検索 ===
        // ナビゲーションが完了している（移動していない）Mobのみ
        List<LivingEntity> nearbyFungal = level.getEntitiesOfClass(LivingEntity.class, searchBox,
            e -> e != builder && e.isAlive()
                && isFungalEntity(e)
                && !isBossOrOrganoid(e)
                && e instanceof Mob mob
                && mob.getNavigation().isDone());

        // Returns early when no idle fungal mob is in range.
        if (nearbyFungal.isEmpty()) return;

        // === Builderへ移動開始 ===
        for (LivingEntity fungal : nearbyFungal) {
            // The list is typed as LivingEntity, so the Mob pattern is matched again to reach the
            // navigation.
            if (fungal instanceof Mob mob) {
                // Pathfinding経由でBuilderへ移動
                mob.getNavigation().moveTo(
                    builder.getX(),
                    builder.getY(),
                    builder.getZ(),
                    1.2 // 移動速度
                );
            }
        }
    }

    // === 構造生成 ===

    /**
    * Builderの構造を生成
    *
    * <p>1. ポイントをリセットし、クールダウンを設定
    * <p>2. 設定ファイルの構造リストからランダムで1つ選択
    * <p>3. 構造テンプレートを読み込み、Builderの真下に設置
    *
    * @param builder Builderエンティティ
    */
    private static void triggerStructure(LivingEntity builder) {
        // The cast holds because this is reached only from the server tick scan.
        ServerLevel level = (ServerLevel) builder.level();
        BlockPos buildPos = builder.blockPosition();
        long currentTick = level.getServer().getTickCount();

        // 1. ポイントとクールダウンをリセット
        setPoints(builder, 0);
        // Points and cooldown are reset before the structure list and template are checked, so the
        // builder still enters cooldown with zero points when placement fails.
        setCooldown(builder, currentTick);

        // 2. Config から構造リストを取得
        List<? extends String> structureList = Config.COMMON.gastgaberBuilderStructures.get();
        if (structureList == null || structureList.isEmpty()) {
            SporeSRP.LOGGER.warn("No builder structures configured, cannot generate structure");
            return;
        }

        // 3. ランダムに構造を選択
        RandomSource random = RandomSource.create();
        // Picks one entry uniformly at random from the configured list.
        String selectedStructure = structureList.get(random.nextInt(structureList.size()));

        // 4. 構造テンプレートを読み込んで設置
        // ResourceLocationを構築（sporesrp 名前空間を付与）
        ResourceLocation structureId = ResourceLocation.parse("sporesrp:" + selectedStructure);

        StructureTemplateManager structureManager = level.getStructureManager();
        // An absent template becomes null and is handled by the check below.
        StructureTemplate template = structureManager.get(structureId).orElse(null);

        if (template == null) {
            SporeSRP.LOGGER.error("Failed to load structure: {}, check if the file exists at data/sporesrp/structure/{}.nbt",
                    structureId, selectedStructure);
            return;
        }

        // No rotation and no mirroring are applied, and entities saved in the template are placed
        // along with its blocks.
        StructurePlaceSettings placeSettings = new StructurePlaceSettings()
            .setRotation(Rotation.NONE)
            .setMirror(Mirror.NONE)
            .setIgnoreEntities(false);

        // 構造テンプレートを設置（Builderの真下を基準）
        BlockPos placePos = buildPos.below();
        // The template's origin corner goes one block below the builder's feet, and the same
        // position serves as the pivot; flag 2 is Minecraft's send-to-clients block update flag.
        template.placeInWorld(level, placePos, placePos, placeSettings, random, 2);

        SporeSRP.LOGGER.info("Builder {} placed structure: {} at {}",
        	builder.getUUID(), selectedStructure, placePos);

    }

    // === デバッグ・データ管理 ===

    /**
     * Builderを通常状態にリセット
     *
     * <p>NBTタグを削除し、名前を戻す
     *
     * @param entity 対象エンティティ
     */
    public static void resetBuilder(LivingEntity entity) {
        if (entity == null) return;
        CompoundTag data = entity.getPersistentData();
        // Removing all three keys makes isBuilder return false and getPoints and getCooldown read
        // 0.
        data.remove(BUILDER_TAG);
        data.remove(POINTS_TAG);
        data.remove(COOLDOWN_TAG);

        // 名前を戻す
        entity.setCustomName(null);
        // Clears the name that markAsBuilder set.
        entity.setCustomNameVisible(false);

        // Drops the builder's call timing so that a later re-marking begins with an immediate
        // call.
        builderCallCooldown.remove(entity.getUUID());

        SporeSRP.LOGGER.info("Builder {} reset", entity.getUUID());
    }

    /**
     * 現在のBuilder数をカウント
     *
     * @param level サーバーレベル
     * @return Builderの数（キャッシュ経由）
     */
    public static int getBuilderCount(ServerLevel level) {
        if (level == null) return 0;
        // The count comes entirely from the entity cache, with no filtering by type or flag here.
        return SporeEntityCache.getAliveBuilderCount(level);
    }

    /**
     * 呼び出しクールダウンのキャッシュをクリアする。
     */
    public static void clearCache() {
    	// Afterwards, every builder calls on its next scan that is outside cooldown, because none
    	// has a recorded last call.
    	builderCallCooldown.clear();
        SporeSRP.LOGGER.info("Builder state cache cleared");
    }
}
