/*
 * Plays short game sounds through a SoundPool owned by a background HandlerThread, so loading and
 * playback run off the caller's thread in the order requests arrive. The static facade counts
 * clients: the first initSounds starts the thread and posts a load request, and each playSound
 * posts the sound key as a message. cleanup releases everything only when the last client leaves.
 * Each initSounds must be paired with one cleanup; playSound or cleanup with no live client is
 * reported as a non-fatal error and otherwise ignored.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseIntArray;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.strategy.R;

class SoundManager
{
	/**
	 * Runs on the background looper; the pool and the key map are touched only from handleMessage,
	 * so they need no locking.
	 */
	static class SoundHandler extends Handler {
		private final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		/**
		 * Maps the small sound keys passed to playSound to SoundPool sample ids; a key that was
		 * never loaded reads back as 0.
		 */
		private final SparseIntArray soundPoolMap = new SparseIntArray(8);
		/**
		 * Holds only the most recent stream, so cleanup stops just that one.
		 */
		private int streamID;
		
		SoundHandler(Looper looper) {
			super(looper);
		}

		private void loadSounds() {
			try {
				final Context context = CardGameApplication.getAppContext();
				soundPoolMap.put(0, soundPool.load(context, R.raw.put_card, 1));
				soundPoolMap.put(1, soundPool.load(context, R.raw.shuffle, 1));
				soundPoolMap.put(2, soundPool.load(context, R.raw.undo, 1));
				soundPoolMap.put(3, soundPool.load(context, R.raw.applause, 1));
				soundPoolMap.put(7, soundPool.load(context, R.raw.disappointment, 1));
				soundPoolMap.put(4, soundPool.load(context, R.raw.get_card, 1));
				soundPoolMap.put(5, soundPool.load(context, R.raw.tik, 1));
				soundPoolMap.put(6, soundPool.load(context, R.raw.tak, 1));
				soundPoolMap.put(8, soundPool.load(context, R.raw.spider_deal_full, 1));
				soundPoolMap.put(10, soundPool.load(context, R.raw.spider_deal_part2, 1));
				soundPoolMap.put(9, soundPool.load(context, R.raw.waste, 1));
				soundPoolMap.put(11, soundPool.load(context, R.raw.u_u, 1));
			}
			catch (Throwable t)
			{
				AdWhirlUtil.NonFatalError.collectReport(t);
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // init
				loadSounds();
				break;

			case 1: // play
			{
				try
				{
					int id = soundPoolMap.get(msg.arg1);
					// Full volume on both channels, priority 0, no loop, normal rate.
					streamID = soundPool.play(id, 1f, 1f, 0, 0, 1);
				} catch (Throwable t) {
					AdWhirlUtil.NonFatalError.collectReport(t);
				}
				break;
			}

			case 2: // cleanup
			{
				// quit ends the loop after this message returns, so the stop and release below
				// still run, while messages queued later are dropped.
				getLooper().quit();
				soundPool.stop(streamID);
				soundPool.release();
				break;
			}
			}
		}
	}

	/**
	 * Number of initSounds calls not yet matched by cleanup; a failed first init leaves it at 0,
	 * so the next call tries again to create the thread.
	 */
	private static int clientsCount = 0;
	private static final SoundManager soundManager = new SoundManager();
	private SoundHandler soundHandler;

	public static void initSounds()
	{
		soundManager.initSoundsInternal();
	}

	public static void playSound(int soundType)
	{
		soundManager.playSoundInternal(soundType);
	}

	public static void cleanup()
	{
		soundManager.cleanupInternal();
	}

	private void initSoundsInternal() 
	{
		if (clientsCount > 0) {
			clientsCount++;
		}
		else
		{
			try
			{
				final HandlerThread thread = new HandlerThread("Solitaire.SoundHandlerThread");
				thread.start();
				soundHandler = new SoundHandler(thread.getLooper());
				soundHandler.sendEmptyMessage(0);
				clientsCount++;
			}
			catch (Throwable t)
			{
				AdWhirlUtil.NonFatalError.collectReport(t);
			}
		}
	}

	private void playSoundInternal(int soundType) {
		try
		{
			if (clientsCount < 1) {
				throw new IllegalStateException("playSound before initSounds");
			}
			Message message = new Message();
			message.what = 1;
			message.arg1 = soundType;
			soundHandler.sendMessage(message);
		}
		catch (Throwable t)
		{
			AdWhirlUtil.NonFatalError.collectReport(t);
		}
	}

	private void cleanupInternal() {
		try
		{
			if (clientsCount < 1) {
				throw new IllegalStateException("cleanup before initSounds");
			}
			clientsCount--;
			if (clientsCount == 0) {
				soundHandler.sendEmptyMessage(2);
				// Dropping the handler makes the next initSounds build a fresh thread and pool
				// instead of reusing the released one.
				soundHandler = null;
			}
		}
		catch (Throwable t)
		{
			AdWhirlUtil.NonFatalError.collectReport(t);
		}
	}

}
