/*
 * Loads images and raw bytes from application resources, adding a leading "/" so that a path like
 * "a.png" becomes "/a.png" and is looked up from the resource root. Images can be cached in the
 * GameCanvasBase registry. A blank path or a failed load gives null instead of an exception.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
  public static ImageLoader instance = new ImageLoader();

  public static final Image loadImage(String path)
  {
    Image image;
    if ((path != null) && (!path.trim().equals(""))) {
      if (!path.substring(0, 1).equals("/"))
        path = "/" + path;
      image = null;
      try {
        image = Image.createImage(path);
      } catch (Exception e) {
        System.err.println("Image File[" + path + "] not found");
      }
      return image;
    }
    return null;
  }

  /**
   * Reads the cache but never fills it, unlike getOrLoadImage.
   */
  public static final Image getCachedImage(String path) {
    Image image = (Image)GameCanvasBase.getRegistry().get(path);
    if (image != null)
      return image;
    return loadImage(path);
  }

  public static final Image getOrLoadImage(String path) {
    Image image = (Image)GameCanvasBase.getRegistry().get(path);
    if (image == null) {
      image = loadImage(path);
      // The loaded result is stored even when the load failed.
      GameCanvasBase.getRegistry().put(path, image);
    }
    return image;
  }

  /**
   * Reads in chunks of up to 1024 bytes and adds 3 to AppState.progress per chunk, so 2500 bytes
   * raise it by 9. An empty stream or a read error gives null, and the stream is left open.
   */
  public static final byte[] readStream(DataInputStream in) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] data = null;
      byte[] buffer = new byte[1024];
      int i;
      while ((i = in.read(buffer, 0, 1024)) != -1) {
        AppState.progress += 3;
        out.write(buffer, 0, i);
      }
      if (out.size() > 0) {
        data = out.toByteArray();
      }
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  public static final byte[] readResource(String path)
  {
    byte[] data;
    if ((path != null) && (!path.trim().equals(""))) {
      if (!path.substring(0, 1).equals("/"))
        path = "/" + path;
      // For a missing resource, the read fails inside readStream and the method returns null.
      DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(path));

      data = readStream(in);
      try {
        in.close();
      } catch (Exception e) {
      }
    } else {
      return null;
    }return data;
  }
}
