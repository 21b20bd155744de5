package com.milabex;

/**
 * One entry of TexturePresets or BarPresets. The renderer reads textureName and fills texture
 * once the GL context exists; the other values are kept as given.
 */
public class VisualizerPreset {
    public final String name, textureName;
    public final int mode;
    public final float scale, spacing, intensity;
    public final boolean blend, opaque;
    public Texture texture;

    public VisualizerPreset(String name, String textureName, int mode, float scale, float spacing, float intensity,
                            boolean blend, boolean opaque) {
        this.name = name;
        this.textureName = textureName;
        this.mode = mode;
        this.scale = scale;
        this.spacing = spacing;
        this.intensity = intensity;
        this.blend = blend;
        this.opaque = opaque;
    }
}
