/*
 * Copies text to and reads text from the Android clipboard for the Unity activity, running
 * clipboard calls on its UI thread. Reading blocks the caller until the posted runnable fills the
 * shared static clipboardString and notifies on its own monitor.
 */
package com.telravik.wtcg.hearthstone;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class DeviceSettings
{
	private static final String TAG = "CompanionClipboard";
	/**
	 * Null means no paste result yet, which the waiting loop in GetTextInClipboard relies on.
	 */
	private static String clipboardString = null;

	public static void SetTextInClipboard(String copyText)
	{
		try
		{
			// Posting is asynchronous, so this returns before the copy runs, and exceptions inside
			// run are not caught here.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ClipboardManager clipboardManager = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.CLIPBOARD_SERVICE);
					clipboardManager.setPrimaryClip(ClipData.newPlainText("Copied Text", copyText));
				}
			});
		}
		catch(Exception e)
		{
			Log.e(TAG, "ERROR: Unable to copy text - " + e);
		}
	}

	public static String GetTextInClipboard()
	{
		try
		{
			// Reset clipboard string
			clipboardString = null;

			final Runnable pasteRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// Locks the runnable itself, the same monitor the caller waits on.
					synchronized(this)
					{
						try
						{
							ClipboardManager clipboardManager = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.CLIPBOARD_SERVICE);
							clipboardString = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
						}
						catch(Exception e)
						{
							Log.e(TAG, "ERROR: Unable to paste text - " + e);
							// Empty rather than null, so the waiting caller still wakes and
							// returns.
							clipboardString = "";
						}
						finally
						{
							notifyAll();
						}
					}
				}
			};

			UnityPlayer.currentActivity.runOnUiThread(pasteRunnable);

			// Wait for the Paste runnable to wake me up
			synchronized(pasteRunnable)
			{
				// Loops so a spurious wakeup cannot return early, and skips waiting if the
				// runnable already finished.
				while(clipboardString == null)
				{
					pasteRunnable.wait();
				}
			}
			
			return clipboardString;
		}
		catch(Exception e)
		{
			Log.e(TAG, "ERROR: Unable to paste text - " + e);
			
			return "";
		}
	}
}
