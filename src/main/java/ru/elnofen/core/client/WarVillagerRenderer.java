package ru.elnofen.core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.Job;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Trait;
import ru.elnofen.core.entity.WarVillager;

/**
 * Renderizado del War Villager: skin por job si existe y, sobre la cabeza,
 * marca de rol, frase y burbuja de emote.
 */
public class WarVillagerRenderer extends HumanoidMobRenderer<WarVillager, WarVillagerRenderState, WarVillagerModel> {

    private static final Identifier ID = Identifier.fromNamespaceAndPath("elnofen", "war_villager");
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(ID, "main");
    /** Modelo sin sombrero para la capa de profesion. */
    public static final ModelLayerLocation LAYER_NO_HAT = new ModelLayerLocation(ID, "no_hat");
    /** Capas de armadura, horneadas con {@link WarVillagerModel}. */
    public static final ArmorModelSet<ModelLayerLocation> ARMOR = new ArmorModelSet<>(
            new ModelLayerLocation(ID, "helmet"), new ModelLayerLocation(ID, "chestplate"),
            new ModelLayerLocation(ID, "leggings"), new ModelLayerLocation(ID, "boots"));
    /** Piel base vanilla: job genericos (sin skin propia) la heredan. */
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/villager/villager.png");

    /** Piel por nombre: {@code textures/entity/villager/<name>.png} si existe,
     *  resuelto una vez y cacheado (null = heredar la base vanilla). */
    private static final Map<String, Identifier> SKINS = new HashMap<>();

    /** Fuente de los glifos PUA de los emotes ({@code elnofen:emoji}). */
    public static final FontDescription EMOJI_FONT =
            new FontDescription.Resource(
                    Identifier.fromNamespaceAndPath("elnofen", "emoji"));
    /** Burbuja de fondo segun el numero de glifos (1 a 4). */
    private static final Component[] BUBBLES = {
            Component.literal(Mood.BUBBLE)
                    .withStyle(Style.EMPTY.withFont(EMOJI_FONT)),
            Component.literal(Mood.BUBBLE2)
                    .withStyle(Style.EMPTY.withFont(EMOJI_FONT)),
            Component.literal(Mood.BUBBLE3)
                    .withStyle(Style.EMPTY.withFont(EMOJI_FONT)),
            Component.literal(Mood.BUBBLE4)
                    .withStyle(Style.EMPTY.withFont(EMOJI_FONT))
    };
    /** Mas alla de 48 bloques no se muestra el nombre. */
    private static final double NAME_FAR_SQ = 2304.0;
    /** Dentro de 12 bloques el nombre se muestra siempre. */
    private static final double NAME_NEAR_SQ = 144.0;
    /** Hasta 24 bloques se anuncian tambien los veteranos. */
    private static final double NAME_MASTER_SQ = 576.0;

    /** Los veteranos se anuncian sin hacerse señalar. */
    private static final int MASTER_LEVEL = 4;
    /** Sello de leyenda en la etiqueta. */
    private static final int LEGEND_LEVEL = 5;
    private static final String STAR = "\u2605";
    private static final String LEGEND_MARK = "\u2726 ";
    private static final Component CAPTAIN_TAG = Component.translatable(Job.CAPTAIN.translationKey())
            .withStyle(ChatFormatting.GOLD);
    private static final Component ELDER_TAG = Component.translatable("elnofen.leader.elder")
            .withStyle(ChatFormatting.GOLD);
    private static final String SPEARMAN_KEY = "elnofen.job.spearman";

    public WarVillagerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new WarVillagerModel(ctx.bakeLayer(LAYER)),
                new WarVillagerModel(ctx.bakeLayer(LAYER)), 0.5F,
                VillagerRenderer.CUSTOM_HEAD_TRANSFORMS);
        // Los renderers se recrean en cada recarga de recursos: se olvidan los veredictos previos.
        SKINS.clear();
        // Capa de profesion vanilla: solo se pinta si el villager no tiene skin propia.
        this.addLayer(new VillagerProfessionLayer<WarVillagerRenderState, WarVillagerModel>(
                this, ctx.getResourceManager(), "villager",
                new WarVillagerModel(ctx.bakeLayer(LAYER_NO_HAT)),
                new WarVillagerModel(ctx.bakeLayer(LAYER_NO_HAT))) {
            @Override
            public void submit(com.mojang.blaze3d.vertex.PoseStack poseStack,
                               net.minecraft.client.renderer.SubmitNodeCollector collector,
                               int lightCoords, WarVillagerRenderState state, float yRot, float xRot) {
                // When a job skin exists, the vanilla profession overlay is skipped so it is not
                // painted over that skin.
                if (state.skin == null) super.submit(poseStack, collector, lightCoords, state, yRot, xRot);
            }
        });
        // Armadura con sus propios modelos de capas.
        this.addLayer(new HumanoidArmorLayer(this,
                ArmorModelSet.bake(ARMOR, ctx.getModelSet(), WarVillagerModel::new),
                ctx.getEquipmentRenderer()));
    }

    @Override
    public Identifier getTextureLocation(WarVillagerRenderState state) {
        return state.skin != null ? state.skin : TEXTURE;
    }

    /** Skin de un villager segun su job, o null para la base vanilla. */
    public static @Nullable Identifier skin(WarVillager entity) {
        // Only ADVISOR gets its own skin; every other job uses the vanilla base plus the
        // profession layer.
        return entity.getJob() == Job.ADVISOR ? skinFile("advisor") : null;
    }

    /** Resuelve una skin por su nombre: se prueba UNA vez contra el gestor de
     *  recursos y se cachea el veredicto. */
    private static @Nullable Identifier skinFile(String name) {
        // The cache stores null for a missing file, so membership is tested with containsKey
        // rather than a null check; otherwise every frame would query the resource manager again.
        // The constructor clears the map, so each verdict lasts until the next resource reload
        // rebuilds the renderer.
        if (!SKINS.containsKey(name)) {
            Identifier id = Identifier.fromNamespaceAndPath("elnofen",
                    "textures/entity/villager/" + name + ".png");
            boolean exists = net.minecraft.client.Minecraft.getInstance().getResourceManager()
                    .getResource(id).isPresent();
            SKINS.put(name, exists ? id : null);
        }
        return SKINS.get(name);
    }

    @Override
    public WarVillagerRenderState createRenderState() {
        return new WarVillagerRenderState();
    }

    @Override
    public void extractRenderState(WarVillager entity, WarVillagerRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.villagerData = entity.getVillagerData();
        state.skin = skin(entity);
        state.ridden = ru.elnofen.core.client.PossessionClient.ridden(entity);
        // En primera persona se oculta el cuerpo que montas.
        state.hideBody = state.ridden
                && !net.minecraft.client.Minecraft.getInstance().gameRenderer.mainCamera().isDetached();
        // Montado: sin nombre ni ancla para las lineas de encima.
        if (state.ridden) {
            // Clearing the attachment also suppresses the role tag, phrase and emote, because
            // submitNameDisplay returns early and bubbleVisible fails without it.
            state.nameTag = null;
            state.nameTagAttachment = null;
        }

        // Emote solo si NO lo estas montando.
        Mood mood = entity.getMood();
        String g = entity.moodGlyphs();
        // With no explicit glyphs, the mood's own glyph is used.
        if ((g == null || g.isEmpty()) && mood != null) g = mood.glyph();
        if (g != null && !g.isEmpty() && !state.ridden) {
            // The glyph count is capped at 4 because BUBBLES has exactly four sizes; the non-empty
            // check guarantees n is at least 1, so BUBBLES[n - 1] stays within 0..3. Length counts
            // UTF-16 units, one per private-use glyph.
            int n = Math.min(4, g.length());
            Font font =
                    net.minecraft.client.Minecraft.getInstance().font;
            state.emoteGlyphs = n;
            // Los glifos PUA se pintan con la fuente emoji.
            state.emote = Component.literal(g.substring(0, n))
                    .withStyle(Style.EMPTY.withFont(EMOJI_FONT));
            state.emoteBubble = BUBBLES[n - 1];
            state.emoteWidth = font.width(state.emoteBubble.getVisualOrderText()) - 1;
            // Both widths lose the same 1 unit, so their difference, which drives the centring of
            // the glyphs, is unchanged.
            state.emoteInk = font.width(state.emote.getVisualOrderText()) - 1;
            // A mood weight of 60 or more counts as urgent: the bubble shows at any distance and
            // is drawn through blocks within 24.
            state.emoteUrgent = mood != null && mood.weight >= 60;
            // Escala: aparece con un pequeño rebote, se posa y se desvanece al final.
            float age = entity.moodAge(partialTicks);
            float toFade = entity.moodTotal() - age;
            float scale;
            // Pop-in over 6 ticks with overshoot: age 3 gives 1.15 * sin(pi/4), about 0.81, and
            // age 6 gives 1.15. From 6 to 10 it settles linearly, so age 8 gives 1.075, and after
            // that it holds at 1.
            if (age < 6f) {
                float t = Math.max(0f, age) / 6f;
                scale = 1.15f * (float) Math.sin(t * Math.PI / 2);
            } else if (age < 10f) {
                scale = 1.15f - 0.15f * (age - 6f) / 4f;
            } else scale = 1f;
            // The last 8 ticks shrink it linearly; 4 ticks left halves the scale and 0 or less
            // gives 0.
            if (toFade < 8f) scale *= Math.max(0f, toFade) / 8f;
            if (age > 10f) {
                // After age 10, a wobble of up to 5% fades in over 10 ticks.
                float life = Math.min(1f, (age - 10f) / 10f);
                scale *= 1f + 0.05f * life * (float) Math.sin(age / 6f);
            }
            state.emoteScale = scale;
            // Subida inicial de la burbuja.
            state.emoteRise = 0.10f * (float) Math.sin(Math.min(1f, Math.max(0f, age) / 8f) * Math.PI / 2);
            // Fase de la deriva lateral, distinta por entidad.
            float trim = Math.floorMod(entity.getId() * 37, 100) / 100f * (float) Math.PI * 2f;
            state.emoteDriftX = 0.06f * (float) Math.sin(age / 26f + trim);
            // Opacity ramps in over 5 ticks and out over the last 8, whichever is lower; age 2.5
            // gives 0.5.
            state.emoteAlpha = Math.min(1f, Math.min(Math.max(0f, age) / 5f, Math.max(0f, toFade) / 8f));
            // This must run after scale, alpha, urgency and attachment are set, because
            // bubbleVisible reads all of them. Space is claimed only for a bubble that will be
            // drawn, and the returned offset is added on top of the initial rise.
            if (bubbleVisible(state)) state.emoteRise += ru.elnofen.core.client.BubbleLayout.claim(
                    state.x, state.y, state.z, state.emoteWidth);
        } else {
            // Every emote field is reset, so this state carries no emote from an earlier
            // extraction.
            state.emote = null;
            state.emoteBubble = null;
            state.emoteScale = 0f;
            state.emoteGlyphs = 0;
            state.emoteWidth = 0f;
            state.emoteInk = 0f;
            state.emoteRise = 0f;
            state.emoteDriftX = 0f;
            state.emoteAlpha = 0f;
            state.emoteUrgent = false;
        }
        // Marca de rol solo junto a un nombre personalizado.
        state.roleTag = !entity.hasCustomName() ? null
                : entity.isCaptain() ? CAPTAIN_TAG : entity.isLeader() ? ELDER_TAG : null;
        // Frase pensada: emerge sobre la cabeza unos segundos y se desvanece.
        Component phrase = entity.phraseComponent();
        if (phrase != null) {
            state.phrase = phrase;
            float pAge = entity.phraseAge(partialTicks);
            // The phrase fades in over 5 ticks; it is never faded out here.
            state.phraseAlpha = Math.max(0f, Math.min(1f, pAge / 5f));
        } else {
            state.phrase = null;
            state.phraseAlpha = 0f;
        }
    }

    /** Al nadar el cuerpo se inclina hacia adelante. */
    @Override
    protected void setupRotations(WarVillagerRenderState state, PoseStack pose, float bob, float scale) {
        super.setupRotations(state, pose, bob, scale);
        float swim = state.swimAmount;
        if (swim > 0f) {
            // Full swim leans the body to -10 - xRot degrees; for example, swim 0.5 with xRot 20
            // gives -15. The pivot is at mid-body, divided by scale because the pose is already
            // scaled.
            float lean = Mth.lerp(swim, 0f, -10f - state.xRot);
            pose.rotateAround(Axis.XP.rotationDegrees(lean), 0f, state.boundingBoxHeight / 2f / scale, 0f);
        }
    }

    private static Component infoTag(WarVillager entity) {
        ChatFormatting tone = entity.isCaptain() ? ChatFormatting.GOLD : ChatFormatting.WHITE;
        MutableComponent line = Component.empty();
        String name = entity.getVillagerName();
        if (name != null && !name.isEmpty()) {
            line.append(Component.literal(name).withStyle(tone))
                    .append(Component.literal(" \u00b7 ").withStyle(ChatFormatting.DARK_GRAY));
        }
        int level = entity.getLevel();
        // Un guardia con lanza en la mano se anuncia como lancero.
        boolean spear = entity.getJob() == Job.GUARD && entity.getMainHandItem().is(ItemTags.SPEARS);
        line.append(Component.translatable(spear ? SPEARMAN_KEY : entity.getJob().translationKey())
                        .withStyle(tone))
                .append(Component.literal(" \u00b7 ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable(entity.rankKey()).withStyle(rankColor(level)))
                .append(Component.literal(" ").append(Component.translatable("elnofen.tag.level", level))
                        .withStyle(ChatFormatting.DARK_GRAY));
        if (entity.getTrait() != Trait.NONE) {
            line.append(Component.literal(" \u00b7 ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable(entity.getTrait().translationKey()).withStyle(ChatFormatting.AQUA));
        }
        // Perks aprendidos.
        int perks = entity.perkBits();
        boolean firstPerk = true;
        for (int bit = 0; bit < ru.elnofen.core.entity.WarVillager.PERK_NAMES.length; bit++) {
            // Shift binds tighter than &, so this tests perks & (1 << bit). Bits at or beyond
            // PERK_NAMES.length are never shown.
            if ((perks & 1 << bit) == 0) continue;
            line.append(Component.literal(firstPerk ? " \u00b7 " : ", ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("elnofen.perk."
                            + ru.elnofen.core.entity.WarVillager.PERK_NAMES[bit])
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
            firstPerk = false;
        }
        // Humor actual.
        Component moodLine = moodPhrase(entity);
        if (moodLine != null) {
            line.append(Component.literal(" \u00b7 ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(moodLine);
        }
        // La frase pensada cierra el tooltip: es lo que el villager DICE en este momento.
        String phrase = entity.phraseKey();
        if (phrase != null) {
            line.append(Component.literal(" \u2014 \u00ab").withStyle(ChatFormatting.GRAY))
                    .append(Component.translatable(phrase).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC))
                    .append(Component.literal("\u00bb").withStyle(ChatFormatting.GRAY));
        }
        return line;
    }

    /** Nombres de los humores de sus glifos, o la clave de humor si no hay
     *  glifos; null si no hay nada que decir. */
    private static Component moodPhrase(WarVillager entity) {
        String glyphs = entity.moodGlyphs();
        if (glyphs == null || glyphs.isEmpty()) {
            String key = entity.moodKey();
            return key == null ? null
                    : Component.translatable(key).withStyle(ChatFormatting.YELLOW);
        }
        MutableComponent line = Component.empty();
        boolean first = true;
        for (int i = 0; i < glyphs.length(); i++) {
            // Los glifos de humor empiezan en U+E000.
            Mood mood = Mood.byIndex(glyphs.charAt(i) - 0xE000);
            if (mood == null) continue;
            if (!first) line.append(Component.literal(" \u00b7 ").withStyle(ChatFormatting.DARK_GRAY));
            line.append(Component.translatable("elnofen.mood." + mood.name().toLowerCase(
                    Locale.ROOT)).withStyle(ChatFormatting.YELLOW));
            first = false;
        }
        // Null if no glyph resolved to a mood, just as if there were none.
        return first ? null : line;
    }

    private static ChatFormatting rankColor(int level) {
        return switch (level) {
            case 1 -> ChatFormatting.GRAY;
            case 2 -> ChatFormatting.WHITE;
            case 3 -> ChatFormatting.GREEN;
            case 4 -> ChatFormatting.AQUA;
            // Level 5 and above, and any level below 1, fall through to gold.
            default -> ChatFormatting.GOLD;
        };
    }

    private boolean picked(WarVillager villager) {
        return this.entityRenderDispatcher.crosshairPickEntity == villager;
    }

    /** A media distancia solo los relevantes; de lejos, silencio. */
    @Override
    protected boolean shouldShowName(WarVillager villager, double cameraDistanceSq) {
        if (villager.isInvisible() || net.minecraft.client.Minecraft.getInstance().gui.hud.isHidden()) return false;
        // The limits are squared distances: 48^2 = 2304, 12^2 = 144, 24^2 = 576.
        if (cameraDistanceSq >= NAME_FAR_SQ) return false;
        // Invisibility, a hidden HUD and the 48-block limit override everything. Inside 48 blocks,
        // aiming, mood, phrase, captain or leader show the name at any distance. Veterans show
        // within 24 blocks, everyone within 12.
        return cameraDistanceSq < NAME_NEAR_SQ
                || (cameraDistanceSq < NAME_MASTER_SQ && villager.getLevel() >= MASTER_LEVEL)
                || picked(villager)
                // el humor se anuncia sin tener que apuntar
                || villager.getMood() != null
                // el pensamiento se anuncia por si solo
                || villager.phraseKey() != null
                // capitan y lider se anuncian sin hacerse señalar
                || villager.isCaptain()
                || villager.isLeader();
    }

    @Override
    protected Component getNameTag(WarVillager villager) {
        // A custom name always wins, even over the detailed tag shown while the villager is aimed
        // at.
        if (villager.hasCustomName()) return villager.getDisplayName();
        if (picked(villager)) return infoTag(villager);
        // cache por villager: recompone solo si cambia algo la etiqueta.
        String villagerName = villager.getVillagerName();
        boolean captain = villager.isCaptain();
        boolean leader = villager.isLeader();
        int level = villager.getLevel();
        Trait trait = villager.getTrait();
        // The cache is keyed by every input that label() reads, so any new input to label() must
        // also be added to this key.
        Component cached = villager.cachedLabel(villagerName, captain, leader, level, trait.ordinal());
        if (cached != null) return cached;
        Component fresh = label(villagerName, captain, leader, level, trait);
        villager.cacheLabel(villagerName, captain, leader, level, trait.ordinal(), fresh);
        return fresh;
    }

    /** Nombre · ★★★ rango · rasgo · rol, segun lo que ya se haya ganado. */
    private static Component label(String name, boolean captain, boolean leader, int level, Trait trait) {
        MutableComponent line = Component.empty();
        boolean empty = true;
        if (name != null && !name.isEmpty()) {
            // Sello de leyenda delante del nombre.
            if (level >= LEGEND_LEVEL) line.append(Component.literal(LEGEND_MARK).withStyle(ChatFormatting.GOLD));
            line.append(Component.literal(name).withStyle(captain ? ChatFormatting.GOLD : ChatFormatting.WHITE));
            empty = false;
        }
        if (level > 1) {
            // One star per level, so level 3 shows three; level 1 shows no stars at all.
            line.append(separator(empty)).append(Component.literal(STAR.repeat(level)).withStyle(rankColor(level)));
            empty = false;
        }
        if (trait != Trait.NONE) {
            line.append(separator(empty))
                    .append(Component.translatable(trait.translationKey()).withStyle(ChatFormatting.AQUA));
            empty = false;
        }
        Component role = captain ? CAPTAIN_TAG : (leader ? ELDER_TAG : null);
        if (role != null) {
            line.append(separator(empty)).append(role);
            empty = false;
        }
        return empty ? null : line;
    }

    private static Component separator(boolean first) {
        return first ? Component.empty() : Component.literal(" \u00b7 ").withStyle(ChatFormatting.DARK_GRAY);
    }

    @Override
    protected void submitNameDisplay(WarVillagerRenderState state, PoseStack pose, SubmitNodeCollector collector,
                                     CameraRenderState camera) {
        if (state.nameTag != null) super.submitNameDisplay(state, pose, collector, camera);
        // Las lineas extra (marca de rol, frase) siempre se dibujan si hay ancla.
        if (state.nameTagAttachment == null) return;
        Vec3 anchor = state.nameTagAttachment;
        // Extra lines start 0.5 above the anchor when a name tag is drawn, and 0.25 when they
        // stand alone.
        double y = anchor.y + (state.nameTag != null ? 0.5D : 0.25D);
        if (state.roleTag != null) y = submitLine(pose, collector, camera, anchor, y + 0.03D, state.roleTag, 0.020F, -1, true);
        if (state.phrase != null && state.phraseAlpha > 0.05F) {
            // Opacity goes into the top byte of an ARGB colour; phraseAlpha 0.5 gives 127.
            int alpha = (int) (255f * state.phraseAlpha);
            y = submitLine(pose, collector, camera, anchor, y + 0.03D, state.phrase, 0.014F,
                    (alpha << 24) | 0xF0F0F0, true);
        }
        // El pensamiento del villager: burbuja sobre la cabeza, con los
        // glifos encima.
        if (state.emote != null && state.emoteBubble != null && bubbleVisible(state)) {
            int alpha = (int) (255f * state.emoteAlpha);
            float s = 0.032f * state.emoteScale;
            float bx = -state.emoteWidth / 2f;
            float by = -26f;
            FormattedCharSequence bubble = state.emoteBubble.getVisualOrderText();
            FormattedCharSequence faces = state.emote.getVisualOrderText();
            // Glifos centrados dentro de la burbuja.
            float cx = bx + (state.emoteWidth - state.emoteInk) / 2f;
            float fy = by + 1f;
            pose.pushPose();
            // The s * 12 term lifts the bubble as it grows, so a bigger bubble does not sink into
            // the lines below.
            pose.translate(anchor.x, y + 0.05D + state.emoteRise + s * 12.0D, anchor.z);
            pose.mulPose(camera.orientation);
            // Deriva lateral.
            pose.translate(state.emoteDriftX, 0f, 0f);
            // Negative Y flips the text upright, because text coordinates grow downward.
            pose.scale(s, -s, s);
            pose.translate(0f, 14f, 0f);
            // Urgente y cerca: tambien tenue a traves de los bloques.
            if (state.emoteUrgent && state.distanceToCameraSq < NAME_MASTER_SQ) {
                // Division binds before shift, so this is (alpha / 4) << 24; alpha 255 gives 63.
                int trace = alpha / 4 << 24 | 0xFFFFFF;
                collector.submitText(pose, bx, by, bubble, false, Font.DisplayMode.SEE_THROUGH,
                        0xF000F0, trace, 0, 0);
                collector.submitText(pose, cx, fy, faces, false, Font.DisplayMode.SEE_THROUGH,
                        0xF000F0, trace, 0, 0);
            }
            collector.submitText(pose, bx, by, bubble, false, Font.DisplayMode.NORMAL,
                    0xF000F0, alpha << 24 | 0xFFFFFF, 0, 0);
            // Sombra de los glifos, un paso por delante de la burbuja.
            pose.translate(0f, 0f, 0.03F);
            collector.submitText(pose, cx + 0.8f, fy + 0.8f, faces, false, Font.DisplayMode.NORMAL,
                    0xF000F0, alpha * 9 / 16 << 24, 0, 0);
            // Glifos por delante de su sombra.
            pose.translate(0f, 0f, 0.03F);
            collector.submitText(pose, cx, fy, faces, false, Font.DisplayMode.NORMAL,
                    0xF000F0, alpha << 24 | 0xFFFFFF, 0, 0);
            pose.popPose();
        }
    }

    /** La burbuja se muestra hasta los 24 bloques, o a cualquier distancia
     *  si es urgente. */
    private static boolean bubbleVisible(WarVillagerRenderState state) {
        return state.nameTagAttachment != null && state.emoteScale > 0.01f && state.emoteAlpha > 0.03f
                && (state.emoteUrgent || state.distanceToCameraSq <= NAME_MASTER_SQ);
    }

    /** Linea centrada a escala {@code scale} por encima de {@code bottom}; devuelve el nuevo bottom.
     *  {@code seeThrough} la dibuja ademas tenue a traves de los bloques. */
    private double submitLine(PoseStack pose, SubmitNodeCollector collector,
                              CameraRenderState camera,
                              Vec3 anchor, double bottom, Component text, float scale, int color,
                              boolean seeThrough) {
        FormattedCharSequence label = text.getVisualOrderText();
        // Negative half the width centres the line on the anchor.
        float width = (float) -Minecraft.getInstance().font.width(label) / 2f;
        // The line advances 9 font units, scaled, so scale 0.020 moves it up 0.18 blocks.
        double y = bottom + 9.0D * scale;
        int alpha = color >>> 24;
        // The see-through background uses 3/8 of the text opacity; 255 gives 95.
        int mute = (alpha * 3 / 8) << 24;
        pose.pushPose();
        pose.translate(anchor.x, y, anchor.z);
        pose.mulPose(camera.orientation);
        pose.scale(scale, -scale, scale);
        if (seeThrough) {
            // detras de bloques: tenue; NORMAL: a pleno color.
            collector.submitText(pose, width, 0, label, false, Font.DisplayMode.SEE_THROUGH,
                    0xF000F0, (alpha / 4) << 24 | (color & 0xFFFFFF), mute, 0);
            collector.submitText(pose, width, 0, label, false, Font.DisplayMode.NORMAL,
                    0xF000F0, color, 0, 0);
        } else {
            collector.submitText(pose, width, 0, label, false, Font.DisplayMode.NORMAL, 0xF000F0, color, mute, 0);
        }
        pose.popPose();
        return y;
    }

    /** Pose de brazo segun el objeto en uso o en la mano. */
    @Override
    protected HumanoidModel.ArmPose getArmPose(WarVillager villager, HumanoidArm arm) {
        ItemStack held = villager.getItemHeldByArm(arm);
        InteractionHand hand = villager.getMainArm() == arm ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        // The use animation applies only to the hand actually in use; the other hand falls
        // through.
        if (villager.isUsingItem() && villager.getUsedItemHand() == hand) {
            return switch (held.getUseAnimation()) {
                case BOW -> HumanoidModel.ArmPose.BOW_AND_ARROW;
                case CROSSBOW -> HumanoidModel.ArmPose.CROSSBOW_CHARGE;
                case BLOCK -> HumanoidModel.ArmPose.BLOCK;
                default -> HumanoidModel.ArmPose.ITEM;
            };
        }
        // Any held item gets the ITEM pose; only an empty hand defers to the default.
        return held.isEmpty() ? super.getArmPose(villager, arm) : HumanoidModel.ArmPose.ITEM;
    }

}
