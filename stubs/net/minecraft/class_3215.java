// Stand-in for Minecraft's ServerChunkManager: chunk tickets, and the chunks they keep loaded, loaded a batch a tick.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class class_3215 {
    /** One chunk ticket: its type, its centre chunk, its radius in chunks and its argument. */
    public record Ticket(class_3230<?> type, class_1923 pos, int radius, Object argument) {
    }

    private final class_3754 generator;
    private final class_7138 noiseConfig = new class_7138();
    private final List<Ticket> tickets = new ArrayList<>();
    private final Set<class_1923> loaded = new HashSet<>();
    private final ArrayDeque<class_1923> pending = new ArrayDeque<>();

    public class_3215(class_3754 generator) {
        this.generator = generator;
    }

    public class_2794 method_12129() {
        return generator;
    }

    public class_7138 method_41248() {
        return noiseConfig;
    }

    /** Adds a ticket; the chunks within its radius are queued for loading. */
    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) {
        tickets.add(new Ticket(type, pos, radius, argument));
        for (int x = pos.x() - radius; x <= pos.x() + radius; x++) {
            for (int z = pos.z() - radius; z <= pos.z() + radius; z++) {
                class_1923 chunk = new class_1923(x, z);
                if (!loaded.contains(chunk) && !pending.contains(chunk)) {
                    pending.add(chunk);
                }
            }
        }
    }

    /**
     * Removes only the ticket: the chunks it queued stay loaded or queued, whereas Minecraft
     * unloads chunks that no ticket keeps.
     */
    public <T> void method_17300(class_3230<T> type, class_1923 pos, int radius, T argument) {
        tickets.remove(new Ticket(type, pos, radius, argument));
    }

    public List<Ticket> tickets() {
        return List.copyOf(tickets);
    }

    public int pendingChunks() {
        return pending.size();
    }

    /** Loads up to budget queued chunks and says how many it loaded. */
    public int loadPending(int budget) {
        int done = 0;
        while (done < budget && !pending.isEmpty()) {
            load(pending.poll());
            done++;
        }
        return done;
    }

    public boolean load(class_1923 chunk) {
        return loaded.add(chunk);
    }
}
