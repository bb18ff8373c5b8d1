import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ImageLibrary: Manages a collection of sprite images with their clipping bounds.
 *
 * Stores parallel arrays of Image objects and their four-element bounds
 * (x, y, width, height) for efficient clipped drawing. Supports individual
 * image loading and sprite strip loading (splitting a horizontal strip into
 * multiple sequential sprites).
 */
public class ImageLibrary
{
    private Image[] images;
    private short[] bounds;
    private int size;

    /**
     * Creates an image library with the specified capacity.
     *
     * @param size  the maximum number of images this library can hold
     */
    public ImageLibrary(int size)
    {
        Logger.log("Creating image library of size " + size);
        this.size = size;
        images = new Image[size];
        // Four shorts per slot hold x, y, width and height. Slot n starts at n<<2, so slot 3 uses
        // entries 12 to 15.
        bounds = new short[(size)<<2];
    }

    /**
     * Loads a single image from a JAR resource path and stores it at the given index.
     * Records the image's width/height as bounds, starting at origin (0, 0).
     *
     * @param path   JAR resource path of the image file
     * @param index  storage slot index (must be less than library size)
     * @throws ArrayIndexOutOfBoundsException if index >= library size
     */
    public void loadImage(String path, int index)
    {
        if(index >= size)
            throw new ArrayIndexOutOfBoundsException("Index " + index + " is too large for image library");

        Image image = null;
        try {image = Image.createImage(path);}
        catch(Exception e) {System.err.println("Error loading image" + path);}

        images[index] = image;

        // A whole image starts at its own origin, so drawing it shows every pixel.
        int boundIndex = (index<<2);
        bounds[boundIndex++] = 0;
        bounds[boundIndex++] = 0;
        bounds[boundIndex++] = (short)image.getWidth();
        bounds[boundIndex++] = (short)image.getHeight();
    }

    /**
     * Loads a horizontal strip image and splits it into multiple frames.
     * All frames reference the same Image object but have different clip bounds.
     * The image width is divided equally by the frame count.
     *
     * @param path    JAR resource path of the strip image
     * @param index   starting storage slot index
     * @param frames  number of horizontal frames in the strip
     * @throws ArrayIndexOutOfBoundsException if index + frames > library size
     */
    public void loadImageStrip(String path, int index, int frames)
    {
        if(index + frames > size)
            throw new ArrayIndexOutOfBoundsException("Index or size is too large for image library");

        Image image = null;
        try {image = Image.createImage(path);}
        catch(Exception e) {System.err.println("Error loading image" + path);}

        int height = image.getHeight();
        // Integer division drops leftover columns. A 122-pixel strip split into 4 frames gives
        // 30-pixel frames at x = 0, 30, 60 and 90, and its last 2 columns are never shown.
        int frameWidth = image.getWidth()/frames;

        short x = 0;
        short y = 0;

        int boundIndex = index<<2;
        for(int n = 0; n < frames; n++)
        {
            // Every frame slot refers to the same Image, so unloading one frame slot leaves the
            // strip held by the other slots.
            images[index + n] = image;
            bounds[boundIndex++] = x;
            bounds[boundIndex++] = y;
            bounds[boundIndex++] = (short)frameWidth;
            bounds[boundIndex++] = (short)height;
            x+=frameWidth;
        }

        image = null;
        System.gc();
    }

    /**
     * Releases a single image slot, allowing garbage collection.
     *
     * @param index  the storage slot to unload
     */
    public void unloadImage(int index)
    {
        // Bounds are kept, so getWidth and getHeight still answer for an unloaded slot.
        images[index] = null;
        System.gc();
    }

    /**
     * Releases a range of image slots for garbage collection.
     *
     * @param index  starting slot index
     * @param count  number of consecutive slots to unload
     */
    public void unloadRange(int index, int count)
    {
        for(int n = 0; n<count; n++)
        {
            images[index+n] = null;
        }
        System.gc();
    }

    /**
     * Draws an image clipped to a rectangle at the specified screen position.
     * The clip rectangle matches the image's bounds, and the image is offset
     * by its bound origin (x, y) to account for strip positioning.
     *
     * @param g      the graphics context to draw onto
     * @param index  image slot index
     * @param x      destination screen x coordinate
     * @param y      destination screen y coordinate
     * @throws NullPointerException if no image exists at the given index
     */
    public void drawClipped(Graphics g, int index, int x, int y)
    {
        if(images[index] == null)
            throw new NullPointerException("No image at " + index);

        int boundIndex = (index<<2);
        int sx = bounds[boundIndex++];
        int sy = bounds[boundIndex++];
        int sw = bounds[boundIndex++];
        int sh = bounds[boundIndex++];

        // This replaces the caller's clip, and the clip stays set after return. Shifting the image
        // by the frame origin brings that frame under the clip: frame x 60 drawn at screen x 10
        // places the image at -50, showing columns 60 to 89 of a 30-pixel frame.
        g.setClip(x, y, sw, sh);
        // An anchor of 0 is treated as TOP|LEFT.
        g.drawImage(images[index], x-sx, y-sy, 0);
    }

    /**
     * Draws an image intersected with a rectangle.
     * The intersection clip narrows the existing clip rectangle, unlike drawClipped
     * which replaces it entirely.
     *
     * @param g      the graphics context to draw onto
     * @param index  image slot index
     * @param x      destination screen x coordinate
     * @param y      destination screen y coordinate
     * @throws NullPointerException if no image exists at the given index
     */
    public void drawIntersected(Graphics g, int index, int x, int y)
    {
        if(images[index] == null)
            throw new NullPointerException("No image at " + index);

        int boundIndex = (index<<2);
        int sx = bounds[boundIndex++];
        int sy = bounds[boundIndex++];
        int sw = bounds[boundIndex++];
        int sh = bounds[boundIndex++];

        // Unlike setClip, this can only shrink the clip, and the narrowed clip persists after
        // return. If the rectangle lies outside the current clip, nothing is drawn.
        g.clipRect(x, y, sw, sh);
        g.drawImage(images[index], x-sx, y-sy, 0);
    }

    /**
     * Returns the width of an image's clip bounds.
     *
     * @param index  image slot index
     * @return the width of the image's clipping rectangle in pixels
     */
    public int getWidth(int index)
    {
        return bounds[(index<<2)+2];
    }

    /**
     * Returns the height of an image's clip bounds.
     *
     * @param index  image slot index
     * @return the height of the image's clipping rectangle in pixels
     */
    public int getHeight(int index)
    {
        return bounds[(index<<2)+3];
    }
}
