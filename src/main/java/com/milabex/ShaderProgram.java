/*
 * Loads a GLSL program from two assets sharing a base name: name.vs holds the vertex shader and
 * name.fs the fragment shader. It compiles both, links them, and keeps the program id for use().
 * load reports failure when reading, compiling or linking fails, and leaves programId at 0 in the
 * last two cases. Problems are written to the Android log, except that a GL error while attaching
 * shaders throws a RuntimeException.
 */
package com.milabex;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shader encapsulation
 *
 */
public class ShaderProgram {
    protected int programId;

    public void use() {
        GLES20.glUseProgram(programId);
    }

    /**
     * Must run on a thread with a current GL context, since linking makes GL calls.
     */
    public boolean load(Context ctx, final String name) {
        // read the shader sources from assets
        String[] shaderSrc = new String[2];
        if(readSources(ctx, name, shaderSrc) == false) {
            return false;
        }

        programId = linkProgram(shaderSrc[0], shaderSrc[1]);
        if (programId <= 0) {
            return false;
        }
        return true;
    }

    protected boolean readSources(Context ctx, final String name, String[] sources) {
        InputStream is = null;
        try {
            is = ctx.getAssets().open(name + ".vs");
            byte[] buffer = new byte[65536];
            // Reads until the end of the stream or 64 KiB; an empty stream gives an empty source.
            int len = 0, n;
            while ((n = is.read(buffer, len, buffer.length - len)) > 0)
                len += n;
            // Copying to an exact-length array keeps the unread tail of the buffer out of the
            // decoded string.
            byte[] buffer2 = new byte[len];
            is.close();
            for(int i = 0 ; i < len ; i++) {
                buffer2[i] = buffer[i];
            }
            sources[0] = new String(buffer2, "UTF-8");
            // Carriage returns become spaces.
            sources[0] = sources[0].replace('\r', ' ');

            is = ctx.getAssets().open(name + ".fs");
            // The fragment source is read the same way; if either asset fails to open or read, the
            // method returns false.
            buffer = new byte[65536];
            len = 0;
            while ((n = is.read(buffer, len, buffer.length - len)) > 0)
                len += n;
            buffer2 = new byte[len];
            is.close();
            for(int i = 0 ; i < len ; i++) {
                buffer2[i] = buffer[i];
            }

            sources[1] = new String(buffer2, "UTF-8");
            sources[1] = sources[1].replace('\r', ' ');
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit path, including when an IOException interrupted a read.
            StreamCloser.close(is);
        }

        return true;
    }

    /**
     * Returns the shader id, or 0 if GL could not create the shader or compilation failed; on a
     * failed compile, the info log is written and the shader deleted.
     */
    protected int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e("Shader", "Could not compile shader " + type + ":");
                Log.e("Shader", GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    protected int linkProgram(String vsSrc, String fsSrc) {
        // Discards stale error flags, so checkGlError below reports only errors raised by
        // attaching.
        GLES20.glGetError();

        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vsSrc);
        if (vertexShader == 0) {
            return 0;
        }

        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fsSrc);
        if (fragmentShader == 0) {
            // No program will own the vertex shader, so it is deleted here.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            checkGlError("glAttachShader");
            GLES20.glAttachShader(program, fragmentShader);
            checkGlError("glAttachShader");
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e("Shader", "Could not link program: ");
                Log.e("Shader", GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Attached shaders are freed with their program; the rest at once.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        return program;
    }

    /**
     * Throws on the first pending error, so the loop body never runs twice.
     */
    protected void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("Shader", op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
