/*
 * Loads frames from a binary sprite file and draws them. load reads a header, then one or more
 * palettes (or a single external one), then for each frame an id, a pivot, and either its own
 * pixel data or a region of another frame's image. Each stored image is rebuilt in memory as a
 * palette PNG by encodePng, writeChunk, writeInt and crc, which share the buffer and pos fields
 * only while load runs. Linked frames receive their target's image after every record is read,
 * draw blits one frame by its pivot with optional mirroring, and release drops the images and
 * tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    
    /**
     * CRC-32 lookup table for the reflected polynomial 0xEDB88320, filled once by the static
     * initializer.
     */
    private static int[] crcTable;
    /**
     * Scratch space for building one PNG at a time; pos is the next free byte.
     */
    private byte[] buffer;

    private int pos;
    /**
     * Loaded frames in file order; when a frame range is given, the array holds only the frames
     * kept.
     */
    public SpriteData[] frames;


    /**
     * Standard CRC-32 over len bytes from start: it begins with all ones, folds in one byte per
     * table lookup and complements the result, as PNG chunk checksums require.
     */
    private final int crc(int start, int len)
    {
        int crc = 0xFFFFFFFF;
        while (--len >= 0)
            crc = crcTable[(crc ^ buffer[start++]) & 0xFF] ^ (crc >>> 8);
        return ~crc;
    }
    

    /**
     * Writes i big-endian, high byte first, into four bytes from index, which is the byte order
     * PNG uses for its integers.
     */
    private final void writeInt(int index, int i)
    {
        buffer[index] = (byte) (i >>> 24);
        buffer[++index] = (byte) (i >>> 16);
        buffer[++index] = (byte) (i >>> 8);
        buffer[++index] = (byte) i;
    }
    
    /**
     * Frames chunk data that the caller has already written at pos + 8. It puts the length at pos,
     * the four-letter type at pos + 4 and the CRC of type plus data right after the data, then
     * moves pos past all 12 + length bytes; IHDR's 13 data bytes advance pos by 25.
     */
    private void writeChunk(String type, int length)
    {
        writeInt(pos, length);
        System.arraycopy(type.getBytes(), 0, buffer, pos + 4, 4);
        writeInt(pos + 8 + length, crc(pos + 4, length + 4));
        
        pos += length + 12;
    }

    
    /**
     * Builds a complete PNG for an 8-bit palette image in buffer and decodes it with
     * Image.createImage. The IDAT bytes are copied from the stream unchanged, so the sprite file
     * must already store them in PNG's compressed form; a buffer is created and freed here only
     * when the caller has none.
     */
    private Image encodePng(int width, int height, byte[] palette, int alpha, DataInputStream stream, int size)
    {
        // construir una imagen PNG indexada en memoria; los primeros 'alpha' colores son opacos y el siguiente transparente
        boolean cleanUp = false;
        if (buffer == null)
        {
            buffer = new byte[1024 * 10];
            pos = 0;
            cleanUp = true;
        }
        
        // The PNG signature fills the first eight bytes, so the chunks start at pos 8.
        writeInt(0, 0x89504E47);
        writeInt(4, 0x0D0A1A0A);
        
        pos = 8;
        // IHDR data: width, height, bit depth 8, colour type 3 for palette indices, and zero for
        // the compression, filter and interlace methods.
        writeInt(pos + 8, width);
        writeInt(pos + 12, height);
        buffer[pos + 16] = 8;
        buffer[pos + 17] = 3;
        buffer[pos + 18] = buffer[pos + 19] = buffer[pos + 20] = 0;
        writeChunk("IHDR", 13);
        
        // PLTE
        System.arraycopy(palette, 0, buffer, pos + 8, palette.length);
        writeChunk("PLTE", palette.length);
        
        // tRNS
        if (alpha != -1)
        {
            // tRNS marks palette entries 0 to alpha - 1 as opaque (byte -1 is 0xFF) and entry
            // alpha as fully transparent; for alpha 5 it holds six bytes, and entries past it stay
            // opaque by PNG default.
            int i;
            for (i = 0; i < alpha; i++)
                buffer[pos + 8 + i] = -1;
            buffer[pos + 8 + i] = 0;
            writeChunk("tRNS", alpha + 1);
        }
        
        // IDAT
        if (pos + size + 24 > buffer.length)
        {
            // The 24 bytes cover IDAT's 12-byte framing and the 12-byte IEND chunk; when they and
            // the data do not fit, a buffer of exactly that size replaces the old one, keeping the
            // pos bytes already written.
            byte[] newbuf = buffer;
            buffer = new byte[pos + size + 24];
            System.arraycopy(newbuf, 0, buffer, 0, pos);
            System.gc();
        }
        
        try
        {
            Engine.readFully(stream, buffer, pos + 8, size);
        }
        catch (IOException ex)
        {
        }
        
        writeChunk("IDAT", size);
        
        // IEND
        writeChunk("IEND", 0);
        
        // generar imagen
        Image img = Image.createImage(buffer, 0, pos);
        
        // The buffer is freed only if this call created it; load keeps its own buffer for the next
        // frame.
        if (cleanUp)
        {
            buffer = null;
            System.gc();
        }
        
        return img;
    }
    

    /**
     * Reads a sprite file and returns this. fmin == -1 loads every frame; otherwise only frames
     * whose id is in [fmin, fmax] are kept and frames is trimmed to them. A non-null pltFile
     * replaces every embedded palette with one external palette. A missing sprite file leaves
     * frames unchanged.
     */
    public final SpriteSheet load(String spriteFile, String pltFile, int fmin, int fmax)
    throws IOException 
    {
        DataInputStream is = null;
        
        // One 10 KB buffer serves every frame's encodePng call and is dropped once the file has
        // been read.
        pos = 0;
        buffer = new byte[1024 * 10];
        
        InputStream i;
        if ((i = getClass().getResourceAsStream(spriteFile)) != null)
        {
            is = new DataInputStream(i);
            // The stream is closed in the finally below, whether the file reads through or not.
            try
            {
            
            // leer encabezado
            int headerSize = is.readByte();
            // The header holds a size byte, a palette count byte, a frame count short and a
            // frame-table count byte; when headerSize exceeds 4, the surplus bytes are skipped.
            int paletteCount = is.readByte();
            int frameTotal = is.readShort();
            int frameTableSize = is.readByte();
            if (headerSize > 4)
                is.skipBytes(headerSize - 4);
            
            // inicializar datos de frame
            frames = new SpriteData[frameTotal];
            // frameLnk is indexed by the slot a kept frame will occupy, so frameLnk[k] belongs to
            // frames[k]; the next frame read overwrites a skipped frame's entry.
            short[] frameLnk = new short[frameTotal];
            byte[][] pltEntries = null;
            short[] transparentEntries = null;
            
            if (pltFile == null)
            {
                // leer datos de la paleta
                pltEntries = new byte[paletteCount][];
                transparentEntries = new short[paletteCount];
                // Each embedded palette is a byte holding the colour count minus one, three RGB
                // bytes per colour and a transparency index short: a count byte of 15 gives 16
                // colours and 48 bytes.
                for (int p = 0; p < paletteCount; p++)
                {
                    pltEntries[p] = new byte[((is.readByte() & 255) + 1) * 3];
                    Engine.readFully(is, pltEntries[p], 0, pltEntries[p].length);
                    transparentEntries[p] = is.readShort();
                }
            }
            else
            {
                // omitir entradas de la paleta
                for (int p = 0; p < paletteCount; p++)
                {
                    // Skips each embedded palette's colour bytes plus its 2-byte transparency
                    // short.
                    is.skipBytes(((is.readByte() & 255) + 1) * 3 + 2);
                }
                // A single external palette serves every frame, which is why pidx is forced to 0
                // below.
                pltEntries = new byte [1][];
                transparentEntries = new short [1];
                
                if ((i = getClass().getResourceAsStream(pltFile)) != null)
                {
                    DataInputStream dis = new DataInputStream(i);
                    
                    // The external file gives the transparency index before the colour count.
                    transparentEntries[0] = dis.readShort();
                    
                    int colors = dis.readByte() & 255; // cantidad de colores de la paleta (0 significa <256> )
                    if (colors == 0)
                        colors = 256;
                    
                    pltEntries[0] = new byte[colors * 3];
                    Engine.readFully(dis, pltEntries[0], 0, pltEntries[0].length);
                    
                    dis.close();
                }
            }
            
            // leer datos de frames
            int loaded = 0;
            for (int f = 0; f < frameTotal; f++)
            {
                // leer datos del SpriteSheet
                SpriteData sd = new SpriteData();
                // Each frame record starts with the id, the pivot x and y, a link short that is -1
                // when the frame carries its own image and otherwise the id of the frame whose
                // image it uses, and then a palette index.
                sd.id = is.readShort();
                sd.pivotX = is.readShort();
                sd.pivotY = is.readShort();
                frameLnk[loaded] = is.readShort();
                
                byte pidx = is.readByte();
                if (pltFile != null) // paleta externa
                    pidx = 0;
                
                boolean skip = fmin != -1 && (sd.id < fmin || sd.id > fmax); // ignorar
                
                // A frame with its own image gives width, height, an int byte count and that many
                // IDAT bytes, decoded only for kept frames; a linked frame instead gives its
                // source rectangle inside the shared image.
                if (frameLnk[loaded] == -1)
                {
                    // cargar imagen
                    sd.sourceY = sd.sourceX = 0;
                    
                    sd.width = is.readShort();
                    sd.height = is.readShort();
                    
                    int size = is.readInt(); // tamaño de los datos IDAT
                    
                    if (!skip)
                        sd.sheet = encodePng(sd.width, sd.height, pltEntries[pidx], transparentEntries[pidx], is, size);
                    else
                        is.skipBytes(size);
                }
                else
                {
                    sd.sourceX = is.readShort();
                    sd.sourceY = is.readShort();
                    sd.width = is.readShort();
                    sd.height = is.readShort();
                }
                // tablas de rectángulos del frame
                
                if (!skip)
                {
                    // Each frame table is a count byte followed by that many rectangles of four
                    // shorts, so count 3 fills 12 shorts, and a count of 0 leaves that entry null;
                    // a skipped frame instead passes over 8 bytes per rectangle, hence count << 3.
                    sd.frameTable = new short [frameTableSize][];
                    for (int t = 0; t < frameTableSize; t++)
                    {
                        byte count = is.readByte();
                        if (count > 0)
                        {
                            short[] link;
                            int n;
                            link = new short [count << 2];
                            int remaining = count;
                            n = 0;
                            while (remaining > 0)
                            {
                                link [n] = is.readShort();
                                link[n + 1] = is.readShort();
                                link[n + 2] = is.readShort();
                                link [n + 3] = is.readShort();
                                remaining--;
                                n += 4;
                            }
                            sd.frameTable[t] = link;
                        }
                    }
                }
                else
                {
                    // ignorar tablas de rectángulos
                    for (int t = 0; t < frameTableSize; t++)
                        is.skipBytes(is.readByte() << 3);
                }
                
                // omitir datos adicionales del frame
                is.readByte();
                // Each record ends with one ignored byte and a length-prefixed block that is
                // skipped.
                is.skipBytes(is.readByte());
                
                if (!skip)
                    frames[loaded++] = sd;
            }
            
            // recortar la tabla a los frames cargados
            if (fmin != -1)
            {
                // With a range, frames is cut down to the kept count, removing the null tail left
                // by skipped frames.
                SpriteData[] frl = new SpriteData[loaded];
                System.arraycopy(frames, 0, frl, 0, loaded);
                frames = frl;
            }
            
            // resolver links de frames
            for (int k = frames.length - 1; k >= 0; k--)
            {
                // Links are resolved only after every frame is read, so a frame may point to an id
                // earlier or later in the file; findFrame searches by id, not by position.
                if (frames[k] != null && frameLnk[k] != -1)
                {
                    SpriteData sd2 = frames[findFrame(frameLnk[k])];
                    frames[k].sheet = sd2.sheet;
                }
            }
            
            }
            finally
            {
            is.close();
            }
        }
        // System.gc asks the runtime to reclaim the scratch buffer once loading is over.
        buffer = null;
        System.gc();
        
        return this;
    }
    
    /**
     * Clears each frame's image and rectangle tables and then the array itself, so a second call
     * does nothing, and draw needs a new load before it can run again.
     */
    public final void release()
    {
        if (frames != null)
        {
            for (int i = frames.length - 1; i >= 0; i--)
            {
                frames[i].sheet = null;
                if (frames[i].frameTable != null)
                {
                    for (int j = frames[i].frameTable.length - 1; j >= 0; j--)
                        frames[i].frameTable[j] = null;
                    frames[i].frameTable = null;
                }
            }
            frames = null;
        }
    }
    
    /**
     * Returns the last index whose frame id equals id, or -1 when none does.
     */
    private int findFrame(int id)
    {
        int i;
        for (i = frames.length - 1; i >= 0; i--)
            if (frames[i].id == id)
                break;
        return i;
    }
    
    /**
     * Draws frame idx so that its pivot lands on x, y, and draws nothing for an idx outside the
     * array. Anchor bit 1 mirrors horizontally and bit 2 vertically, and the pivot mirrors with
     * the frame: for width 20 and pivotX 5, the left edge is x - 5 unflipped and x - 14 flipped.
     */
    public final void draw(Graphics g, int idx, int x, int y, int anchor)
    {
        if (idx >= 0 && idx < frames.length)
        {
            int transform = 0;
            int x2, y2;
            
            SpriteData sd = frames[idx];
            
            if ((anchor & 1) == 0)
                x2 = x - sd.pivotX;
            else
            {
                x2 = x - (sd.width - sd.pivotX - 1);
                transform = 2; // invertir X
            }
            
            // Both bits together give transform 3, a 180-degree rotation, which matches flipping
            // on both axes.
            if ((anchor & 2) == 0)
                y2 = y - sd.pivotY;
            else
            {
                y2 = y - (sd.height - sd.pivotY - 1);
                transform |= 1; // invertir Y
            }
            
            // Anchor 0 makes x2, y2 the top-left corner of the drawn region.
            g.drawRegion(sd.sheet, sd.sourceX, sd.sourceY, sd.width, sd.height, transform, x2, y2, 0);
        }
    }
    
    public SpriteSheet()
    {
    }
    
    
    static
    {
        // Each entry is its byte value shifted right eight times, XORing in the polynomial
        // whenever the bit shifted out is 1.
        crcTable = new int[256];

        for (int i = 0; i < 256; ++i) {
            int c = i;
            
            for (int k = 8; --k >= 0;) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
                
            }
            
            crcTable[i] = c;
        }
        
    }
}
