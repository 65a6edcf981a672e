package com.zalvator.dryeyefollowup.glands3dviewer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A loaded triangle mesh: one position and one normal per vertex, three vertices a triangle, and
 * the bounds that centre and scale it in the view.
 */
public class Model
{
    protected String title = "";
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer normalBuffer;
    protected int triangleCount;
    protected final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
    protected final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getTriangleCount()
    {
        return triangleCount;
    }

    /** Takes the triangles' vertices and normals (9 floats a triangle each) and their bounds. */
    protected void setMesh(float[] vertices, float[] normals)
    {
        triangleCount = vertices.length / 9;
        vertexBuffer = toBuffer(vertices);
        normalBuffer = toBuffer(normals);
        for (int i = 0; i < vertices.length; i++)
        {
            min[i % 3] = Math.min(min[i % 3], vertices[i]);
            max[i % 3] = Math.max(max[i % 3], vertices[i]);
        }
    }

    /** The middle of the bounds, which the view turns about. */
    public float[] getCentre()
    {
        return new float[] {(min[0] + max[0]) / 2f, (min[1] + max[1]) / 2f, (min[2] + max[2]) / 2f};
    }

    /** The largest side of the bounds, at least a tiny positive size. */
    public float getSize()
    {
        return Math.max(1e-6f, Math.max(max[0] - min[0], Math.max(max[1] - min[1], max[2] - min[2])));
    }

    private static FloatBuffer toBuffer(float[] values)
    {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
