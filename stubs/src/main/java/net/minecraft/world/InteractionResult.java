// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world;

/** What a use or click did: succeeded (and swings the arm), consumed, passed on, or failed. */
public sealed interface InteractionResult permits InteractionResult.Success, InteractionResult.Pass, InteractionResult.Fail {
    Success SUCCESS = new Success(SwingSource.CLIENT);
    Success SUCCESS_SERVER = new Success(SwingSource.SERVER);
    Success CONSUME = new Success(SwingSource.NONE);
    Pass PASS = new Pass();
    Fail FAIL = new Fail();

    default boolean consumesAction() { return false; }

    record Success(SwingSource swingSource) implements InteractionResult {
        @Override
        public boolean consumesAction() { return true; }
    }

    record Pass() implements InteractionResult {
    }

    record Fail() implements InteractionResult {
    }

    enum SwingSource { NONE, CLIENT, SERVER }
}
