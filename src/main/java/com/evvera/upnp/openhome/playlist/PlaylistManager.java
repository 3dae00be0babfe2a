/*
 * Keeps an ordered playlist of URI-plus-metadata entries and finds them by position, by numeric ID
 * and by URI, keeping a list and two maps in step. insertItem, deleteItem and clear change the
 * contents: each updates all three collections and the stored index of every shifted item, then
 * tells listeners about the specific change followed by a general change. loadPlaylist rebuilds
 * the contents from a file by chaining insertItem calls, and savePlaylist writes the stored
 * metadata back out.
 */
package com.evvera.upnp.openhome.playlist;

import com.evvera.common.utils.NetworkUtils;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.LinnPlaylist;
import com.evvera.upnp.utils.didl.PlaylistFile;
import com.evvera.upnp.utils.didl.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.registry.Registry;

public class PlaylistManager {
	
	public static interface PlaylistListener {
		void onPlaylistCleared();
		void onPlaylistChanged();
		void onPlaylistItemDeleted(PlaylistItem deletedItem, PlaylistItem nextItem);
		void onPlaylistItemInserted(PlaylistItem insertedItem);
	}
	
	private static Logger log = Logger.getLogger(PlaylistManager.class.getName());
	
    /**
     * Holds the same PlaylistItem objects as items, and each of them also stores its own position,
     * so all three collections must change together.
     */
    Map<Long, PlaylistItem> itemsById = new HashMap<Long, PlaylistItem>();
    ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
    /**
     * A second item with the same URI replaces the earlier mapping, and deleting either item
     * removes the key.
     */
    Map<String, PlaylistItem> itemsByUri = new HashMap<String, PlaylistItem>();
    /**
     * Pre-incremented from 0, so the first ID is 1 and 0 never names an item; clear does not reset
     * it, so IDs keep rising across reloads.
     */
    long nextId = 0;
    
    List<PlaylistListener> listeners = new ArrayList<PlaylistListener>();

	public void addListener(PlaylistListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Returns the backing list itself, not a copy.
	 */
	public ArrayList<PlaylistItem> getItems() {
		return items;
	}

	public PlaylistItem getFirstItem() {
		if (items.isEmpty())
			return null;
		return items.get(0);
	}

	private long nextId() {
		return ++nextId;
	}
	
	/**
	 * A non-null replaceWithAddr rewrites each item's IP address before insertion. Returns false
	 * only when reading or parsing fails, and a missing file fails without a warning.
	 */
	public boolean loadPlaylist(String location, Registry replaceWithAddr) {
		LinnPlaylist pl;
		try {
			String content = NetworkUtils.inputStreamToString(new FileInputStream(location));
			pl = new LinnPlaylist(content);
		} catch (Exception e) {
			if (!(e instanceof FileNotFoundException))
				log.warning("could not load playlist: " + e);
			return  false;
		}

		List<DIDLItem> didlItems = pl.getItems();
		
		if (replaceWithAddr != null) {
			for (DIDLItem loadedItem: didlItems)
				loadedItem.replaceIpAddress(replaceWithAddr);
		}
		
		// Clearing happens only after parsing succeeds, so an unreadable file leaves the current
		// playlist as it was.
		clear();
		
		// Each insert goes after the previous one, and starting at 0 puts the first at index 0, so
		// file order is kept.
		long afterId = 0;
		for (DIDLItem didlItem : didlItems) {
			List<Resource> resources = didlItem.getResources();
			// Items without a resource are skipped; only the first resource's URI is used.
			if (resources.isEmpty())
				continue;
			Resource res = resources.get(0);
			DIDLLite didlLite = new DIDLLite();
			didlLite.addObject(didlItem);
			try {
				afterId = insertItem(afterId, res.getURI(), didlLite.serialize(null));
			} catch (Exception e) {
				log.warning("could not serialize item: " + didlItem.getTitle());
			}
		}
		return true;
	}

	public boolean savePlaylist(String location) {
		
		PlaylistFile playlist = new PlaylistFile(new File(location), null);
	
		for (PlaylistItem plItem : items) {
			try {
				playlist.addChildren(DIDLLite.create(plItem.getMetadata()), false);
			} catch (Exception e) {
				log.warning("cannot create DIDL from: " + plItem.getMetadata());
			}
		}

		try {
			playlist.save();
		} catch (Exception e) {
			log.warning("could not save " + location + ": " + e);
			return false;
		}

		return true;
	}
	
	protected void notifyPlaylistChanged() {
		for (PlaylistListener listener : listeners) {
			listener.onPlaylistChanged();
		}							
	}
	
	protected void notifyPlaylistCleared() {
		for (PlaylistListener listener : listeners) {
			listener.onPlaylistCleared();
		}					
	}
	
	protected void notifyItemDeleted(PlaylistItem item, PlaylistItem nextItem) {
		for (PlaylistListener listener : listeners) {
			listener.onPlaylistItemDeleted(item, nextItem);
		}								
	}

	protected void notifyItemInserted(PlaylistItem item) {
		for (PlaylistListener listener : listeners) {
			listener.onPlaylistItemInserted(item);
		}					
	}
	
	// returns the ID of the inserted item, or null if afterId is unknown
    public Long insertItem(long afterId, String uri, String metadata) {

    	// afterId 0 means insert at the front; an unknown afterId changes nothing and sends no
    	// notification. Example: with A at 0 and B at 1, inserting after A gives index 1, and the
    	// loop below moves B to 2.
    	int index;
    	if (afterId == 0)
    		index = 0;
    	else {
	    	PlaylistItem item = itemsById.get(afterId);
	    	if (item == null)
	    		return null;
	    	index = item.getIndex() + 1;
    	}
        
        long id = nextId();
        PlaylistItem item = new PlaylistItem(id, index, uri, metadata);
        itemsById.put(id, item);
        itemsByUri.put(uri, item);
        items.add(index, item);
        
        // update index of items behind
        for (int i = index + 1; i < items.size(); i++) {
            PlaylistItem shiftedItem = items.get(i);
            shiftedItem.setIndex(shiftedItem.getIndex() + 1);
        }

		notifyItemInserted(item);
		notifyPlaylistChanged();
		    
        return id;
    }
    
    public boolean deleteItem(long id) {
    	PlaylistItem item = itemsById.get(id);
    	if (item == null)
    		return false;

    	// update index of items behind
        for (int i = item.getIndex() + 1; i < items.size(); i++) {
            PlaylistItem shiftedItem = items.get(i);
            shiftedItem.setIndex(shiftedItem.getIndex() - 1);
        }
        
        // The shift loop starts after the deleted item and leaves its own index alone, so that
        // index still locates it here.
        items.remove(item.getIndex());
        PlaylistItem nextItem = null;
        // Example: deleting index 2 of three items leaves size 2, so min(2, 1) picks the new last
        // item; nextItem is null only when the list becomes empty.
        if (!items.isEmpty())
        	// select item at same location, or the last one if the deleted item was last
        	nextItem = items.get(Math.min(item.getIndex(), items.size() - 1));
        itemsByUri.remove(item.getUri());
        itemsById.remove(id);

        notifyItemDeleted(item, nextItem);
		notifyPlaylistChanged();
         
        return true;
    }
	
    /**
     * Listeners get onPlaylistCleared and onPlaylistChanged even when the list was already empty.
     */
    public void clear() {
        itemsById.clear();
        itemsByUri.clear();
        items.clear();
		notifyPlaylistCleared();
		notifyPlaylistChanged();
    }
    
    /**
     * Each ID becomes the four big-endian bytes of its low 32 bits, in playlist order; ID 258
     * gives 00 00 01 02, and an empty playlist gives an empty array.
     */
    public byte[] getIdBytes() {

        byte[] bytes = new byte[4 * items.size()];

        // convert IDs into compact byte array
        int i = 0;
        for (PlaylistItem item : items) {
            long id = item.getId();
            bytes[i++] = (byte) ((id & 0xFF000000L) >> 24);
            bytes[i++] = (byte) ((id & 0xFF0000L) >> 16);
            bytes[i++] = (byte) ((id & 0xFF00L) >> 8);
            bytes[i++] = (byte) (id & 0xFFL);
        }
        return bytes;
    }
    
    public PlaylistItem getItemById(long id) {
        return itemsById.get(id);
    }

    public PlaylistItem getItemAt(int index) {
        if (index < 0 || index >= items.size())
            return null;

        return items.get(index);
    }
    
    public int size() {
    	return items.size();
    }

}
