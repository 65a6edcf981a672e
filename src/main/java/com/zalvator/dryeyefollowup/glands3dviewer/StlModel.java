/*
 * Reads a whole STL stream into memory, decides whether it is binary or ASCII, and parses it into
 * flat vertex and normal arrays that setMesh turns into the model's buffers and bounds. Both
 * parsers give each triangle 9 vertex floats and repeat its facet normal on all three vertices.
 * The normal is computed from the vertices when the file gives zero. Input that is too short,
 * truncated or without facets throws an IOException.
 */
package com.zalvator.dryeyefollowup.glands3dviewer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an STL file, binary (80-byte header, triangle count, 50 bytes a triangle) or ASCII
 * ("solid … facet normal … vertex …"), into a Model.
 */
public class StlModel extends Model
{
    public StlModel(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = inputStream.read(chunk)) != -1)
        {
            bytes.write(chunk, 0, read);
        }
        byte[] data = bytes.toByteArray();
        if (isBinary(data))
        {
            readBinary(data);
        }
        else
        {
            readAscii(new String(data, StandardCharsets.US_ASCII));
        }
    }

    /** A binary file's size is exactly fixed by the count it gives; an ASCII one starts "solid". */
    private static boolean isBinary(byte[] data)
    {
        if (data.length >= 84)
        {
            // The count is read as unsigned, so a huge count still compares correctly. For
            // example, 2 triangles need 84 + 2×50 = 184 bytes.
            long count = ByteBuffer.wrap(data, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            if (84 + count * 50 == data.length)
            {
                return true;
            }
        }
        // When the size does not match, any data not starting with "solid" still goes to
        // readBinary. Binary data with trailing bytes is one such case.
        return !new String(data, 0, Math.min(data.length, 5), StandardCharsets.US_ASCII).equals("solid");
    }

    private void readBinary(byte[] data) throws IOException
    {
        if (data.length < 84)
        {
            throw new IOException("STL file too short");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int count = buffer.getInt(80);
        // Long arithmetic keeps count × 50 from overflowing int. Extra bytes after the last
        // triangle are accepted here.
        if (84L + count * 50L > data.length)
        {
            throw new IOException("STL file truncated");
        }
        float[] vertices = new float[count * 9];
        float[] normals = new float[count * 9];
        buffer.position(84);
        for (int t = 0; t < count; t++)
        {
            float nx = buffer.getFloat(), ny = buffer.getFloat(), nz = buffer.getFloat();
            for (int v = 0; v < 9; v++)
            {
                vertices[t * 9 + v] = buffer.getFloat();
            }
            // Each 50-byte record ends in a 2-byte attribute field, which is read only to skip it.
            buffer.getShort();
            fillNormal(vertices, normals, t, nx, ny, nz);
        }
        setMesh(vertices, normals);
    }

    private void readAscii(String text) throws IOException
    {
        List<Float> vertexList = new ArrayList<>();
        List<Float> facetNormals = new ArrayList<>();
        for (String line : text.split("\n"))
        {
            String[] words = line.trim().split("\\s+");
            // Trimming and splitting on runs of whitespace make indentation and a trailing \r
            // harmless. Any line that is not a facet normal or a vertex, such as "outer loop" or
            // "endfacet", is ignored.
            if (words.length >= 5 && words[0].equals("facet") && words[1].equals("normal"))
            {
                for (int i = 2; i < 5; i++) facetNormals.add(Float.parseFloat(words[i]));
            }
            else if (words.length >= 4 && words[0].equals("vertex"))
            {
                for (int i = 1; i < 4; i++) vertexList.add(Float.parseFloat(words[i]));
            }
        }
        // Vertices left over beyond a multiple of nine are dropped, and each kept triangle needs
        // its own facet normal.
        int count = vertexList.size() / 9;
        if (count == 0 || facetNormals.size() < count * 3)
        {
            throw new IOException("No facets in STL file");
        }
        float[] vertices = new float[count * 9];
        float[] normals = new float[count * 9];
        for (int i = 0; i < vertices.length; i++) vertices[i] = vertexList.get(i);
        for (int t = 0; t < count; t++)
        {
            fillNormal(vertices, normals, t, facetNormals.get(t * 3), facetNormals.get(t * 3 + 1), facetNormals.get(t * 3 + 2));
        }
        setMesh(vertices, normals);
    }

    /** Gives the triangle's three vertices its normal, computed from the vertices when it is zero. */
    private static void fillNormal(float[] vertices, float[] normals, int t, float nx, float ny, float nz)
    {
        if (nx == 0 && ny == 0 && nz == 0)
        {
            int b = t * 9;
            // The cross product of the edges v1−v0 and v2−v0 follows the vertex order, so
            // counter-clockwise vertices seen from outside give an outward normal.
            float ux = vertices[b + 3] - vertices[b], uy = vertices[b + 4] - vertices[b + 1], uz = vertices[b + 5] - vertices[b + 2];
            float vx = vertices[b + 6] - vertices[b], vy = vertices[b + 7] - vertices[b + 1], vz = vertices[b + 8] - vertices[b + 2];
            nx = uy * vz - uz * vy;
            ny = uz * vx - ux * vz;
            nz = ux * vy - uy * vx;
        }
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate triangle has length zero and keeps its zero normal instead of being divided
        // by zero.
        if (length > 0)
        {
            nx /= length; ny /= length; nz /= length;
        }
        for (int v = 0; v < 3; v++)
        {
            normals[t * 9 + v * 3] = nx;
            normals[t * 9 + v * 3 + 1] = ny;
            normals[t * 9 + v * 3 + 2] = nz;
        }
    }
}
