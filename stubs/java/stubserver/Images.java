// Stand-in replacement for the app's backend (in memory, for tests and local runs):
// image storing, decoding (ImageIO), thumbnails, overlays and generated one-colour images.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;
import org.json.JSONObject;

final class Images {
    /** One stored image: bytes served at /images/<name>. */
    static final class Img {
        final String name, mime;
        final byte[] bytes;
        final int width, height;
        Img(String name, String mime, byte[] bytes, int width, int height) {
            this.name = name; this.mime = mime; this.bytes = bytes; this.width = width; this.height = height;
        }
    }

    private final Map<String, Img> images = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();

    Images() {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        ImageIO.setUseCache(false); // keep decoding in memory
    }

    Img get(String name) { return name == null ? null : images.get(name); }

    /** Decodes bytes; throws bad-request when ImageIO cannot read them. */
    static BufferedImage decode(byte[] bytes) {
        BufferedImage img = null;
        try {
            if (bytes != null && bytes.length > 0) img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            img = null;
        }
        if (img == null) throw ApiError.bad("The image could not be read.");
        return img;
    }

    /** Stores uploaded bytes as they are (after checking that they decode). */
    Img storeUpload(byte[] bytes) {
        BufferedImage img = decode(bytes);
        return put(bytes, sniff(bytes), img.getWidth(), img.getHeight());
    }

    Img storeJpeg(BufferedImage img) {
        return put(encode(img, "jpg"), "image/jpeg", img.getWidth(), img.getHeight());
    }

    Img storePng(BufferedImage img, String name) {
        byte[] b = encode(img, "png");
        Img i = new Img(name, "image/png", b, img.getWidth(), img.getHeight());
        images.put(name, i);
        return i;
    }

    private Img put(byte[] bytes, String mime, int w, int h) {
        String ext = mime.equals("image/png") ? ".png" : mime.equals("image/gif") ? ".gif" : ".jpg";
        String name = "img" + counter.incrementAndGet() + ext;
        Img i = new Img(name, mime, bytes, w, h);
        images.put(name, i);
        return i;
    }

    /** The centre square scaled to 150x150, stored as JPEG. */
    Img thumbnail(Img original) {
        BufferedImage src = decode(original.bytes);
        int side = Math.min(src.getWidth(), src.getHeight());
        int x = (src.getWidth() - side) / 2, y = (src.getHeight() - side) / 2;
        BufferedImage out = new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 150, 150);
        g.drawImage(src, 0, 0, 150, 150, x, y, x + side, y + side, null);
        g.dispose();
        return storeJpeg(out);
    }

    /** Scales the drawing to the original's size, draws it over the original, stores a new JPEG. */
    Img overlay(Img original, byte[] drawingBytes) {
        BufferedImage drawing = decode(drawingBytes);
        BufferedImage base = decode(original.bytes);
        BufferedImage out = new BufferedImage(base.getWidth(), base.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, base.getWidth(), base.getHeight());
        g.drawImage(base, 0, 0, null);
        g.drawImage(drawing, 0, 0, base.getWidth(), base.getHeight(), null);
        g.dispose();
        return storeJpeg(out);
    }

    static BufferedImage solid(int w, int h, Color c) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    static byte[] encode(BufferedImage img, String format) {
        BufferedImage src = img;
        if (format.equals("jpg") && img.getType() != BufferedImage.TYPE_INT_RGB) {
            src = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = src.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.drawImage(img, 0, 0, null);
            g.dispose();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(src, format, out)) throw new IOException("no writer for " + format);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 1 && b[0] == 'B' && b[1] == 'M') return "image/bmp";
        return "image/jpeg";
    }

    /** The image object {"url","width","height"} with a URL built from the request's Host. */
    static JSONObject json(Img img, String base) {
        JSONObject o = new JSONObject();
        try {
            o.put("url", base + "/images/" + img.name);
            o.put("width", img.width);
            o.put("height", img.height);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
