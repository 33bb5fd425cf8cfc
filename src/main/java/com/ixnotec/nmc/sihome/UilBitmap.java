/*
 * Keeps bitmaps for native image handles in a map and serves native load, draw, size, hash and
 * scale requests from it. JNI_Load tries a bundled drawable for one file name first, then hands
 * GIFs to SiAnimator, and decodes any other file into the map. When a handle has no usable bitmap
 * entry, drawing, size and frame-time calls fall back to SiAnimator, so a handle may live in
 * either store. The class is a lazily created singleton whose constructor starts native tracing.
 */
package com.ixnotec.nmc.sihome;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.HashMap;

public class UilBitmap {
	private static UilBitmap _instance = null;

	/**
	 * Every reader checks bitmap for null and then falls back to SiAnimator.
	 */
	private class Node {
		Bitmap bitmap = null;
		String path;    
	}

	private HashMap<Long, Node> bitmapList = new HashMap<Long, Node>();

	private native boolean Init();
	private native void Uninit();

	private native void SetTrace(boolean trace);

	public static UilBitmap getInstance() {
		if (_instance == null )
			_instance = new UilBitmap();

		return _instance;
	}

	private UilBitmap() {
		Init();
		SetTrace(true);
	}

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	protected void finalize() {
		Uninit();
	}

	/**
	 * Only paths ending in "prov_image.jpg" use the app's drawable; any other path, or a drawable
	 * that is not a BitmapDrawable, returns false so JNI_Load reads the file instead.
	 */
	private boolean getBitmapFromResource(long hBitmap, String szPath) {
		if (szPath.endsWith("prov_image.jpg")) {
			Resources res;
			try {
				res = SiActivity.getInstance().getResources();
				Drawable dr =  res.getDrawable(R.drawable.prov_image);
				if(dr instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) dr;
					Node node = new Node();
					node.bitmap = bitmapDrawable.getBitmap();
					node.path = szPath;
					bitmapList.put(hBitmap, node);
					return true;
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (SiActivityException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	////////////////////////////////////////////////////////////////////
	// JNI CALLBACKS
	////////////////////////////////////////////////////////////////////

	public void JNI_Destroy(long hBitmap) {
		Node node = bitmapList.get(hBitmap);
		if (node != null) {
			bitmapList.remove(hBitmap);
		}
		// The animator is asked to drop the handle too, since a GIF handle is kept there and not
		// in the map.
		SiAnimator.getInstance().remove(hBitmap);
	}

	public boolean JNI_Load(long hBitmap, String szPath) {	
		// A zero handle or a null path is refused before any lookup.
		if (szPath == null || hBitmap == 0)
			return false;

		if (getBitmapFromResource(hBitmap, szPath)) {
			return true;
		} else {
			File file = new File(szPath);
			if (!file.isFile())
				return false;
			// A GIF the animator decodes is stored there and never put into the map; if it fails,
			// the file is decoded as a still image.
			if (szPath.endsWith(".gif") && SiAnimator.getInstance().decode(hBitmap, szPath)) {
				return true;
			}

			Bitmap newBitmap = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Disabling density scaling keeps the decoded bitmap at the file's own pixel size.
				options.inScaled = false;
				newBitmap = BitmapFactory.decodeFile(szPath, options);
		    	if (newBitmap == null) {
		    		return false;
		    	}
			} catch (OutOfMemoryError e) {
				SiLog.e("OutOfMemoryError: " + e.getMessage());
				return false;
			}

			Node node = new Node();
			node.bitmap = newBitmap;
			node.path = szPath;
			bitmapList.put(hBitmap, node);
			return true;
		}
	}

	public void JNI_BitBlt(long hBitmap, 
			int iDestX, int iDestY, 
			int iOffsetX, int iOffsetY, 
			int iWidth, int iHeight) {
		Node node = bitmapList.get(hBitmap);
		if (node != null && node.bitmap != null) {
		    // Shifting by the offset puts the offset pixel at the destination: dest 50 with offset
		    // 10 puts source pixel 10 on 50.
		    int dx = iDestX - iOffsetX;
		    int dy = iDestY - iOffsetY;
			// Only the requested part is drawn.
			UilDisplay.getInstance().drawBitmap(node.bitmap,
					new Rect(iOffsetX, iOffsetY, iOffsetX + iWidth, iOffsetY + iHeight), dx, dy);
		}
		else {
			if (!SiAnimator.getInstance().start(hBitmap, iDestX - iOffsetX, iDestY - iOffsetY)) {
				SiLog.e("UilBitmap::JNI_BitBlt >>> Failed to find bitmap: " + hBitmap);
			}
		}
	}

	public void JNI_BitBltMasked(long hBitmap, 
			int iDestX, int iDestY, 
			int iOffsetX, int iOffsetY, 
			int iWidth, int iHeight, long hMask) {
		Node node = bitmapList.get(hBitmap);
		if (node != null && node.bitmap != null) {
		    int dx = iDestX - iOffsetX;
		    int dy = iDestY - iOffsetY;
			// Only the requested part is drawn.
			UilDisplay.getInstance().drawBitmap(node.bitmap,
					new Rect(iOffsetX, iOffsetY, iOffsetX + iWidth, iOffsetY + iHeight), dx, dy);
		}
		else {
			if (!SiAnimator.getInstance().start(hBitmap, iDestX - iOffsetX, iDestY - iOffsetY)) {
				SiLog.e("UilBitmap::JNI_BitBltMasked >>> Failed to find bitmap: " + hBitmap);
			}
		}
	}

	public void JNI_GenerateMask(long hBitmap, long hMask) {
	}

	public int JNI_GetWidth(long hBitmap) {
		Node node = bitmapList.get(hBitmap);
		if (node != null && node.bitmap != null) {
			return node.bitmap.getWidth();
		} else {
			// Handles with no map bitmap report the animator's size.
			return SiAnimator.getInstance().getWidth(hBitmap);
		}
	}
	public int JNI_GetHeight(long hBitmap) {
		Node node = bitmapList.get(hBitmap);
		if (node != null && node.bitmap != null) {
			return node.bitmap.getHeight();
		} else {
			return SiAnimator.getInstance().getHeight(hBitmap);
		}
	}
	public int JNI_GetBpp(long hBitmap) {
		// Fixed values for every handle.
		return 3;
	}

	public int JNI_GetFrameCount(long hBitmap) {
	    return 1;
	}
	public int JNI_GetFrameTime(long hBitmap, int iFrame) {
		Node node = bitmapList.get(hBitmap);
		if (node != null && node.bitmap != null) {
			// A still bitmap in the map has no frame time, so it reports 0.
			return 0;
		} else {
			return SiAnimator.getInstance().getDuration(hBitmap);
		}
	}

	public byte[] JNI_Hash(long hBitmap) {
		Node node = bitmapList.get(hBitmap);
		if (node != null && node.bitmap != null) {
			int w = node.bitmap.getWidth();
			int h = node.bitmap.getHeight();
			int[] buffer = new int[w * h];
			node.bitmap.getPixels(buffer, 0, w, 0, 0, w, h);
			// Three bytes per pixel, stored in blue, green, red order
			byte matrix[] =  new byte[w * h * 3];
			for (int i = 0; i < buffer.length; ++i) {
				// getPixels gives ARGB ints, and each shift pair isolates one byte with the alpha
				// byte dropped: 0xFF112233 becomes bytes 0x33, 0x22, 0x11 at offsets 0, 1, 2.
				matrix[2 + 3 * i] = (byte)((buffer[i] << 8) >> 24);
				matrix[1 + 3 * i] = (byte)((buffer[i] << 16) >> 24);
				matrix[0 + 3 * i] = (byte)((buffer[i] << 24) >> 24);
			}
			return matrix;
		} else {
			SiLog.e("UilBitmap::JNI_Hash >>> Failed to find bitmap " + hBitmap);
		}
		return null;
	}


	/**
	 * The scaled copy replaces the stored bitmap under the same handle, so later size calls report
	 * the new size.
	 */
	public boolean JNI_Scale(long hBitmap, int iWidth, int iHeight) {
		Node node = bitmapList.get(hBitmap);
		if (node != null && node.bitmap != null) {
			Bitmap b = Bitmap.createScaledBitmap(node.bitmap, iWidth, iHeight, true);
			if (b == null) {
		    	return false;
			}
			node.bitmap = b;
		} else {
			SiLog.e("UilBitmap::JNI_Scale >>> Failed to find bitmap " + hBitmap);
			return false;
		}

		return true;
	}


	public boolean JNI_CopyScreen(long hBitmap, int iFromX, int iFromY, int iWidth, int iHeight) {
		// The rectangle must start at or past the origin, have positive size and fit within the
		// display: on a 100-pixel-wide display, x 60 with width 50 reaches 110 and is refused.
		if (iFromX < 0) {
			return false;		
		} else if (iFromY < 0) {
			return false;
		} else if (iWidth  <= 0) {
			return false;
		} else if (iHeight <= 0){
			return false;
		} else if (iFromX  + iWidth > UilDisplay.getInstance().getWidth()) {
			return false;
		} else if (iFromY + iHeight > UilDisplay.getInstance().getHeight()) {
			return false;
		}
		Node newNode = new Node();

		try {
			// The new bitmap uses the RGB_565 format, with no alpha channel, at exactly the
			// requested size.
			newNode.bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		} catch (IllegalArgumentException e) {
			SiLog.e("IllegalArgumentException: " + e.getMessage());
			return false;
		} catch (OutOfMemoryError e) {
			SiLog.e("OutOfMemoryError: " + e.getMessage());
			return false;
		}
		bitmapList.put(hBitmap, newNode);
		return true;
	}
}
