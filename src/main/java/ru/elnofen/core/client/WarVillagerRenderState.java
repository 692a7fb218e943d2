package ru.elnofen.core.client;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.VillagerDataHolderRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.VillagerData;

import org.jspecify.annotations.Nullable;

/**
 * Render state for a war villager. Carries the inherited {@link VillagerData}
 * (profession/biome), the skin, the emote bubble state, the role tag, the idle
 * phrase, and simple flags the renderer uses for visibility decisions.
 */
public class WarVillagerRenderState extends HumanoidRenderState implements VillagerDataHolderRenderState {
    /**
     * This is a plain field so that getVillagerData can hand it to code working on any
     * VillagerDataHolderRenderState, and it may stay null.
     */
    public @Nullable VillagerData villagerData;   // inherited profession/biome
    /** Resolved skin to draw. */
    public @Nullable Identifier skin;
    public @Nullable Component emote;             // emote, or null
    public @Nullable Component emoteBubble;       // bubble text
    /** Render scale of the bubble. */
    public float emoteScale;
    /** Vertical offset of the bubble. */
    public float emoteRise;
    /** Horizontal shift of the bubble. */
    public float emoteDriftX;
    /** Bubble opacity. */
    public float emoteAlpha;
    /** Bubble width. */
    public float emoteWidth;
    /** Bubble ink tint. */
    public float emoteInk;
    /** How many glyphs of the emote are shown. */
    public int emoteGlyphs;
    /** Whether the emote is drawn as urgent. */
    public boolean emoteUrgent;
    public @Nullable Component roleTag;           // role label under the nameplate
    public @Nullable Component phrase;            // idle monologue line
    public float phraseAlpha;                     // 0..1 fade
    public boolean ridden;
    /** Suppress the vanilla body layer. */
    public boolean hideBody;

    /**
     * The field is returned as is, so callers must allow null rather than expect a default
     * profession or biome.
     */
    @Override
    public @Nullable VillagerData getVillagerData() {
        return villagerData;
    }
}
