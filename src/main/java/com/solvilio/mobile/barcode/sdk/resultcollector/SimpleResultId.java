package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

/**
 * Identifies one data item of a read: its type and the response id it arrived with. Two ids are
 * equal when both parts are.
 */
public final class SimpleResultId {
    private final ResultType type;
    private final int id;

    public SimpleResultId(ResultType type, int id) {
        this.type = type;
        this.id = id;
    }

    public ResultType getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleResultId)) return false;
        SimpleResultId other = (SimpleResultId) o;
        // The type is compared by identity, which suffices for enum constants; a null type equals
        // only a null type.
        return id == other.id && type == other.type;
    }

    @Override
    public int hashCode() {
        // A null type hashes as 0, matching equals: null type with id 5 hashes to 5.
        return 31 * (type != null ? type.hashCode() : 0) + id;
    }
}
