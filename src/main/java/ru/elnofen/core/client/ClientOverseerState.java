package ru.elnofen.core.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.MapColor;

import ru.elnofen.core.colony.Overseer;
import ru.elnofen.forge.Network;

/** Client-side overseer feed: latest schematic snapshot + decoded colony-map texture. */
public final class ClientOverseerState {
	public static final Identifier MAP_TEX = Identifier.fromNamespaceAndPath("elnofen", "overseer_map");

	private static Overseer.Snapshot snapshot;
	private static long receivedMs;

	private static Overseer.MapRaster map;
	private static long mapMs;
	private static DynamicTexture texture;
	private static NativeImage image;

	/** Set by the overseer key; polled from a tick handler to open the screen. */
	private static boolean openPending;

	private ClientOverseerState() {}

	public static void apply(Network.S2COverseer msg) {
		snapshot = msg.snapshot();
		receivedMs = System.currentTimeMillis();
	}

	public static Overseer.Snapshot snapshot() { return snapshot; }

	public static boolean stale() {
		// This is stale when no snapshot has arrived yet or the last one is more than 4 seconds
		// old.
		return snapshot == null || System.currentTimeMillis() - receivedMs > 4000L;
	}

	public static Overseer.MapRaster map() { return map; }
	/**
	 * With no map the age is Long.MAX_VALUE, so any age limit treats it as too old.
	 */
	public static long mapAgeMs() { return map == null ? Long.MAX_VALUE : System.currentTimeMillis() - mapMs; }

	/** Decode the 128x128 MapColor raster into the NativeImage + DynamicTexture and upload it. */
	public static void applyMap(Network.S2COverseerMap msg) {
		Overseer.MapRaster raster = msg.map();
		// 16384 is 128*128. A null or wrong-size raster is dropped, and the previous texture and
		// map stay as they were.
		if (raster == null || raster.pixels().length != 16384) return;
		// The image and texture are created and registered under MAP_TEX once only. Later packets
		// overwrite the same image in place.
		if (texture == null) {
			image = new NativeImage(128, 128, false);
			texture = new DynamicTexture(() -> "elnofen overseer map", image);
			Minecraft.getInstance().getTextureManager().register(MAP_TEX, texture);
		}
		byte[] px = raster.pixels();
		for (int j = 0; j < 128; j++) {
			for (int i = 0; i < 128; i++) {
				// The mask reads the byte as 0..255 instead of a negative int.
				int packed = px[j * 128 + i] & 0xFF;
				int argb;
				if (packed == 0) {
					argb = 0xFF101418; // no map color → dark
				} else {
					// The upper six bits are the color id and the low two bits pick the shade. For
					// example, packed 37 gives id 9 with shade index 1, which is 220.
					MapColor color = MapColor.byId((packed >> 2) & 0x3F);
					int shade;
					switch (packed & 0x3) {
						case 0: shade = 180; break;  // BRIGHTNESS_LOW
						case 1: shade = 220; break;  // NORMAL
						case 2: shade = 255; break;  // HIGH
						default: shade = 135; break; // LOWEST
					}
					// Each channel is scaled by shade/255. For example, a channel of 200 at shade
					// 180 becomes 141.
					int r = ((color.col >> 16) & 0xFF) * shade / 255;
					int g = ((color.col >> 8) & 0xFF) * shade / 255;
					int b = (color.col & 0xFF) * shade / 255;
					argb = 0xFF000000 | (r << 16) | (g << 8) | b;
				}
				image.setPixel(i, j, argb);
			}
		}
		// The map and its timestamp are set only after upload, so hasTexture and mapAgeMs never
		// report a map whose pixels were not uploaded.
		texture.upload();
		map = raster;
		mapMs = System.currentTimeMillis();
	}

	/** Texture is bound only once a map packet has rendered it; gate blits on this. */
	public static boolean hasTexture() { return texture != null && map != null; }

	/** Overseer key: signal the screen to open. */
	public static void requestOpen() { openPending = true; }

	/** Poll (and clear) the pending-open flag. */
	public static boolean consumeOpen() {
		boolean open = openPending;
		openPending = false;
		return open;
	}

	/** Drop the cached snapshot and map; the registered texture is kept for reuse. */
	public static void clear() {
		snapshot = null;
		receivedMs = 0L;
		map = null;
		mapMs = 0L;
		openPending = false;
	}
}
