// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.entity.vehicle.boat.Boat;

/** The vanilla entity types the code names, with their sizes, tags and base attributes. */
public class EntityTypes {
    /** Every type made here, in order; BuiltInRegistries registers them under their keys. */
    public static final List<EntityType<?>> ALL = new ArrayList<>();

    public static final EntityType<Player> PLAYER = register("player", EntityType.Builder.<Player>of((t, l) -> null, MobCategory.MISC).noSave().sized(0.6f, 1.8f).eyeHeight(1.62f), Player.createAttributes());
    public static final EntityType<Zombie> ZOMBIE = register("zombie", EntityType.Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f).eyeHeight(1.74f).tags("undead"), Zombie.createAttributes());
    /**
     * Built with Zombie::new, so a husk here is a plain Zombie instance, while in the game a husk
     * has its own Husk class with its own behaviour.
     */
    public static final EntityType<Zombie> HUSK = register("husk", EntityType.Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f).eyeHeight(1.74f).tags("undead"), Zombie.createAttributes());
    public static final EntityType<ZombieVillager> ZOMBIE_VILLAGER = register("zombie_villager", EntityType.Builder.of(ZombieVillager::new, MobCategory.MONSTER).sized(0.6f, 1.95f).eyeHeight(1.74f).tags("undead"), Zombie.createAttributes());
    public static final EntityType<Skeleton> SKELETON = register("skeleton", EntityType.Builder.of(Skeleton::new, MobCategory.MONSTER).sized(0.6f, 1.99f).eyeHeight(1.74f).tags("undead", "skeletons"), mob(20, 0.25, 2));
    /**
     * Stray and bogged are both built with Skeleton::new here, unlike the game, where Stray and
     * Bogged are separate classes with their own arrows and behaviour.
     */
    public static final EntityType<Skeleton> STRAY = register("stray", EntityType.Builder.of(Skeleton::new, MobCategory.MONSTER).sized(0.6f, 1.99f).eyeHeight(1.74f).tags("undead", "skeletons"), mob(20, 0.25, 2));
    public static final EntityType<Skeleton> BOGGED = register("bogged", EntityType.Builder.of(Skeleton::new, MobCategory.MONSTER).sized(0.6f, 1.99f).eyeHeight(1.74f).tags("undead", "skeletons"), mob(16, 0.25, 2));
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = register("wither_skeleton", EntityType.Builder.of(WitherSkeleton::new, MobCategory.MONSTER).sized(0.7f, 2.4f).eyeHeight(2.1f).fireImmune().tags("undead", "skeletons"), mob(20, 0.25, 4));
    public static final EntityType<Spider> SPIDER = register("spider", EntityType.Builder.of(Spider::new, MobCategory.MONSTER).sized(1.4f, 0.9f).eyeHeight(0.65f).tags("arthropod"), mob(16, 0.3, 2));
    public static final EntityType<Spider> CAVE_SPIDER = register("cave_spider", EntityType.Builder.of(Spider::new, MobCategory.MONSTER).sized(0.7f, 0.5f).eyeHeight(0.45f).tags("arthropod"), mob(12, 0.3, 2));
    public static final EntityType<Creeper> CREEPER = register("creeper", EntityType.Builder.of(Creeper::new, MobCategory.MONSTER).sized(0.6f, 1.7f), mob(20, 0.25, 2));
    public static final EntityType<Pillager> PILLAGER = register("pillager", EntityType.Builder.of(Pillager::new, MobCategory.MONSTER).sized(0.6f, 1.95f).tags("illager", "raiders"), mob(24, 0.35, 5));
    public static final EntityType<Vindicator> VINDICATOR = register("vindicator", EntityType.Builder.of(Vindicator::new, MobCategory.MONSTER).sized(0.6f, 1.95f).tags("illager", "raiders"), mob(24, 0.35, 5));
    /**
     * Evoker and illusioner, and below them blaze, magma cube, warden and elder guardian, are
     * built as Monster.Plain, which has none of the spells, flight, splitting or other behaviour
     * their own classes have in the game.
     */
    public static final EntityType<Monster.Plain> EVOKER = register("evoker", EntityType.Builder.of(Monster.Plain::new, MobCategory.MONSTER).sized(0.6f, 1.95f).tags("illager", "raiders"), mob(24, 0.5, 2));
    public static final EntityType<Monster.Plain> ILLUSIONER = register("illusioner", EntityType.Builder.of(Monster.Plain::new, MobCategory.MONSTER).sized(0.6f, 1.95f).tags("illager", "raiders"), mob(32, 0.5, 2));
    public static final EntityType<Witch> WITCH = register("witch", EntityType.Builder.of(Witch::new, MobCategory.MONSTER).sized(0.6f, 1.95f).eyeHeight(1.62f).tags("raiders"), mob(26, 0.25, 2));
    public static final EntityType<Ravager> RAVAGER = register("ravager", EntityType.Builder.of(Ravager::new, MobCategory.MONSTER).sized(1.95f, 2.2f).tags("raiders"), mob(100, 0.3, 12).add(Attributes.KNOCKBACK_RESISTANCE, 0.75).add(Attributes.ATTACK_KNOCKBACK, 1.5));
    public static final EntityType<Vex> VEX = register("vex", EntityType.Builder.of(Vex::new, MobCategory.MONSTER).sized(0.4f, 0.8f).eyeHeight(0.51875f).fireImmune(), mob(14, 0.7, 4));
    public static final EntityType<Monster.Plain> BLAZE = register("blaze", EntityType.Builder.of(Monster.Plain::new, MobCategory.MONSTER).sized(0.6f, 1.8f).fireImmune(), mob(20, 0.23, 6).add(Attributes.FOLLOW_RANGE, 48.0));
    /**
     * Health is a fixed 16 in this stub, whereas in the game a magma cube's maximum health is set
     * from its size when that size is chosen.
     */
    public static final EntityType<Monster.Plain> MAGMA_CUBE = register("magma_cube", EntityType.Builder.of(Monster.Plain::new, MobCategory.MONSTER).sized(0.52f, 0.52f).fireImmune(), mob(16, 0.2, 3));
    public static final EntityType<Monster.Plain> WARDEN = register("warden", EntityType.Builder.of(Monster.Plain::new, MobCategory.MONSTER).sized(0.9f, 2.9f).fireImmune(), mob(500, 0.3, 30).add(Attributes.KNOCKBACK_RESISTANCE, 1.0));
    public static final EntityType<Monster.Plain> ELDER_GUARDIAN = register("elder_guardian", EntityType.Builder.of(Monster.Plain::new, MobCategory.MONSTER).sized(1.9975f, 1.9975f).tags("aquatic"), mob(80, 0.3, 8));
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", EntityType.Builder.of(IronGolem::new, MobCategory.MISC).sized(1.4f, 2.7f), mob(100, 0.25, 15).add(Attributes.KNOCKBACK_RESISTANCE, 1.0));
    public static final EntityType<Cat> CAT = register("cat", EntityType.Builder.of(Cat::new, MobCategory.CREATURE).sized(0.6f, 0.7f).eyeHeight(0.35f), mob(10, 0.3, 3));
    public static final EntityType<Wolf> WOLF = register("wolf", EntityType.Builder.of(Wolf::new, MobCategory.CREATURE).sized(0.6f, 0.85f).eyeHeight(0.68f), mob(8, 0.3, 4));
    /**
     * Cow, sheep, pig, chicken and rabbit are built as Animal.Plain rather than their own classes.
     * Because mob() always adds ATTACK_DAMAGE, they also get an attack damage value, which farm
     * animals in the game do not have.
     */
    public static final EntityType<Animal.Plain> COW = register("cow", EntityType.Builder.of(Animal.Plain::new, MobCategory.CREATURE).sized(0.9f, 1.4f).eyeHeight(1.3f), mob(10, 0.2, 2));
    public static final EntityType<Animal.Plain> SHEEP = register("sheep", EntityType.Builder.of(Animal.Plain::new, MobCategory.CREATURE).sized(0.9f, 1.3f).eyeHeight(1.235f), mob(8, 0.23, 2));
    public static final EntityType<Animal.Plain> PIG = register("pig", EntityType.Builder.of(Animal.Plain::new, MobCategory.CREATURE).sized(0.9f, 0.9f), mob(10, 0.25, 2));
    public static final EntityType<Animal.Plain> CHICKEN = register("chicken", EntityType.Builder.of(Animal.Plain::new, MobCategory.CREATURE).sized(0.4f, 0.7f).eyeHeight(0.644f), mob(4, 0.25, 2));
    public static final EntityType<Animal.Plain> RABBIT = register("rabbit", EntityType.Builder.of(Animal.Plain::new, MobCategory.CREATURE).sized(0.4f, 0.5f), mob(3, 0.3, 2));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", EntityType.Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5f, 1.975f).eyeHeight(1.7775f), LivingEntity.createLivingAttributes());
    public static final EntityType<ItemEntity> ITEM = register("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f).eyeHeight(0.2125f), null);
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", EntityType.Builder.<ItemFrame>of(ItemFrame::new, MobCategory.MISC).sized(0.5f, 0.5f), null);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block", EntityType.Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98f, 0.98f), null);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display", EntityType.Builder.<Display.TextDisplay>of(Display.TextDisplay::new, MobCategory.MISC).sized(0.0f, 0.0f), null);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", EntityType.Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).noSave().sized(0.0f, 0.0f), null);
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud", EntityType.Builder.<AreaEffectCloud>of(AreaEffectCloud::new, MobCategory.MISC).fireImmune().sized(6.0f, 0.5f), null);
    public static final EntityType<Boat> OAK_BOAT = register("oak_boat", EntityType.Builder.<Boat>of(Boat::new, MobCategory.MISC).sized(1.375f, 0.5625f), null);
    public static final EntityType<Arrow> ARROW = register("arrow", EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5f, 0.5f), null);
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", EntityType.Builder.<ThrownTrident>of(ThrownTrident::new, MobCategory.MISC).sized(0.5f, 0.5f), null);
    public static final EntityType<Snowball> SNOWBALL = register("snowball", EntityType.Builder.<Snowball>of(Snowball::new, MobCategory.MISC).sized(0.25f, 0.25f), null);
    public static final EntityType<ThrownSplashPotion> SPLASH_POTION = register("splash_potion", EntityType.Builder.<ThrownSplashPotion>of(ThrownSplashPotion::new, MobCategory.MISC).sized(0.25f, 0.25f), null);
    public static final EntityType<SmallFireball> SMALL_FIREBALL = register("small_fireball", EntityType.Builder.<SmallFireball>of(SmallFireball::new, MobCategory.MISC).sized(0.3125f, 0.3125f), null);
    public static final EntityType<EvokerFangs> EVOKER_FANGS = register("evoker_fangs", EntityType.Builder.<EvokerFangs>of(EvokerFangs::new, MobCategory.MISC).sized(0.5f, 0.8f), null);
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = register("firework_rocket", EntityType.Builder.<FireworkRocketEntity>of(FireworkRocketEntity::new, MobCategory.MISC).sized(0.25f, 0.25f), null);

    private static AttributeSupplier.Builder mob(double health, double speed, double attack) {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, health).add(Attributes.MOVEMENT_SPEED, speed).add(Attributes.ATTACK_DAMAGE, attack);
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder, AttributeSupplier.Builder attributes) {
        EntityType<T> type = builder.build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name)));
        ALL.add(type);
        if (attributes != null) DefaultAttributes.SUPPLIERS.put(living(type), attributes.build());
        return type;
    }

    @SuppressWarnings("unchecked")
    private static EntityType<? extends LivingEntity> living(EntityType<?> type) { return (EntityType<? extends LivingEntity>) type; }

    public static List<EntityType<?>> all() { return Collections.unmodifiableList(ALL); }
}
