// Stand-in for Mojang's DataResult (DataFixerUpper is not on Maven Central): a value or an error message, only the members this program calls.
package com.mojang.serialization;

import java.util.Optional;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }

    public static <R> DataResult<R> error(String message) { return new DataResult<>(null, message); }

    /** The value when this is a success, else empty. */
    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }

    public Optional<String> errorMessage() { return Optional.ofNullable(error); }
}
