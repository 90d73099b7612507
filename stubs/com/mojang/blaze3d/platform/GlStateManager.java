// Stand-in for Minecraft's GL state manager: only its blend factor enums.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public enum class_4535 {
        SRC_ALPHA,
        ONE
    }

    public enum class_4534 {
        ONE,
        ONE_MINUS_SRC_ALPHA
    }
}
