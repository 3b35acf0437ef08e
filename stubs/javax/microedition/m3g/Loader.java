/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads a PNG resource into an Image2D, or a resource in the JSR-184 file format:
 * uncompressed sections holding World, Group, Camera, Mesh, Appearance, VertexBuffer,
 * Texture2D and Image2D objects; any other object is skipped by its length.
 */
public class Loader
{
    private static final byte[] M3G_ID = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

    private final byte[] data;
    private int pos;
    private final Vector objects = new Vector();

    private Loader(byte[] data)
    {
        this.data = data;
    }

    public static Object3D[] load(String name) throws IOException
    {
        InputStream in = Loader.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null)
            throw new IOException("no resource " + name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;)
            bytes.write(buffer, 0, n);
        in.close();
        byte[] data = bytes.toByteArray();
        if (data.length > 4 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
            return new Object3D[] { new Image2D(Image2D.RGB, Image.createImage(data, 0, data.length)) };
        for (int i = 0; i < M3G_ID.length; i++)
            if (data.length <= i || data[i] != M3G_ID[i])
                throw new IOException("not an M3G file: " + name);
        return new Loader(data).readFile();
    }

    private Object3D[] readFile() throws IOException
    {
        objects.addElement(null); // object index 0 is null
        pos = M3G_ID.length;
        while (pos < data.length)
        {
            int sectionStart = pos;
            int compression = readByte();
            int sectionLength = readInt();
            readInt(); // uncompressed length
            // A section whose compression byte is not 0 gives an IOException here, while the
            // JSR-184 file format also allows zlib-compressed sections, which a handset Loader
            // reads.
            if (compression != 0)
                throw new IOException("compressed sections are not read");
            int objectsEnd = sectionStart + sectionLength - 4;
            while (pos < objectsEnd)
            {
                int type = readByte();
                int length = readInt();
                int end = pos + length;
                objects.addElement(readObject(type));
                pos = end;
            }
            // The section checksum is skipped without being checked, whereas a handset Loader
            // verifies it.
            pos = sectionStart + sectionLength; // past the checksum
        }
        Vector roots = new Vector();
        for (int i = 1; i < objects.size(); i++)
            if (objects.elementAt(i) != null)
                roots.addElement(objects.elementAt(i));
        for (int i = 1; i < objects.size(); i++)
        {
            Object3D o = (Object3D) objects.elementAt(i);
            if (o != null)
            {
                Object3D[] refs = new Object3D[o.getReferences(null)];
                o.getReferences(refs);
                for (int r = 0; r < refs.length; r++)
                    roots.removeElement(refs[r]);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private Object3D readObject(int type) throws IOException
    {
        switch (type)
        {
        case 3:
            Appearance appearance = new Appearance();
            readObject3D(appearance);
            pos += 1 + 4 * 4; // layer, compositing mode, fog, polygon mode, material
            appearance.textures = new Texture2D[readInt()];
            for (int i = 0; i < appearance.textures.length; i++)
                appearance.textures[i] = (Texture2D) readReference();
            return appearance;
        case 5:
            return readNode(new Camera());
        case 9:
            return readGroup(new Group());
        case 10:
            Image2D image = new Image2D();
            // Only the Object3D fields of an Image2D are read; its format and pixel data are
            // skipped by the object length, so the image holds no pixels, unlike one from the
            // JSR-184 Loader.
            readObject3D(image);
            return image;
        case 14:
            Mesh mesh = (Mesh) readNode(new Mesh());
            mesh.vertexBuffer = (VertexBuffer) readReference();
            mesh.appearances = new Appearance[readInt()];
            for (int i = 0; i < mesh.appearances.length; i++)
            {
                readReference(); // index buffer
                mesh.appearances[i] = (Appearance) readReference();
            }
            return mesh;
        case 17:
            Texture2D texture = new Texture2D();
            readTransformable(texture);
            texture.image = (Image2D) readReference();
            return texture;
        case 21:
            VertexBuffer vertices = new VertexBuffer();
            readObject3D(vertices);
            int rgb = readByte() << 16 | readByte() << 8 | readByte();
            vertices.defaultColor = readByte() << 24 | rgb;
            return vertices;
        case 22:
            World world = (World) readGroup(new World());
            world.activeCamera = (Camera) readReference();
            world.background = (Background) readReference();
            return world;
        default:
            // Object types not handled here, such as Background, Material or IndexBuffer, load as
            // null, so any reference to one reads as null, whereas the JSR-184 Loader creates
            // every object in the file.
            return null;
        }
    }

    private void readObject3D(Object3D o)
    {
        o.userID = readInt();
        int skip = 4 * readInt(); // animation tracks
        pos += skip;
        for (int i = readInt(); i > 0; i--)
        {
            readInt(); // parameter id
            skip = readInt();
            pos += skip;
        }
    }

    private void readTransformable(Transformable t)
    {
        readObject3D(t);
        if (readByte() != 0)
        {
            t.setTranslation(readFloat(), readFloat(), readFloat());
            t.scale(readFloat(), readFloat(), readFloat());
            t.setOrientation(readFloat(), readFloat(), readFloat(), readFloat());
        }
        if (readByte() != 0)
            pos += 16 * 4; // general matrix
    }

    private Node readNode(Node n)
    {
        readTransformable(n);
        n.rendering = readByte() != 0;
        n.picking = readByte() != 0;
        readByte(); // alpha factor
        n.scope = readInt();
        if (readByte() != 0)
            pos += 2 + 4 + 4; // alignment targets and references
        return n;
    }

    private Group readGroup(Group g) throws IOException
    {
        readNode(g);
        for (int i = readInt(); i > 0; i--)
            g.addChild((Node) readReference());
        return g;
    }

    private Object3D readReference() throws IOException
    {
        int index = readInt();
        if (index >= objects.size())
            throw new IOException("forward reference to object " + index);
        return (Object3D) objects.elementAt(index);
    }

    private int readByte()
    {
        return data[pos++] & 0xff;
    }

    private int readInt()
    {
        return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
    }

    private float readFloat()
    {
        return Float.intBitsToFloat(readInt());
    }
}
