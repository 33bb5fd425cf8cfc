/*
 * Keeps one shared registry that maps a long handle to a decoded multi-frame GIF animation, and
 * lets callers control and query each animation by that handle. decode reads the file with
 * GifDecoder, copies every frame and its delay into a new SiAnimation, and stores it in the map
 * under the handle. start, stop, remove and the getters look up the same map. Every public method
 * is synchronized on the single instance, so map access never overlaps between threads.
 */
package com.ixnotec.nmc.sihome;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * This is the animator. decode() a GIF into an instance
 * of SiAnimation. SiAnimator is responsible for maintaining
 * each SiAnimation, identifying it via a distinct hBitmap.
 */
public class SiAnimator {
	/**
	 * Created on the first getInstance call and then returned by every later call.
	 */
	private static SiAnimator _instance = null;
	//This will hold each active SiAnimation until they are explicitly removed.
	private HashMap<Long, SiAnimation> anims = new HashMap<Long, SiAnimation>();
	
	public static SiAnimator getInstance() {
		if(_instance == null) {
			_instance = new SiAnimator();
		}
		
		return _instance;
	}
	
	/**
	 * Add filepath as a file of frames to hBitmap in this SiAnimator.
	 * Multiple calls on the same filepath/hBitmap are idempotent.
	 * Multiple calls on different hBitmaps but the same filepath are
	 * NOT gauranteed to be idempotent.
	 * 
	 * @param hBitmap
	 * @param filepath
	 * 
	 * @return true iff the file was successfully decoded into an SiAnimation
	 */
	public synchronized boolean decode(long hBitmap, String filepath) {
		// Only the frame-count check clears this flag; a failure to open or read the file returns
		// false directly.
		boolean success = true;
		synchronized(this) {
			FileInputStream fStream = null;
			try {
				fStream = new FileInputStream(filepath);
			} catch(FileNotFoundException e) {
				return false;
			}
			int status;
			GifDecoder gifDecoder = new GifDecoder();
			
			status = gifDecoder.read(fStream);

			// Any nonzero status from GifDecoder.read counts as a failed decode.
			if(status != GifDecoder.STATUS_OK) {
				return false;
			}
			
			int frames = gifDecoder.getFrameCount();
			
			// On this path the map is left alone, so an animation already stored under hBitmap
			// stays in place.
			if(frames <= 1) {
				//filepath is not a gif or is a single frame gif
				success = false;
			} else {
				SiAnimation toPut = new SiAnimation(filepath);
				for(int i = 0; i < frames; i++) {
					toPut.addFrame(gifDecoder.getFrame(i), gifDecoder.getDelay(i));
				}	
				
				// put replaces any animation already stored under the same handle; the replaced
				// one is stopped, so its view does not stay on screen.
				SiAnimation old = anims.put(hBitmap, toPut);
				if (old != null)
					old.stop();
			}
		}
		return success; 
	}
	
	/**
	 * Start playing the SiAnimation associated with hBitmap.
	 * 
	 * @param hBitmap
	 * @return true iff hBitmap is known to this SiAnimator
	 */
	public synchronized boolean start(long hBitmap, int x, int y) {
		synchronized(this) {
			SiAnimation toStart = anims.get(hBitmap);

			if(toStart == null){
				return false;
			}

			// The position is set before start so playback begins at x,y.
			toStart.setPosition(x, y);
			toStart.start();
		}
		return true;
	}
	
	/**
	 * Stop playing the SiAnimation associated with hBitmap.
	 * 
	 * @param hBitmap
	 * @return true iff hBitmap is known to this SiAnimator
	 */
	public synchronized boolean stop(long hBitmap) {
		synchronized(this) {
			SiAnimation animation = anims.get(hBitmap);

			if(animation == null) {
				return false;
			} else {
				animation.stop();
			}
		}
		return true;
	}
	
	/**
	 * Each animation is stopped but stays in the map, so start can run it again later.
	 */
	public synchronized void stopAll() {
		synchronized(this) {
			for(SiAnimation a : anims.values()){
				a.stop();
			}
		}
	}
	
	/**
	 * purge is called on every stored animation, but the entries stay in the map.
	 */
	public synchronized void purgeAll() {
		synchronized(this) {
			for(SiAnimation a : anims.values()){
				a.purge();
			}
		}
	}
	
	/**
	 * Remove the SiAnimation associated with hBitmap.
	 * After this call, this SiAnimator will fail to respond
	 * to any original hBitmap calls.
	 * 
	 * @param hBitmap
	 * @return true iff hBitmap is known to this SiAnimation prior to removal.
	 */
	public synchronized boolean remove(long hBitmap) {
		synchronized(this) {
			SiAnimation toRemove = anims.get(hBitmap);
			
			if(toRemove == null) {
				return false;
			}
			// The animation is stopped before its entry is removed, so nothing keeps playing after
			// the handle is gone.
			toRemove.stop();
			anims.remove(hBitmap);
		}
		
		return true;
	}
	
	public synchronized void removeAll() {
		synchronized(this) {
			// stopAll takes the same monitor again; Java monitors are reentrant, so this nested
			// call does not block.
			stopAll();
			this.anims.clear();
		}
	}
	
	public synchronized int getWidth(long hBitmap) {
		synchronized(this) {
			SiAnimation animation = anims.get(hBitmap);

			// -1 marks an unknown handle, which a real width can never be.
			if(animation == null) return -1;
			else return animation.getWidth();
		}
	}
	
	public synchronized int getHeight(long hBitmap) {
		synchronized(this) {
			SiAnimation animation = anims.get(hBitmap);

			if(animation == null) return -1;
			else return animation.getHeight();
		}
	}
	
	public synchronized int getFrameCount(long hBitmap) {
		synchronized(this) {
			SiAnimation toCheck = anims.get(hBitmap);
			// decode only stores animations with at least two frames, so 0 here means the handle
			// is unknown.
			if(toCheck == null) {
				return 0;
			}
			
			return toCheck.getFrameCount();
		}
	}
	
	public synchronized int getFrameTime(long hBitmap, int frame) {
		synchronized(this) {
			SiAnimation toCheck = anims.get(hBitmap);
			if(toCheck == null) {
				return 0;
			}
			
			// The frame index is passed through unchecked; its range is up to
			// SiAnimation.getFrameTime.
			return toCheck.getFrameTime(frame);
		}
	}
	
	public synchronized int getDuration(long hBitmap) {
		synchronized(this) {
			SiAnimation toCheck = anims.get(hBitmap);
			if(toCheck == null) {
				return 0;
			}
			
			// Returns 0 for an unknown handle, as getFrameCount and getFrameTime do.
			return toCheck.getDuration();
		}
	}
}
