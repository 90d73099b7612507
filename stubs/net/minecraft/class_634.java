// Stand-in for Minecraft's ClientPlayNetworkHandler: reads the server's packets on the client tick.
package net.minecraft;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.Channels;

public final class class_634 implements PacketSender {
    private final class_310 client;
    private final class_2535 connection;

    class_634(class_310 client, class_2535 connection) {
        this.client = client;
        this.connection = connection;
    }

    public void method_2872(byte[] packet) {
        connection.toServer.add(packet);
    }

    @Override
    public void sendPacket(class_2960 channel, class_2540 buf) {
        method_2872(Channels.frame(channel, buf));
    }

    void tick() {
        byte[] packet;
        while ((packet = connection.toClient.poll()) != null) {
            class_2540 buf = new class_2540(Unpooled.wrappedBuffer(packet));
            class_2960 channel = Channels.channel(buf);
            if (channel.equals(class_3244.POSITION)) {
                client.field_1724.moveTo(buf.readInt(), buf.readInt(), buf.readInt());
                continue;
            }
            ClientPlayNetworking.PlayChannelHandler handler = Channels.CLIENT.get(channel);
            if (handler != null) {
                // Handlers run on the client tick here; Fabric calls them on the network thread.
                handler.receive(client, this, buf, this);
            }
        }
    }
}
