// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Collects completions for the text from start to the end of the input. */
public class SuggestionsBuilder {
    private final String input, inputLowerCase, remaining, remainingLowerCase;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input; this.start = start;
        this.inputLowerCase = input.toLowerCase(Locale.ROOT);
        this.remaining = input.substring(start);
        this.remainingLowerCase = inputLowerCase.substring(start);
    }

    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return remaining; }
    public String getRemainingLowerCase() { return remainingLowerCase; }
    public SuggestionsBuilder suggest(String text) { return suggest(text, null); }
    public SuggestionsBuilder suggest(String text, Message tooltip) {
        if (!text.equals(remaining)) result.add(new Suggestion(new StringRange(start, input.length()), text, tooltip));
        return this;
    }
    /**
     * Brigadier makes an IntegerSuggestion here, which sorts by number; this stub adds plain text,
     * so create sorts "10" before "9".
     */
    public SuggestionsBuilder suggest(int value) { return suggest(Integer.toString(value)); }
    public Suggestions build() { return Suggestions.create(input, result); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
    public SuggestionsBuilder createOffset(int newStart) { return new SuggestionsBuilder(input, newStart); }
    public SuggestionsBuilder restart() { return createOffset(start); }
}
