// Stand-in for Minecraft's ClientConnection: the integrated server's loopback, packets carried as bytes each way.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class class_2535 {
    final Queue<byte[]> toServer = new ConcurrentLinkedQueue<>();
    final Queue<byte[]> toClient = new ConcurrentLinkedQueue<>();
}
