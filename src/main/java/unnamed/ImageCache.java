/*
 * Turns image descriptors from Activator into SWT images and keeps one Image per path in a static
 * map, so repeated getImage calls share it. Images from getImage belong to the cache.
 * disposeImages frees all of them and empties the map, and after that no Image returned earlier
 * may be used.
 */
package unnamed;

import com.obvelin.huawei.ddrtraining.Activator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class ImageCache {
	public static String executeIconPath = "/icons/actions/executescript.gif";
	// Table of images
	private static HashMap<String, Image> imageCache = new HashMap<String, Image>();

	public static Image getImage(String path) {
		Image image = ImageCache.imageCache.get(path);
		if (image != null) {
			return image;
		}
		// A null result is not stored, so creation is retried on every call.
		image = createImage(path);
		if (image != null)
			imageCache.put(path, image);
		return image;
	}

	/**
	 * Returns null when no descriptor is found for the path. Otherwise each call creates a new
	 * Image outside the cache, which the caller must dispose.
	 */
	public static Image createImage(String path) {
		ImageDescriptor descriptor = getImageDescriptor(path);
		if (descriptor == null)
			return null;
		return descriptor.createImage();
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return Activator.getImageDescriptor(path);
	}

	public static void disposeImages() {
		// Dispose all the images.
		Collection<Image> c = imageCache.values();

		Iterator<Image> ir = c.iterator();

		while (ir.hasNext()) {
			Image i = ir.next();
			i.dispose();
		}

		imageCache.clear();

	}
}
