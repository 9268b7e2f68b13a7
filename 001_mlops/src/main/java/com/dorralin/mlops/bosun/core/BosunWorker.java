package com.dorralin.mlops.bosun.core;

import java.util.Objects;
import java.util.UUID;

/**
 * A management agent worker as the configuration service knows it: PEs are assigned to it by id,
 * so two workers with the same id are the same worker.
 */
public class BosunWorker {
    private final String id;

    public BosunWorker() {
        this(UUID.randomUUID().toString());
    }

    public BosunWorker(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BosunWorker && Objects.equals(id, ((BosunWorker) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
