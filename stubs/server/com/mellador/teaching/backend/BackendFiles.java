// Stand-in for the publisher's backend API: makes the files its URLs name (pictures, QR codes,
// video, audio, the update package).
package com.mellador.teaching.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class BackendFiles
{
    private BackendFiles()
    {
    }

    /** A PNG (8-bit RGB) whose pixel at x, y has the colour 0xRRGGBB that pixel gives. */
    static byte[] png(int w, int h, IntBinaryOperator pixel)
    {
        try
        {
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(rows))
            {
                byte[] line = new byte[1 + 3 * w];
                for (int y = 0; y < h; y++)
                {
                    for (int x = 0; x < w; x++)
                    {
                        int c = pixel.applyAsInt(x, y);
                        line[1 + 3 * x] = (byte) (c >> 16);
                        line[2 + 3 * x] = (byte) (c >> 8);
                        line[3 + 3 * x] = (byte) c;
                    }
                    z.write(line);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(head);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[] { 8, 2, 0, 0, 0 });
            chunk(out, "IHDR", head.toByteArray());
            chunk(out, "IDAT", rows.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException
    {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt(body.length);
        d.write(t);
        d.write(body);
        d.writeInt((int) crc.getValue());
    }

    /** A picture of two shades of a colour taken from the name, in diagonal bands. */
    static byte[] picture(String name, int w, int h)
    {
        int base = 0x404040 | (name.hashCode() & 0xbfbfbf);
        int light = base | 0x202020;
        return png(w, h, (x, y) -> ((x + y) / 20) % 2 == 0 ? base : light);
    }

    /** The QR code of text as a black-on-white picture. */
    static byte[] qrCode(String text)
    {
        try
        {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            return png(m.getWidth(), m.getHeight(), (x, y) -> m.get(x, y) ? 0 : 0xffffff);
        }
        catch (WriterException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Filler bytes of the given size behind a format's leading marker (the players are stand-ins). */
    static byte[] media(String marker, int size, long seed)
    {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        byte[] m = marker.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(m, 0, b, 0, m.length);
        return b;
    }

    /** The update package: a zip holding one stored entry of the given size. */
    static byte[] apk(String version, int size)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out))
            {
                zip.putNextEntry(new ZipEntry("assets/version.txt"));
                zip.write(version.getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("classes.dex"));
                zip.write(media("dex\n035", size, version.hashCode()));
            }
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
