/*
 * Unbookmarks the items checked in a list adapter. Each method copies the checked items on the
 * calling thread, then starts a background thread that adds one BMark per item header to the
 * shared UnbookmarkQueue and starts unbookmarking through the operation manager.
 * unbookmarkWithRemoval first removes the items from the adapter, while unbookmarkAndNotify clears
 * each bookmark flag and refreshes the interface before queueing.
 */
package com.pridefen.uem.encryption.multiselectmenu.actions;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.UnbookmarkQueue;
import com.pridefen.uem.encryption.broadcastreceiver.UserInterfaceUpdateReceiver;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.IconifiedListItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Queue;

public class Unbookmarker 
{
	public void unbookmarkWithRemoval(IconifiedTextRecyclerViewAdapter adapter)
	{
		final WeakReference<IconifiedTextRecyclerViewAdapter> weakAdapter = new WeakReference<IconifiedTextRecyclerViewAdapter>(adapter);
		// Copying into a new list keeps the list the thread walks fixed, even if the adapter's
		// checked set changes later.
		final ArrayList<IconifiedListItem> itemsToUnbookmark = new ArrayList<IconifiedListItem>(weakAdapter.get().getCheckedItems());
		// Removal runs on the caller's thread before the worker starts, so the rows go at once and
		// the queueing follows later.
		weakAdapter.get().removeItems(itemsToUnbookmark);
		Runnable target = new Runnable()
		{	
			@Override
			public void run() 
			{
				Queue<BMark> queue = UnbookmarkQueue.getInstance().getQueue();
				for (IconifiedListItem item : itemsToUnbookmark)
					queue.add(new BMark(item.getItemHeader()));
				
				EncryptionApplication.getApplication().getOperationManager().startUnbookmarking();
			}
		};
		Thread thread = new Thread(target);
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.start();
	}
	
	public void unbookmarkAndNotify(IconifiedTextRecyclerViewAdapter adapter)
	{
		final WeakReference<IconifiedTextRecyclerViewAdapter> weakAdapter = new WeakReference<IconifiedTextRecyclerViewAdapter>(adapter);
		final ArrayList<IconifiedListItem> itemsToUnbookmark = new ArrayList<IconifiedListItem>(weakAdapter.get().getCheckedItems());
		
		Runnable target = new Runnable()
		{	
			@Override
			public void run() 
			{
				ArrayList<IconifiedListItem> clearmarkedItems = new ArrayList<IconifiedListItem>();
				EncryptionApplication application = EncryptionApplication.getApplication();
				// Only items still marked are cleared and queued, so a checked item that is not
				// bookmarked adds no BMark.
				for (IconifiedListItem item : itemsToUnbookmark)
					if (item.isBookMarked())
					{
						item.setBookMarked(false);
						clearmarkedItems.add(item);
					}
				
				// The refresh runs after the flags are cleared but before any BMark is queued.
				UserInterfaceUpdateReceiver.updateInterfaceLite(application);
				
				Queue<BMark> queue = UnbookmarkQueue.getInstance().getQueue();
				for (IconifiedListItem item : clearmarkedItems)
					queue.add(new BMark(item.getItemHeader()));
				
				application.getOperationManager().startUnbookmarking();
			}
		};
		
		Thread thread = new Thread(target);
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.start();
	}
}
