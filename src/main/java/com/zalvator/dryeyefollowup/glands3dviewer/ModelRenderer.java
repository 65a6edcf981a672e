/*
 * Renders a Model with OpenGL ES 2. The surface callbacks build the shader program and a
 * perspective projection. Each frame builds a model matrix from the shared rotation and zoom,
 * combines it with a fixed camera and the projection, and draws all triangles with per-vertex
 * lighting. Rotation and zoom are changed through synchronized methods and read under the same
 * lock on the GL thread.
 */
package com.zalvator.dryeyefollowup.glands3dviewer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the model centred and scaled to the view, lit from the viewer, turned by the rotation and
 * enlarged by the zoom that the viewer's buttons change.
 */
public class ModelRenderer implements GLSurfaceView.Renderer
{
    /**
     * Brightness is 0.3 plus 0.7 times the z part of the rotated normal, and abs lights back faces
     * the same way. A face turned to the camera gets 1.0 and an edge-on face gets 0.3.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvp; uniform mat4 uModel; attribute vec3 aPosition; attribute vec3 aNormal; varying float vLight;"
            + "void main() { gl_Position = uMvp * vec4(aPosition, 1.0);"
            + " vLight = 0.3 + 0.7 * abs(normalize((uModel * vec4(aNormal, 0.0)).xyz).z); }";
    private static final String FRAGMENT_SHADER =
            "precision mediump float; varying float vLight;"
            + "void main() { gl_FragColor = vec4(vec3(0.95, 0.75, 0.35) * vLight, 1.0); }";

    private final Model model;
    private final float[] rotation = new float[3];
    private float zoom = 1f;
    private final float[] projection = new float[16];
    private int program;

    public ModelRenderer(Model model)
    {
        this.model = model;
    }

    /** Turns the model by the given degrees about the x, y and z axes. */
    public synchronized void applyRotation(float x, float y, float z)
    {
        rotation[0] += x;
        rotation[1] += y;
        rotation[2] += z;
    }

    /** Moves the view: x and y shift nothing here, z scales the distance, so above 1 comes closer. */
    public synchronized void translate(float x, float y, float z)
    {
        if (z > 0)
        {
            // Zoom multiplies, so two calls with 1.25 give 1.5625. Only a positive factor is
            // applied, since zero would collapse the model and a negative one would mirror it.
            zoom *= z;
        }
    }

    public synchronized float[] getRotation()
    {
        // Returns a copy, so callers cannot change the rotation outside the lock.
        return rotation.clone();
    }

    public synchronized float getZoom()
    {
        return zoom;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config)
    {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height)
    {
        GLES20.glViewport(0, 0, width, height);
        // Using at least 1 for the height avoids dividing by zero for a collapsed surface. The
        // frustum spans ±ratio across and ±1 up, with the near plane at 2 and the far plane at 20.
        float ratio = (float) width / Math.max(1, height);
        Matrix.frustumM(projection, 0, -ratio, ratio, -1f, 1f, 2f, 20f);
    }

    @Override
    public void onDrawFrame(GL10 unused)
    {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (model == null || model.getTriangleCount() == 0)
        {
            return;
        }
        float[] modelMatrix = new float[16];
        float[] view = new float[16];
        float[] mvp = new float[16];
        float[] centre = model.getCentre();
        float scale;
        synchronized (this)
        {
            // The model's largest side is scaled to 2 units times the zoom; for example, size 40
            // at zoom 1 gives scale 0.05.
            scale = 2f * zoom / model.getSize();
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.rotateM(modelMatrix, 0, rotation[0], 1f, 0f, 0f);
            Matrix.rotateM(modelMatrix, 0, rotation[1], 0f, 1f, 0f);
            Matrix.rotateM(modelMatrix, 0, rotation[2], 0f, 0f, 1f);
        }
        Matrix.scaleM(modelMatrix, 0, scale, scale, scale);
        // The last matrix call applies first to the vertices: the centre moves to the origin, then
        // the model is scaled, then rotated, so it turns about its own centre.
        Matrix.translateM(modelMatrix, 0, -centre[0], -centre[1], -centre[2]);
        // The camera sits at z 5 looking at the origin. At zoom 1 the model stays within about 1.8
        // units of the origin, well inside the 2-to-20 depth range.
        Matrix.setLookAtM(view, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f);
        Matrix.multiplyMM(mvp, 0, view, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvp, 0, projection, 0, mvp, 0);

        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uModel"), 1, false, modelMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int normal = GLES20.glGetAttribLocation(program, "aNormal");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(normal);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, model.vertexBuffer);
        GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, 0, model.normalBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, model.getTriangleCount() * 3);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(normal);
    }

    private static int compile(int type, String source)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
