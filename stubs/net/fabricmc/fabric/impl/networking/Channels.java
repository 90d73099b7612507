// Stand-in for Fabric API's networking internals: custom payload frames (channel id, then the bytes) and their receivers.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class Channels {
    public static final Map<class_2960, ClientPlayNetworking.PlayChannelHandler> CLIENT = new ConcurrentHashMap<>();
    public static final Map<class_2960, ServerPlayNetworking.PlayChannelHandler> SERVER = new ConcurrentHashMap<>();

    private Channels() {
    }

    /** One custom payload packet as bytes: the channel id, then the payload. */
    public static byte[] frame(class_2960 channel, class_2540 payload) {
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10788(channel.toString(), 32767);
        out.writeBytes(payload);
        return out.toBytes();
    }

    /** Reads a frame's channel id; the buffer is then left at the payload. */
    public static class_2960 channel(class_2540 frame) {
        String[] id = frame.method_10800(32767).split(":", 2);
        return new class_2960(id[0], id[1]);
    }
}
