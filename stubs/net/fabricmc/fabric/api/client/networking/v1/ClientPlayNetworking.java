// Stand-in for Fabric API's client-side play networking.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.Channels;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return Channels.CLIENT.putIfAbsent(channel, handler) == null;
    }

    /** Sends on the client's connection; throws when the client is not connected. */
    public static void send(class_2960 channel, class_2540 buf) {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null) {
            throw new IllegalStateException("Cannot send packets when not in game");
        }
        // Sends the framed bytes straight to the handler, where Fabric API sends a custom payload
        // packet.
        handler.method_2872(Channels.frame(channel, buf));
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
