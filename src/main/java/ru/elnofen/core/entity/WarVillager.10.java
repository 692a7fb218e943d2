package ru.elnofen.core.entity;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.NearestVisibleLivingEntities;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Alarm;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Crime;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.MobAlert;
import ru.elnofen.core.colony.Names;
import ru.elnofen.core.colony.Observers;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.WarMachine;
import ru.elnofen.core.colony.Witness;
import ru.elnofen.core.cult.Cult;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.Quests;
import ru.elnofen.core.realm.RealmBuffs;
import ru.elnofen.core.realm.TsarGear;

public class WarVillager extends PathfinderMob implements InventoryCarrier, RangedAttackMob, PlayerRideableJumping {
    private static final Identifier MOD_ELDER_AURA = Identifier.fromNamespaceAndPath("elnofen", "elder_aura");
    private boolean retreating;
    private long retreatSince;
    private boolean elderAura;
    /**
     * Reach added to the attack box when a spear is held: √2.04 − 0.6 + 1.0 ≈ 1.43 − 0.6 + 1.0 ≈
     * 1.83 blocks.
     */
    private static final double SPEAR_REACH = Math.sqrt(2.04) - 0.6 + 1.0;
    private boolean spear;

    /** Недоверие к замеченному игроку. */
    private float suspicion;
    private UUID suspectId;
    private long detectedUntil;

    /** Игрок смотрит прямо на жителя. */
    public boolean staredAtBy(Player p) {
        Vec3 to = getEyePosition().subtract(p.getEyePosition());
        double d = to.length();
        // The d > 1e-4 check avoids dividing by zero when both eye points coincide. A dot product
        // of at least 0.8 against the unit look vector means within about 37° of the line of
        // sight.
        return d > 1.0e-4 && p.getLookAngle().dot(to.scale(1 / d)) >= 0.8;
    }

    private long lastBaseScan;
    /** Подозрение и реакция на игрока — раз в 5 тиков. */
    private void tickSuspicion(ServerLevel level, ColonyState colony) {
        // Runs once every 5 ticks. All gains and decays are per step, and the checks on 10 and 40
        // ticks below only fire on some of these steps.
        if (tickCount % 5 != 0) return;
        long now = level.getGameTime();
        ColonyRuntime rt = colony == null ? null : ColonyManager.get().runtime(colony);
        double viewDist = 32.0 + LifePerk.sight(this);

        // Если поднята тревога — сразу видим её цель
        Player reported = null;
        // The alarm target is taken only within 64 blocks, when visible to observers and not a
        // friend.
        if (colony != null && colony.alarmSuspect != null && colony.alarmActive(now)) {
            if (level.getEntity(colony.alarmSuspect) instanceof Player p && p.isAlive()
                && !Observers.unseen(p) && p.distanceToSqr(this) < 64 * 64
                && !Relations.isFriend(colony, p)) reported = p;
        }
        // Если уже следили за игроком — не забываем его
        Player suspect = reported;
        // A remembered suspect is kept while within 48 blocks.
        if (suspect == null && suspectId != null && level.getEntity(suspectId) instanceof Player p
            && p.isAlive() && p.distanceToSqr(this) < 48 * 48 && !Observers.unseen(p)) {
            suspect = p;
        }
        if (suspect == null) {
            suspect = rt != null ? rt.nearestPlayer(level, colony, this, viewDist)
                    : level.getNearestPlayer(getX(), getY(), getZ(), viewDist, Observers.SEEN);
        }

        if (suspect == null || isSleeping()) {
            // Returns early, so the building scan below is also skipped while no one is seen or
            // the villager sleeps.
            suspicion = Math.max(0, suspicion - 2.5F);
            return;
        }
        final Player hit = suspect;
        // Reference equality: true only when the alarm target itself was chosen, which also means
        // the colony is non-null.
        boolean fromColony = hit == reported;
        Job job = getJob();
        boolean hurt = getBrain().getMemory(MemoryModuleType.HURT_BY_ENTITY).orElse(null) == hit;
        boolean alarmed = job == Job.LOOKOUT;
        boolean seen = getSensing().hasLineOfSight(hit)
            && (hurt || alarmed || inFieldOfView(hit, 65));
        double dist = distanceTo(hit);
        Relations.Stage stage = colony != null ? Relations.stage(colony, hit) : null;
        // A friend who has just hurt this villager is not trusted.
        boolean trusted = stage == Relations.Stage.FRIEND && !hurt;

        // Друзей и тех, кого скрывает культ, не замечаем; невидимку рядом — замечаем
        if (trusted || (seen && colony != null && Cult.hides(level, colony, hit))) {
            seen = false;
        } else if (!seen && hit.isInvisible() && !hit.isCrouching() && distanceToSqr(hit) <= 36) {
            seen = true;
        }

        if (seen && dist <= viewDist) {
            // Прирост подозрения падает с расстоянием
            float gain = (float) (40 - 32 * (dist / viewDist));
            if (stage == Relations.Stage.NEUTRAL && Relations.insideWalls(colony, hit.blockPosition()))
                gain *= 0.5F;
            if (hit instanceof ServerPlayer sp) gain *= PlayerProgress.detectionMultiplier(sp);
            if (hit.isCrouching()) gain *= 0.4F;
            if (hit instanceof ServerPlayer csp && PlayerProgress.get(csp).stat("castle_pass") > 0) gain *= 0.5F;
            if (hit.isSprinting()) gain *= 1.6F;
            // В темноте подозрение копится медленнее
            if (level.getMaxLocalRawBrightness(hit.blockPosition()) < 8)
                gain *= 0.6F * PlayerProgress.modifier(level.getServer(), hit.getUUID(), Effect.DARK_STEALTH);
            // Only a height difference of 5 blocks or more counts as "above".
            if (hit.getY() - getY() >= 5) gain *= 0.55F; // фигуру сверху замечают хуже
            if (job == Job.SCOUT || job == Job.LOOKOUT) gain *= 2.2F;
            else if (!job.isWarParty()) gain *= 0.7F;
            // A war, threat of 35 or more, or an active alarm doubles the gain.
            if (colony != null && (colony.warActive() || colony.threat >= 35 || colony.alarmActive(now))) gain *= 2.0F;
            if (colony != null && colony.playerReportFresh(now) && colony.lastPlayerPos != null
                && colony.lastPlayerPos.closerThan(hit.blockPosition(), 10)) gain *= 2.5F;

            // Вблизи и при свете следят за руками игрока
            if (tickCount % 10 == 0 && dist <= 12 && inFieldOfView(hit, 65)
                && level.getMaxLocalRawBrightness(hit.blockPosition()) >= 4) {
                Crime.watchHands(level, colony, this, hit, now);
                if (colony != null) Witness.suspect(level, colony, this, hit, now);
            }

            // В упор: стоящего открыто или глядящего в глаза замечают сразу
            if (dist <= 3 && !hit.isInvisible()) {
                if ((!hit.isCrouching() && facing(hit, 45))
                    || (facing(hit, 65) && staredAtBy(hit))) gain = 1000; // в упор — без вопросов
                else if (dist <= 1.5 && inFieldOfView(hit, 45)) suspicion = Math.max(suspicion, 70);
            }
            if (hurt) gain = 1000; // ударили — драка не ждёт

            // Suspicion is capped at 100. A gain of 1000 adds 250, so it fills in one step.
            suspicion = Math.min(100, suspicion + gain / 4F);
            suspectId = hit.getUUID();
        } else if (!fromColony) { // цель тревоги не забываем
            // Above 70, suspicion decays only 0.6 per step instead of 2.5, so a nearly detected
            // player stays suspect much longer.
            suspicion = Math.max(0, suspicion - (suspicion > 70 ? 0.6F : 2.5F));
        }
        // Цель тревоги — сразу полное подозрение
        if (fromColony) {
            suspectId = hit.getUUID();
            suspicion = 100;
        }

        // Переход подозрение -> обнаружение
        boolean wasSeen = detectedUntil > now;
        if (trusted) {
            if (wasSeen) {
                // A friend ends any current detection at once.
                detectedUntil = -1;
            }
            if (suspicion <= 0) suspectId = null;
        } else if (fromColony) {
            if (!wasSeen) setMood(Mood.ALERT, 40);
            // Detection lasts 200 ticks (10 s) from the latest sighting.
            detectedUntil = now + 200;
            if (seen && dist <= 48) {
                getLookControl().setLookAt(hit, 30F, 30F);
                // Враждебный игрок рядом — тревога продлевается
                if (dist <= 32 && Relations.stage(colony, hit).atLeast(Relations.Stage.HOSTILE))
                    colony.extendAlarm(now, 500);
                // Skips reporting if the colony has seen a player within the last 20 ticks.
                if (now - colony.lastPlayerSeenTick >= 20)
                    ColonyManager.get().reportPlayer(level, colony, hit.blockPosition(), false);
            }
        } else if (suspicion >= 100) {
            // onDetected fires only on entering detection. While still detected, later steps just
            // extend the 200-tick window.
            if (!wasSeen) onDetected(level, colony, hit, now);
            detectedUntil = now + 200;
        } else if (suspicion >= 30 && !wasSeen) {
            // Подозревает: вопрос и взгляд на игрока
            if (tickCount % 40 == 0) setMood(Mood.QUESTION, 30);
            if (seen) getLookControl().setLookAt(hit, 30F, 30F);
        }
        // The suspect is forgotten only when suspicion is zero and the player is neither seen nor
        // detected.
        if (suspicion <= 0 && !seen && !wasSeen) suspectId = null;

        // Раз в 3 с ищем постройки игрока
        if (colony != null && now - lastBaseScan >= 60) {
            lastBaseScan = now;
            scanPlayerBuildings(level, colony, now);
        }
    }

    /** Игрок обнаружен: реакция, оповещение соседей, опыт и статистика. */
    private void onDetected(ServerLevel level, ColonyState colony, Player p, long now) {
        setMood(Mood.ALERT, 50);
        level.playSound(null, blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1F, 1.3F);
        // Разведка и часовые всегда, остальные — при перке WATCHFUL вне перезарядки
        Job job = getJob();
        boolean horn = job == Job.SCOUT || job == Job.LOOKOUT
            || (LifePerk.is(this, LifePerk.WATCHFUL) && lifePerkCooldownReady(now, 600));
        Alarm.onDetected(level, colony, this, p, horn, now);
        // Соседи в радиусе 14 блоков тоже узнают об игроке
        for (WarVillager n : level.getEntitiesOfClass(WarVillager.class,
            getBoundingBox().inflate(14), e -> e != this && e.isAlive())) {
            n.alertedBy(p, now);
        }
        addXp(1);
        if (colony != null) colony.stat("spotted", 1);
    }

    /** Ищет видимое скопление построек игрока и сообщает о нём колонии. */
    private void scanPlayerBuildings(ServerLevel level, ColonyState colony, long now) {
        if (!WarMachine.wantsBaseScan(colony, ColonyManager.get().runtime(colony), now)) return;
        BlockPos p = ColonyManager.get().visiblePlayerCluster(level, this, 24);
        if (p != null) ColonyManager.get().reportPlayerBase(level, colony, p, this);
    }

    /** Аура старейшины: боец рядом с вожаком наносит больше урона. */
    private void tickElderAura(ServerLevel level, ColonyState colony) {
        if (colony == null || colony.destroyed) return;
        long now = level.getGameTime();
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // Publishes the leader's position every tick. nearElder ignores it once it is 40 ticks
        // old, so a sleeping or absent leader stops the aura within 2 s.
        if (isLeader() && !isSleeping()) { rt.leaderPos = blockPosition(); rt.leaderTick = now; }
        // The aura is re-evaluated once per second, on tick phase 3.
        if (tickCount % 20 != 3) return;

        // The leader never buffs itself.
        boolean aura = !isLeader() && nearElder(colony) && inWarParty(colony);
        // The modifier is only changed when the aura state flips. elderAura must stay in step with
        // the attribute.
        if (aura == elderAura) return;
        elderAura = aura;
        AttributeInstance dmg = getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmg == null) return;
        // ADD_MULTIPLIED_TOTAL of 0.2 scales final damage by 1.2, so 5 becomes 6. Transient, so it
        // is not saved with the entity.
        if (aura) dmg.addOrUpdateTransientModifier(new AttributeModifier(MOD_ELDER_AURA, 0.2D,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        else dmg.removeModifier(MOD_ELDER_AURA);
    }

    /** Вожак недавно был рядом (в пределах 12 блоков) во время тревоги. */
    public boolean nearElder(ColonyState colony) {
        if (colony == null || colony.altarPos == null) return false;
        long now = level().getGameTime();
        // Аура действует только во время тревоги
        if (!colony.alarmActive(now)) return false;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        return rt.leaderPos != null && now - rt.leaderTick < 40
            && rt.leaderPos.closerThan(blockPosition(), 12);
    }

    /** Решает, когда отступать из боя и когда возвращаться. */
    private void tickRetreat(ServerLevel level, ColonyState colony) {
        if (colony == null || colony.destroyed) { retreating = false; return; }
        float hp = getHealth() / getMaxHealth();
        boolean brave = colony.active(Research.FANATICISM)
            || RealmBuffs.brave(this, colony, level.getGameTime());
        // && binds tighter than ||. Fighting means hurt by a mob within 200 ticks, or holding any
        // attack target.
        boolean fighting = getLastHurtByMob() != null && tickCount - getLastHurtByMobTimestamp() < 200
            || getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET);
        boolean inAura = nearElder(colony); // под старейшиной не отступают

        float myRetreat = getTrait().retreatHp;
        // На войне и при тревоге бойцы держатся дольше
        if (inWarParty(colony) && (colony.warActive() || colony.alarmActive(level.getGameTime()))) myRetreat = Math.min(myRetreat, 0.25F);
        // Perk bit 9 lowers the retreat threshold by 0.1, floored at 0.05. For example, 0.3
        // becomes 0.2.
        if ((perkBits() & (1 << 9)) != 0 ) myRetreat = Math.max(0.05F, myRetreat - 0.1F);
        long now = level.getGameTime();
        // The costlier outmatched check runs only every 10 ticks, and only below 60% health.
        boolean outnumbered = !retreating && fighting && hp < 0.6F && tickCount % 10 == 0 && outmatched(colony, hp);
        if (!retreating && !inAura && (hp < myRetreat || outnumbered) && !brave && fighting) {
            retreating = true;
            retreatSince = now;
            getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            setMood(Mood.RUN, 60);
            ColonyManager.get().taunt(level, colony, "retreat", this, 400);
            // Тяжело ранен или проигрывает — зовёт на помощь
            if (hp < 0.35F || outnumbered) callForHelp(level, colony, now);
        }
        if (!retreating) return;
        // Retreat ends at 85% health, under bravery or the aura, or after 1600 ticks (80 s).
        if (hp >= 0.85F || brave || inAura || now - retreatSince > 1600) { retreating = false; return; }

        // При отступлении цель забыта, житель уходит в укрытие
        getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        // Picks an escape point at most once per second, and only when no walk target is set.
        if (tickCount % 20 != 0 || getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) return;
        if (Alarm.pending(this) != null) return; // к колоколу — важнее бегства
        if (MobAlert.isRunner(ColonyManager.get().runtime(colony), this)) return;
        BlockPos escape = BehaviorHelper.escapeTarget(level, colony, this);
        // Within 3 blocks of the escape point, no new walk target is set.
        if (!blockPosition().closerThan(escape, 3))
            BehaviorUtils.setWalkAndLookTargetMemories(this, escape, 0.75F, 2);
    }

    /** Противник вдвое сильнее (или тяжело ранен опытным игроком), а своих бойцов рядом нет. */
    private boolean outmatched(ColonyState colony, float hp) {
        LivingEntity enemy = getLastHurtByMob();
        if (enemy == null || !enemy.isAlive())
            enemy = getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        boolean desperate = hp < 0.4F && enemy instanceof Player && Balance.skilledEnemy(colony);
        // The enemy must be at least twice as strong, unless the villager is below 40% health
        // against a player and the enemy is skilled.
        if (enemy == null || !enemy.isAlive() || (!desperate && power(enemy) < power(this) * 2)) return false;
        // Рядом свой боец, который не отступает, — держимся
        for (LivingEntity e : visible().map(NearestVisibleLivingEntities::nearbyEntities).orElse(List.of()))
            if (e instanceof WarVillager ally && ally.getColonyId() == colony.id
                && ally.getJob().isWarParty() && !ally.isRetreating()
                && ally.distanceToSqr(this) <= 64) return false;
        return true;
    }

    /** Зовёт помощь: против игрока — колокол, против моба — тревога по мобу. */
    private void callForHelp(ServerLevel level, ColonyState colony, long now) {
        LivingEntity foe = getLastHurtByMob();
        if (foe == null || !foe.isAlive()) return;
        // Колокол нужен, если тревоги нет или она далеко
        boolean farOff = !colony.alarmActive(now)
            || !Alarm.alarmPoint(colony, now).closerThan(blockPosition(), 24);
        if (foe instanceof Player p) {
            if (farOff && Alarm.pending(this) == null) {
                Alarm.requestBell(this, p, blockPosition(), now);
                ColonyManager.get().taunt(level, colony, "bell_help", this, 200);
            }
        } else if (foe instanceof Mob m) {
            MobAlert.onRetreat(level, colony, this, m, now);
        }
    }

    public Optional<NearestVisibleLivingEntities> visible() {
        return getBrain().getMemory(MemoryModuleType.NEAREST_VISIBLE_LIVING_ENTITIES);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, SpawnGroupData spawnGroupData) {
        RandomSource random = level.getRandom();
        populateDefaultEquipmentSlots(random, difficulty);
        if (getTrait() == Trait.NONE) setTrait(Trait.random(random));
        if (getVillagerName().isEmpty()) setVillagerName(Names.villagerName(random, getTrait()));
        // Trait and name are set only when still unset, before super runs.
        return super.finalizeSpawn(level, difficulty, reason, spawnGroupData);
    }

    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // Новобранец начинает с деревянных топора и меча
        ensure(Items.WOODEN_AXE);
        ensure(Items.WOODEN_SWORD);
        holdTool(Items.WOODEN_SWORD); // в руке по умолчанию меч
        // The main-hand item never drops.
        setDropChance(EquipmentSlot.MAINHAND, 0.0f);
    }

    protected SoundEvent getAmbientSound() {
        return SoundEvents.VILLAGER_AMBIENT;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VILLAGER_HURT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        ColonyState colony = ColonyManager.colonyOf(this);
        float modified = TsarGear.modifyIncoming(this, colony, source, JobCombat.modifyIncoming(level, this, source, amount));
        // When modifiers absorb all damage, super is never called, so no hurt handling happens.
        // Zero-amount hits still go through.
        if (modified <= 0 && amount > 0) return false; // урон полностью поглощён
        boolean hurt = super.hurtServer(level, source, modified);
        if (hurt && source.getEntity() instanceof Player p) {
            ColonyManager.get().onMemberHurtByPlayer(level, this, p);
            if (!isPanicking()) {
                setMood(Mood.ANGRY, 30);
                getLookControl().setLookAt(p, 30F, 30F);
            }
        } else if (hurt && source.getEntity() instanceof WarVillager att && att.isAlive()
            && att.getColonyId() > 0 && att.getColonyId() != getColonyId()) {
            // Ударил житель чужой колонии: враждебный акт между колониями
            ColonyState mine = ColonyManager.colonyOf(this), theirs = ColonyManager.colonyOf(att);
            if (mine != null && theirs != null) {
                Relations.hostileAct(level, mine, theirs);
                // Своих поднимаем, если тревоги ещё нет
                if (!mine.asleep && !mine.destroyed && !mine.alarmActive(level.getGameTime()))
                    MobAlert.onAttacked(level, mine, this, att, level.getGameTime());
            }
        } else if (hurt && source.getEntity() instanceof Mob m && m instanceof Enemy && m.isAlive()) {
            // Ударил враждебный моб — сигнал своим, если тревоги ещё нет
            ColonyState c = ColonyManager.colonyOf(this);
            if (c != null && !c.asleep && !c.destroyed && !c.alarmActive(level.getGameTime()))
                MobAlert.onAttacked(level, c, this, m, level.getGameTime());
        }
        return hurt;
    }

    public boolean isSpearman() {
        return spear;
    }

    @Override
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        if (getMainHandItem().is(ItemTags.SPEARS))
            return getAttackBoundingBox(SPEAR_REACH).intersects(target.getBoundingBox());
        return super.isWithinMeleeAttackRange(target);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        JobCombat.preHit(this, target);
        // Health is read before the hit so the dealt amount can be measured. For example, 20 down
        // to 14 gives 6, and healing clamps it to 0.
        float before = target instanceof LivingEntity le ? le.getHealth() : 0f;
        boolean hit = super.doHurtTarget(level, target);
        float dealt = hit && target instanceof LivingEntity le0 ? Math.max(0f, before - le0.getHealth()) : 0f;
        JobCombat.postHit(level, this, target, hit, dealt);
        return hit;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (level() instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            InteractionResult r = Relations.interact(sl, this, sp, hand);
            if (r != null) return r;
        } else {
            // На клиенте взаимодействие с колонистом сразу считается успешным
            if (hand == InteractionHand.MAIN_HAND && getColonyId() > 0
                && (Relations.giftValue(player.getItemInHand(hand)) > 0 || Quests.isLetter(player.getItemInHand(hand))
                || !player.isCrouching()))
                return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    public void swingAndSound(ServerLevel level, SoundEvent sound, float pitch) {
        swing(InteractionHand.MAIN_HAND);
        level.playSound(null, blockPosition(), sound, SoundSource.NEUTRAL, 0.7F, pitch);
    }

    /** Ограничивает скорость ходьбы: 0.65, при бегстве 0.75. */
    private static final class WarMoveControl extends MoveControl<WarVillager> {
        WarMoveControl(WarVillager body) {
            super(body);
        }

        @Override
        public void setWantedPosition(double x, double y, double z, double speed) {
            // Caps any requested speed: a request of 1.0 becomes 0.65, or 0.75 while fleeing.
            // Lower requests pass through unchanged.
            super.setWantedPosition(x, y, z, Math.min(speed, mob.isFleeing() ? 0.75 : 0.65F));
        }
    }
}
