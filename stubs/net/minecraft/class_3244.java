// Stand-in for Minecraft's ServerPlayNetworkHandler: reads the client's packets on the server tick.
package net.minecraft;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.networking.Channels;

public final class class_3244 {
    static final class_2960 POSITION = new class_2960("minecraft", "player_position");

    private final class_3222 player;
    private final class_2535 connection;

    class_3244(class_3222 player, class_2535 connection) {
        this.player = player;
        this.connection = connection;
    }

    public class_3222 method_32311() {
        return player;
    }

    /**
     * Takes an already framed byte array and only queues it for the client, whereas Minecraft's
     * handler sends a Packet object through its connection.
     */
    public void method_14364(byte[] packet) {
        connection.toClient.add(packet);
    }

    void sendPosition() {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_53002(player.method_31477()).method_53002(player.method_31478()).method_53002(player.method_31479());
        method_14364(Channels.frame(POSITION, buf));
    }

    public void tick() {
        byte[] packet;
        while ((packet = connection.toServer.poll()) != null) {
            class_2540 buf = new class_2540(Unpooled.wrappedBuffer(packet));
            class_2960 channel = Channels.channel(buf);
            ServerPlayNetworking.PlayChannelHandler handler = Channels.SERVER.get(channel);
            if (handler != null) {
                handler.receive(player.method_51469().method_8503(), player, this, buf,
                        (id, payload) -> method_14364(Channels.frame(id, payload)));
            }
        }
    }
}
