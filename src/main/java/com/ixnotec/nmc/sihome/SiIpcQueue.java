/*
 * Queue whose add and remove are guarded by a one-permit semaphore. add ignores null but still
 * returns true; remove returns null when the queue is empty or the wait is interrupted, and does
 * not throw.
 */
package com.ixnotec.nmc.sihome;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

public class SiIpcQueue<V> extends LinkedList<V> {
	Semaphore sem = new Semaphore(1);

	@Override
	public boolean add(V ipc)
	{

		if( ipc != null ){
			try {
				sem.acquire();
				super.add(ipc);
				sem.release();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public V remove() {
		V ipc = null;
		try {
			sem.acquire();
			ipc = super.poll();
			sem.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ipc;
	}
}
