/*
 * Describes a shadow modifier with a fixed elevation of 3 plus a shape, a clip flag and ambient
 * and spot colors. create builds a ShadowNode around a LayerBlock wrapping this element; update
 * swaps in a fresh LayerBlock and, when the node is attached and its layer node exists, passes it
 * on so the live node picks up the change. equals, hashCode and toString cover the same four
 * fields and the constant elevation.
 */
package unnamed;

import androidx.compose.ui.graphics.Shape;
import kotlin.jvm.internal.Intrinsics;

public final class ShadowElement extends ModifierNodeElement {
    public final Shape shape;
    public final boolean clip;
    public final long ambientColor;
    public final long spotColor;

    public ShadowElement(Shape shape, boolean clip, long ambientColor, long spotColor) {
        this.shape = shape;
        this.clip = clip;
        this.ambientColor = ambientColor;
        this.spotColor = spotColor;
    }

    @Override
    public final ModifierNode create() {
        return new ShadowNode(new LayerBlock(this, (byte) 26));
    }

    @Override
    public final void update(ModifierNode node) {
        LayerNode layerNode;

        ShadowNode shadowNode = (ShadowNode) node;
        LayerBlock layerBlock = new LayerBlock(this, (byte) 26);

        shadowNode.layerBlock = layerBlock;

        if (shadowNode.node.attached && (layerNode = ListUtils.requireNode(shadowNode, 2).layerNode) != null) {
            layerNode.setLayerBlock(layerBlock, true);
        }
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof ShadowElement)) return false;
        ShadowElement other = (ShadowElement) object;
        // Both sides are the constant 3, so this check always passes and equality rests on shape,
        // clip and the two colors.
        if (Dp.areEqual(3f, 3f) && Intrinsics.areEqual(shape, other.shape) && clip == other.clip) {
            int marker = Color.marker;
            if (LongUtils.areEqual(ambientColor, other.ambientColor) && LongUtils.areEqual(spotColor, other.spotColor))
                return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashing mirrors equals: the constant elevation seeds it, then shape, clip, ambient and
        // spot color are folded in.
        int seed = Float.hashCode(3f) * 31;
        int withClip = HashUtils.mixBoolean((shape.hashCode() + seed) * 31, 31, clip);
        int marker = Color.marker;
        int withAmbient = HashUtils.mixLong(ambientColor, withClip, 31);
        return Long.hashCode(spotColor) + withAmbient;
    }

    @Override
    public final String toString() {
        String elevation = Dp.format(3f);
        String ambient = Color.format(ambientColor);
        String spot = Color.format(spotColor);
        return HashUtils.appendAndClose(new StringBuilder("ShadowGraphicsLayerElement(elevation=").append(elevation).append(", shape=").append(shape).append(", clip=").append(clip).append(", ambientColor=").append(ambient).append(", spotColor="), spot, ")");
    }
}
