/*
 * Decodes a saved list one element at a time so that one bad entry does not fail the whole load.
 * Unreadable entries are logged and skipped, entries with a partial result are kept after an error
 * is logged, and a value that is not a list becomes an empty list. Each skip adds to a counter
 * held by the codec instance, which callers read and reset with takeDropped, so the count covers
 * every decode since the last take. In single mode the input is treated as one element, and encode
 * writes only the first item.
 */
package ru.elnofen.core.colony;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;

public final class LenientListCodec<E> implements Codec<List<E>> {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final Codec<E> element;

    private final String what;

    private final boolean single;

    /**
     * Adds up across decode calls until takeDropped resets it.
     */
    private int dropped;

    private LenientListCodec(Codec<E> element, String what, boolean single) {
        this.element = element;
        this.what = what;
        this.single = single;
    }

    public static <E> LenientListCodec<E> of(Codec<E> element, String what) {
        return new LenientListCodec<>(element, what, false);
    }

    static <E> LenientListCodec<E> single(Codec<E> element, String what) {
        return new LenientListCodec<>(element, what, true);
    }

    /**
     * Returns the skips since the previous call and resets the count to zero.
     */
    int takeDropped() {
        int count = dropped;
        dropped = 0;
        return count;
    }

    @Override
    public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
        List<T> list = new ArrayList<>();
        if (single) {
            list.add(input);
        } else {
            DataResult<Consumer<Consumer<T>>> read = ops.getList(input);
            // A value that is not a list still decodes successfully, as an empty list counted as
            // one drop.
            if (read.result().isEmpty()) {
                LOGGER.error("elnofen: поле «{}» сейва не является списком и пропущено: {}",
                        what, read.error().map(DataResult.Error::message).orElse("?"));
                dropped++;
                return DataResult.success(Pair.of(new ArrayList<>(), input));
            }
            read.result().get().accept(list::add);
        }

        List<E> result = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            DataResult<E> elem = element.parse(ops, list.get(i));
            Optional<E> parsed = elem.result();
            if (parsed.isEmpty()) {
                // When parsing fails, the error's partial value is used if there is one; only
                // entries with neither a result nor a partial value are dropped.
                DataResult.Error<E> error = elem.error().orElse(null);
                String message = error != null ? error.message() : "?";
                Optional<E> partial = error != null ? error.partialValue() : Optional.empty();
                if (partial.isEmpty()) {
                    LOGGER.error("elnofen: запись {}[{}] сейва не прочитана и ПРОПУЩЕНА: {}",
                            what, i, message);
                    dropped++;
                    continue;
                }
                LOGGER.error("elnofen: запись {}[{}] сейва прочитана частично: {}", what, i, message);
                parsed = partial;
            }
            result.add(parsed.get());
        }
        // Decoding always succeeds, whatever was skipped, and the remainder returned is the
        // original input.
        return DataResult.success(Pair.of(result, input));
    }

    @Override
    public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
        if (single) {
            // Single mode writes only the first element, or returns the prefix unchanged for an
            // empty list; further elements are not encoded.
            return input.isEmpty() ? DataResult.success(prefix) : element.encode(input.get(0), ops, prefix);
        }
        // List mode uses the element codec's standard list encoding, with no lenient handling.
        return element.listOf().encode(input, ops, prefix);
    }

    @Override
    public String toString() {
        return "LenientList[" + what + "]";
    }
}
