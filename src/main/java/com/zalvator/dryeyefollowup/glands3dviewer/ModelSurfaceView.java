package com.zalvator.dryeyefollowup.glands3dviewer;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** An OpenGL ES 2 view that draws a model (nothing for a null one), redrawn on request. */
public class ModelSurfaceView extends GLSurfaceView
{
    public final ModelRenderer renderer;

    public ModelSurfaceView(Context context, Model model)
    {
        super(context);
        setEGLContextClientVersion(2);
        renderer = new ModelRenderer(model);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
}
