package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
  public static ImageLoader instance = new ImageLoader();

  /**
   * Returns null for a null or blank path or when the image cannot be created. A leading "/" is
   * added so the name resolves from the root of the resources.
   */
  public static final Image loadImage(String paramString)
  {
    Image localImage;
    if ((paramString != null) && (!paramString.trim().equals(""))) {
      if (!paramString.substring(0, 1).equals("/"))
        paramString = "/" + paramString;
      localImage = null;
      try {
        localImage = Image.createImage(paramString);
      } catch (Exception localException) {
        System.err.println("Image File[" + paramString + "] not found");
      }
      return localImage;
    }
    return null;
  }

  /**
   * Never stores into the registry, so an uncached image is loaded again on every call.
   */
  public static final Image getCachedImage(String paramString) {
    Image localImage = (Image)GameCanvasBase.getRegistry().get(paramString);
    if (localImage != null)
      return localImage;
    return loadImage(paramString);
  }

  public static final Image getOrLoadImage(String paramString) {
    Image localImage = (Image)GameCanvasBase.getRegistry().get(paramString);
    if (localImage == null) {
      localImage = loadImage(paramString);
      // Whatever loadImage returned, null included, is stored under the path.
      GameCanvasBase.getRegistry().put(paramString, localImage);
    }
    return localImage;
  }

  /**
   * Reads to end of stream in 1024-byte chunks and adds 3 to the progress counter per chunk. An
   * empty stream or any read error gives null.
   */
  public static final byte[] readStream(DataInputStream paramDataInputStream) {
    try {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      byte[] arrayOfByte2 = null;
      byte[] arrayOfByte1 = new byte[1024];
      int i;
      while ((i = paramDataInputStream.read(arrayOfByte1, 0, 1024)) != -1) {
        AppState.progress += 3;
        localByteArrayOutputStream.write(arrayOfByte1, 0, i);
      }
      if (localByteArrayOutputStream.size() > 0) {
        arrayOfByte2 = localByteArrayOutputStream.toByteArray();
      }
      return arrayOfByte2;
    } catch (Exception localException) {
      return null;
    }
  }

  public static final byte[] readResource(String paramString)
  {
    byte[] arrayOfByte;
    if ((paramString != null) && (!paramString.trim().equals(""))) {
      if (!paramString.substring(0, 1).equals("/"))
        paramString = "/" + paramString;
      // A missing resource yields a null stream. The read then fails inside readStream, which
      // returns null.
      DataInputStream localDataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(paramString));

      arrayOfByte = readStream(localDataInputStream);
      try {
        localDataInputStream.close();
      } catch (Exception localException) {
      }
    } else {
      return null;
    }return arrayOfByte;
  }
}
