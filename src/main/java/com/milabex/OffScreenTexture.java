/*
 * Creates a framebuffer whose only attachment is a width-by-height RGBA texture, so whatever is
 * drawn between bind and unbind lands in that texture, which getTextureId exposes for sampling.
 * The constructor records in valid whether GL reports the framebuffer complete. The two delete
 * methods release the framebuffer and the texture separately and set each id to -1, so repeated
 * calls skip the GL delete.
 */
package com.milabex;

import android.opengl.GLES20;

public class OffScreenTexture {
    protected int framebufferId;
    protected int textureId;
    protected boolean valid = false;

    public OffScreenTexture(int width, int height) {
        // Clears any pending GL error flag before setup starts.
        GLES20.glGetError();

        int tmpTex[] = new int[1];
        int tmpFbo[] = new int[1];
        GLES20.glGenFramebuffers(1, tmpFbo, 0);
        framebufferId = tmpFbo[0];
        GLES20.glGenTextures(1, tmpTex, 0);
        textureId = tmpTex[0];

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Null data allocates storage without contents; the clear below fills it once the
        // framebuffer is bound.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        // Clamp wrapping with non-mipmap filters lets OpenGL ES 2.0 sample textures whose sizes
        // are not powers of two.
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // set up the framebuffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Checked while the new framebuffer is still bound; on failure the objects are kept but
        // valid stays false.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if(status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            DebugLog.error("OffScreenTexture", "GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE");
            Exception e = new Exception("Couldn't create framebuffer, status: " + status);
            e.fillInStackTrace();
            e.printStackTrace();
            valid = false;
        }else {
            valid = true;
        }

        DebugLog.debug("OffScreenTexture", "TEXTURE - offscreen buffer " + tmpFbo[0] + " with tex " + tmpTex[0]);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Each bind clears color and depth, so drawing into the texture always starts from a cleared
     * image.
     */
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Switching back also clears the default framebuffer's color and depth, so anything already
     * drawn there is lost.
     */
    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    public void deleteFramebuffer() {
        if(framebufferId >= 0) {
            // Detaches the texture first; the texture itself stays alive until deleteTexture.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, 0, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
        }

        framebufferId = -1;
    }

    public void deleteTexture(){
        if(textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }

        textureId = -1;
    }
}
