/*
 * Reads the spore entity pools from the common config and classifies living entities by their
 * entity-type registry id against them. Each call reads the config list again, so config changes
 * apply on the next check. getInfectedLevel turns pool membership into a level from 0 to 3.
 */
package com.cydanex.sporesrp.util;

import com.cydanex.sporesrp.Config;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Pools de entidades de esporas centralizados desde la configuración COMMON.
 */
public class SporeEntityHelper {

  public static List<? extends String> getSmallPool() {
    return Config.COMMON.poolSmall.get();
  }

  public static List<? extends String> getMediumPool() {
    return Config.COMMON.poolMedium.get();
  }

  public static List<? extends String> getLargePool() {
    return Config.COMMON.poolLarge.get();
  }

  public static List<? extends String> getBossPool() {
    return Config.COMMON.poolBoss.get();
  }

  public static List<? extends String> getOrganoids() {
    return Config.COMMON.organoids.get();
  }

  public static boolean isSporeEntity(LivingEntity entity) {
    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
    // True for any type registered under the spore namespace, whether or not it appears in a pool.
    return id != null && "spore".equals(id.getNamespace());
  }

  /**
   * Devuelve verdadero si la entidad está en el pool grande de la
   * configuración. Excluye siempre spore:proto.
   */
  public static boolean isLargePool(LivingEntity entity) {
    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
    if (id == null)
      return false;
    String name = id.toString();
    // Applied before the pool lookup, so spore:proto is rejected even if the large pool config
    // lists it.
    if (name.equals("spore:proto"))
      return false;
    return getLargePool().contains(name);
  }

  public static boolean isBoss(LivingEntity entity) {
    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
    if (id == null)
      return false;
    return getBossPool().contains(id.toString());
  }

  /**
   * Pools are checked in order and the first match wins: an id listed in both medium and large
   * returns 1. Ids in no pool return 0, the same as the small pool.
   */
  public static int getInfectedLevel(LivingEntity entity) {
    ResourceLocation regName = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
    if (regName == null)
      return 0;
    if (!BuiltInRegistries.ENTITY_TYPE.containsKey(regName))
      return 0;
    String id = regName.toString();

    if (getSmallPool().contains(id))
      return 0;
    if (getMediumPool().contains(id))
      return 1;
    if (getLargePool().contains(id))
      return 2;
    if (getBossPool().contains(id))
      return 3;

    return 0;
  }
}
