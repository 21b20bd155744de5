package com.milabex;

import static android.opengl.GLES20.glGetAttribLocation;
import static android.opengl.GLES20.glGetUniformLocation;

/**
 * A loaded program with the handles every shader of the renderer has: a_Position (x, y and a
 * per-vertex value z), a_TexCoord, u_MVPMatrix and the vec3 u_Color. Call loadHandles after load.
 */
public class BaseShaderProgram extends ShaderProgram {
    public int mvpHandle, positionHandle, texCoordHandle, colorHandle;

    public void loadHandles() {
        positionHandle = glGetAttribLocation(programId, "a_Position");
        texCoordHandle = glGetAttribLocation(programId, "a_TexCoord");
        mvpHandle = uniform("u_MVPMatrix");
        colorHandle = uniform("u_Color");
    }

    protected int uniform(String name) {
        return glGetUniformLocation(programId, name);
    }
}
