/*
 * Holds an ordered list of colours and uploads to a vec3 uniform a colour sampled at t in 0..1.
 * The sampled colour is a cosine-eased blend of the two neighbouring entries, multiplied by scale.
 */
package com.milabex;

import com.belmenix.opengl.utils.RGBColor;

import java.util.ArrayList;

import static android.opengl.GLES20.*;

public class ColorGradient {
    protected ArrayList<RGBColor> colors = new ArrayList<RGBColor>();

    public ColorGradient() {
    }

    public void addColor(RGBColor color) {
        colors.add(color);
    }

    public RGBColor getColor(int index) {
        return colors.get(index);
    }

    public void clear() {
        colors.clear();
    }

    public void setColorAt(int location, float t, float scale) {
        // Example with 4 colours and t = 0.3: 4*0.3 = 1.2 gives ci0 = 1, ci1 = 2 and tt = 0.2, so
        // tf = (1 - cos(0.2π))/2 ≈ 0.095. At t = 1 both indices clamp to 3. An empty list makes
        // get throw.
        int ci0 = (int)Math.floor(colors.size()*t);
        int ci1 = (int)Math.ceil(colors.size() * t);
        ci0 = Math.min(ci0,colors.size()-1);
        ci1 = Math.min(ci1, colors.size() - 1);

        float tt = (float)(colors.size()*t - Math.floor(colors.size()*t));
        RGBColor c0 = colors.get(ci0);
        RGBColor c1 = colors.get(ci1);

        // cosine interpolation weight between the two neighbouring colors
        float tf = (1.0f-((float)Math.cos(Math.max(0.0f,Math.min(1.0f,tt))*Math.PI)))/2.0f;
        float oneMinusTf = 1.0f-tf;

        glUniform3f(location, (c0.R* oneMinusTf +c1.R* tf)*scale, (c0.G* oneMinusTf +c1.G* tf)*scale, (c0.B* oneMinusTf +c1.B* tf)*scale);
    }
}
