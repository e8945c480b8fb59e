/*
 * Passes GLSurfaceView render callbacks, which run on the render thread, on to GameView; surface
 * creation is only logged, since GameView does its setup once the surface size is known.
 */
package com.telrobex.app;

import android.opengl.GLSurfaceView;

import com.telrobex.JniApp;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
    private GameView view;

    public GameRenderer(GameView view) {
        this.view = view;
    }

    public void onDrawFrame(GL10 gl) {
        view.onDrawFrame(gl);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        view.onSurfaceChanged(gl, width, height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        JniApp.log("GameRenderer.onSurfaceCreated");
    }
}
