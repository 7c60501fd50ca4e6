/*
 * Builds tile requests for the map server, splits the tile bytes that come back into per-chunk
 * arrays, stores them in TileCache, and hit-tests screen taps against markers and tile labels. The
 * keys still awaiting data sit in mapState.recentKeys as a stack counted by mapState.recentCount:
 * storeTile, loadQueuedTile and the cleanup loops in the callbacks each pop one key per step from
 * the top. queueTileData and loadQueuedTile share pendingTiles and pendingIndex under dataLock, so
 * one thread can split a reply while another builds tiles from the earlier ones in order. The
 * SelectionListener callbacks end a request: onSelectIndex may resend up to three times, and the
 * others drop the keys still pending. collectHits fills hits with up to ten nearby objects, while
 * findText walks the visible tiles' drawing opcodes to find the label under a tap and leaves its
 * characters in text.
 */
package unnamed;

import java.io.DataOutputStream;

public final class TileLoader2
	implements SelectionListener
{

	/**
	 * Keeps the collaborators that every later method reads; hits gets ten slots, which is the cap
	 * collectHits enforces with its hitCount < 10 checks.
	 */
	public TileLoader2(MapScreen mapState, LocationMapView viewport, TileCache tileCache, MainController client, GameScreen renderContext, LoadController loader)
	{
		dataLock = new Object();
		hits = new Object[10];
		this.mapState = mapState;
		this.viewport = viewport;
		this.tileCache = tileCache;
		this.client = client;
		this.renderContext = renderContext;
	}

	protected final void sendRequest(int mode)
	{
		try
		{
			// The shared buffer is cleared first so that the toByteArray call below holds only
			// this request's bytes; out is the client's stream, written here in a fixed field
			// order.
			client.outBuffer.reset();

			DataOutputStream out;
			(out = client.outStream).writeByte(1);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(26);
			out.writeInt(Clock.getClientId());
			out.writeByte(Clock.getMapVersion());
			out.writeByte(3);
			// The zoom byte is column 1 of the current zoomLevels row, the same value findText
			// passes to getTile as the tile level.
			out.writeByte(viewport.zoomLevels[viewport.zoomIndex][1]);
			// Both calls act on mapState, and saveRecentKeys writes the rest of the request body
			// to out, so keep sortObjectsByDistance first.
			mapState.sortObjectsByDistance();
			mapState.saveRecentKeys(5, out);
			out.flush();

			// The foreground flag is set before sending and cleared again by onSelectIndex or
			// onSelect when the request ends.
			client.getAdPlayer().setForeground(true);
			client.sendRequest(this, client.outBuffer.toByteArray(), "http://mapserver.example/MobileMapServer/MobileMapServer");

			return;

		}
		catch (Exception e)
		{
			// Any exception while building or sending is reported as code 600 and nothing is sent.
			client.reportError(600, "Client application error.", "MSG: 600");
		}
	}

	/**
	 * Called when a request fails or ends with a status. While fewer than three retries have run,
	 * keys are still pending and mode is not 501, it rebuilds the request from those exact keys
	 * and returns. Otherwise it clears the pending keys, drops their partial tiles and resets
	 * retries.
	 */
	public final void onSelectIndex(int mode)
	{
		// The current listener is detached before anything else, so a resend below starts from a
		// clean registration.
		client.removeSelectionListener(null);

		// retries counts resends across calls and is reset only on the final path here or in
		// onSelect, onCancel and onClose, so at most three resends follow one sendRequest.
		if(retries < 3 && mapState.recentCount > 0  && mode != 501)
		{
			++retries;

			//Resend as data request using specific keys
			try
			{
				client.outBuffer.reset();

				DataOutputStream out;
				(out = client.outStream).writeByte(1);
				out.writeByte(2);
				out.writeByte(2);
				out.writeByte(2);
				out.writeByte(26);
				out.writeInt(Clock.getClientId());
				out.writeByte(Clock.getMapVersion());
				out.writeByte(3);
				// The zoom byte is taken from the top eight bits of the first pending key, not
				// from the viewport, so the resend asks for the level the keys were made at even
				// if the user has zoomed since.
				out.writeByte((int)(mapState.recentKeys[0] >> 56));
				// writeByte keeps only the low eight bits, so the count is right only while
				// recentCount is at most 255.
				out.writeByte(mapState.recentCount);

				// Keys are written from recentCount - 1 down to 0, matching the order in which
				// storeTile and loadQueuedTile pop them.
				for(int i = mapState.recentCount - 1; i >= 0; --i)
				{
					long key;
					// Each key is sent as two ints: bits 28 to 55 first, then the low 28 bits with
					// the top nibble set to 0xf when bit 27 is set, extending the sign.
					out.writeInt((int)(((key = mapState.recentKeys[i]) & 0xfffffff0000000L) >> 28));

					// Example: key = (5L << 28) | 0x8000001 sends 5 first, then 0xf8000001,
					// because bit 27 is set; key = (5L << 28) | 0x1 sends 5, then 1.
					if((key & 0x8000000L) != 0L) out.writeInt((int)(key & 0xfffffffL) | 0xf0000000);
					else out.writeInt((int)(key & 0xfffffffL));
				}

				out.flush();

				client.getAdPlayer().setForeground(true);
				client.sendRequest(this, client.outBuffer.toByteArray(), "http://mapserver.example/MobileMapServer/MobileMapServer");

				return;

			}
			catch (Exception e)
			{
				// A failure while resending is reported as code 600 and ends the call without
				// running the cleanup below, so the pending keys stay on the stack.
				client.reportError(600, "Client application error.", "MSG: 600");
				return;
			}
		}

		// Every pending key is popped, and any partial tile already in the cache under it is
		// removed, so recentCount ends at 0.
		for(int i = mapState.recentCount; i > 0; i--)
		{
			long key;
			TileData missingTile;

			if((missingTile = (TileData)tileCache.getByKey(key = mapState.recentKeys[--mapState.recentCount])) != null)
			{
				tileCache.removeByKey(key);
				
			}
		}

		// The cache is marked active again only on this final path, after the pending keys are
		// gone.
		tileCache.isActive = true;

		AdPlayer player;
		// Clears the foreground flag set in sendRequest and marks the player dirty, but only if it
		// is still set.
		if((player = client.getAdPlayer()).isForeground())
		{
			player.setForeground(false);
			player.dirty = true;
		}

		// Mode 501 never retries and goes straight to asking about offline mode; otherwise the
		// last error is shown only while the map screen is active.
		if(mode == 501) client.askOfflineMode(); 
		else if(mapState.active)
		{
			client.showLastError();
		}

		retries = 0;
	}

	/**
	 * Ends a request without resending: retries resets, every key still on the stack is popped and
	 * its partial tile removed, and the player's foreground flag is cleared.
	 */
	public final void onSelect()
	{
		client.removeSelectionListener(null);

		retries = 0;

		for(int i = mapState.recentCount; i > 0; i--)
		{
			long key;
			TileData missingTile;

			if((missingTile = (TileData)tileCache.getByKey(key = mapState.recentKeys[--mapState.recentCount])) != null)
			{
				tileCache.removeByKey(key);
				
			}
		}
		
		AdPlayer player;
		if((player = client.getAdPlayer()).isForeground())
		{
			player.setForeground(false);
			player.dirty = true;
		}
	}

	/**
	 * Like onSelect but leaves the ad player's foreground flag as it is.
	 */
	public final void onCancel()
	{
		client.removeSelectionListener(null);

		retries = 0;

		for(int i = mapState.recentCount; i > 0; i--)
		{
			long key;
			TileData missingTile;

			if((missingTile = (TileData)tileCache.getByKey(key = mapState.recentKeys[--mapState.recentCount])) != null)
			{
				tileCache.removeByKey(key);
				
			}
		}
	}
	
	/**
	 * Resets retries and detaches the listener but keeps the pending keys, so a later store or
	 * cleanup still pops them.
	 */
	public final void onClose()
	{
		retries = 0;
		
		client.removeSelectionListener(null);
	}

	/**
	 * Parses one tile reply and stores it under the key on top of the pending stack. data[0] gives
	 * the number of chunks; from index 1 the bytes are a stream of opcodes, and each opcode 1
	 * begins a new chunk. The loop only finds chunk borders, skipping every opcode's operands so
	 * that operand bytes equal to 1 are never taken for borders.
	 */
	public final void storeTile(byte[] data)
	{
		try
		{
			// If the stream holds more opcode-1 chunks than data[0] says, the store into
			// partitions throws and the reply is reported as code 600.
			final byte[][] partitions = new byte[data[0] & 0xff][];
			int x = 1;
			int op = 0;
			int p = 0;
			int i = 1;
			int j = 1;
			int k = data.length;
			int count;
			int c;
			
			//Split tile data into separate segments
			while(i < k)
			{
			// Any opcode not listed below has no operands and is passed over one byte at a time.
			switch(data[i++] & 0xff)
			{
			case 1:
				// The first opcode 1 opens the first chunk at x = 1; each later one closes the
				// chunk from x up to the byte before it and moves x onto itself, so every chunk
				// begins with its own opcode 1.
				if(j == 1)
				{
					j = 0;
				}
				else
				{
					byte[] part = new byte[i - 1 - x];
					
					System.arraycopy(data, x, part, 0, part.length);
					
					partitions[p++] = part;
					
					x = i - 1;
				}
				
				// Opcode 1 carries two operand bytes, which findText reads from each chunk as a
				// 16-bit value at indexes 1 and 2.
				i += 2;

				continue;

			// Reads three-byte groups until one has its top two bits set to 10. Example: 01 02 03
			// gives 0x010203, whose top bits are 00, so reading goes on; 81 00 00 gives 0x810000,
			// and 0x810000 & 0xc00000 = 0x800000, so the run ends.
			case 8:
				while(((op = (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff) & 0xc00000) != 0x800000);

				continue;

			// Same run as opcode 8, followed by three more bytes that interpretTile reads as the
			// segment's id.
			case 9:
				while(((op = (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff) & 0xc00000) != 0x800000);

				i += 3;

				continue;

			// Five fixed bytes, then a length-prefixed text; the length counts characters, not
			// bytes.
			case 14:
				i += 5;

				count = data[i++] & 0xff;

				// A lead byte whose top three bits are 110 has one extra byte and 111 has two, so
				// only those advance i beyond the lead byte.
				for(c = 0; c < count; c++)
				{
				switch((op = data[i++] & 0xff) >>> 5)
				{
				case 6:
					++i;
					break;

				case 7:
					i += 2;
					break;
				}
				}

				continue;

			// Like opcode 14 plus a trailing three-byte id, which findChars compares with the id
			// being looked up.
			case 15:
				i += 5;

				count = data[i++] & 0xff;

				for(c = 0; c < count; c++)
				{
				switch((op = data[i++] & 0xff) >>> 5)
				{
				case 6:
					++i;
					break;

				case 7:
					i += 2;
					break;
				}
				}

				i += 3;

				continue;

			// A three-byte id comes before the text here, then nothing follows it.
			case 16:
				i += 3;

				count = data[i++] & 0xff;

				for(c = 0; c < count; c++)
				{
				switch((op = data[i++] & 0xff) >>> 5)
				{
				case 6:
					++i;
					break;

				case 7:
					i += 2;
					break;
				}
				}

				continue;

			// Opcode 17 has eight fixed operand bytes.
			case 17:
				i += 8;
				continue;

			// Four bytes, a length-prefixed text, then four more bytes; interpretTile reads these
			// in the same layout.
			case 18:
			case 19:
				i += 4;
				count = data[i++] & 0xff;

				for(c = 0; c < count; c++)
				{
				switch((op = data[i++] & 0xff) >>> 5)
				{
				case 6:
					++i;
					break;

				case 7:
					i += 2;
					break;
				}
				}

				i += 4;

				continue;

			// Opcode 20 has four fixed operand bytes.
			case 20:
				i += 4;
				continue;
			}
			}

			// The last chunk runs from x to wherever the loop stopped.
			byte[] part = new byte[i - x];

			System.arraycopy(data, x, part, 0, part.length);

			partitions[p] = part;
			
			//Create and store tile from the created segments and its key
			long key;
			TileData tile;

			// The key is taken from the top of recentKeys, so replies must arrive in the reverse
			// order of the keys that were sent; each stored tile pops one key off recentCount.
			if((tile = (TileData)tileCache.getByKey(key = mapState.recentKeys[--mapState.recentCount])) == null)
			{
				// Only a new tile adds 16 to usedBytes; reusing a cached tile goes through
				// setTileData instead.
				tile = new TileData(partitions);
				
				tileCache.usedBytes += 16;

				tileCache.putByKey(key, tile);
			}
			else tileCache.setTileData(tile, partitions);

			// Load state 3 plus currentData and ready hand the tile to the next redraw; findText
			// reads only tiles whose state is 4.
			tile.loadState = 3;
			tileCache.currentData = tile;
			tileCache.ready = true;
		}
		catch(OutOfMemoryError error)
		{
			// Out of memory is reported as code 700, any other failure as 600, and the key popped
			// before the failure stays off the stack.
			client.reportError(700, "Out of memory.", "MSG: 700");
		}
		catch (Exception e)
		{
			client.reportError(600, "Client application error.", "MSG: 600");
		}
	}

	/**
	 * Splits one reply into chunks exactly as storeTile does but only queues them; index is the
	 * reply's place in a batch of total replies, and loadQueuedTile later builds the tiles in that
	 * order.
	 */
	public final void queueTileData(byte[] data, int index, int total)
	{
		try
		{
			final byte[][] partitions = new byte[data[0] & 0xff][];
			int x = 1;
			int op = 0;
			int p = 0;
			int i = 1;
			int j = 1;
			int k = data.length;
			int count;
			int c;
			
			//Split tile data into separate segments in anticipation of upcoming data
			while(i < k)
			{
			switch(data[i++] & 0xff)
			{
			case 1:
				if(j == 1)
				{
					j = 0;
				}
				else
				{
					byte[] part = new byte[i - 1 - x];
					
					System.arraycopy(data, x, part, 0, part.length);
					
					partitions[p++] = part;
					
					x = i - 1;
				}
				
				i += 2;

				continue;

			case 8:
				while(((op = (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff) & 0xc00000) != 0x800000);

				continue;

			case 9:
				while(((op = (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff) & 0xc00000) != 0x800000);

				i += 3;

				continue;

			case 14:
				i += 5;

				count = data[i++] & 0xff;

				for(c = 0; c < count; c++)
				{
				switch((op = data[i++] & 0xff) >>> 5)
				{
				case 6:
					++i;
					break;

				case 7:
					i += 2;
					break;
				}
				}

				continue;

			case 15:
				i += 5;

				count = data[i++] & 0xff;

				for(c = 0; c < count; c++)
				{
				switch((op = data[i++] & 0xff) >>> 5)
				{
				case 6:
					++i;
					break;

				case 7:
					i += 2;
					break;
				}
				}

				i += 3;

				continue;

			case 16:
				i += 3;

				count = data[i++] & 0xff;

				for(c = 0; c < count; c++)
				{
				switch((op = data[i++] & 0xff) >>> 5)
				{
				case 6:
					++i;
					break;

				case 7:
					i += 2;
					break;
				}
				}

				continue;

			case 17:
				i += 8;
				continue;

			case 18:
			case 19:
				i += 4;
				count = data[i++] & 0xff;

				for(c = 0; c < count; c++)
				{
				switch((op = data[i++] & 0xff) >>> 5)
				{
				case 6:
					++i;
					break;

				case 7:
					i += 2;
					break;
				}
				}

				i += 4;

				continue;

			case 20:
				i += 4;
				continue;
			}
			}

			byte[] part = new byte[i - x];

			System.arraycopy(data, x, part, 0, part.length);

			partitions[p] = part;
			
			synchronized(dataLock)
			{
				 // Index 0 starts a new batch, replacing the array and rewinding pendingIndex, so
				 // callers must send index 0 first and keep every index below total.
				 if(index == 0)
				 {
					 pendingTiles = null;
					 pendingTiles = new byte[total][][];
					 pendingIndex = 0;
				 }
				 pendingTiles[index] = partitions;
			}
		}
		catch(OutOfMemoryError error)
		{
			client.reportError(700, "Out of memory.", "MSG: 700");
		}
		catch (Exception e)
		{
			client.reportError(600, "Client application error.", "MSG: 600");
		}
	}

	/**
	 * Takes the next queued chunk set, pops the top pending key and stores the tile under it, so
	 * calls must come in the order the keys sit on the stack.
	 */
	public final void loadQueuedTile()
	{
		try
		{
			byte[][] partitions = null;

			//Create and store tile from created segments
			synchronized(dataLock)
			{
				// The slot is cleared once read so the queue does not hold on to chunk arrays
				// already handed to a tile; the lock keeps the read and the increment together
				// against queueTileData.
				partitions = pendingTiles[pendingIndex];
				pendingTiles[pendingIndex++] = null;
			}

			TileData tile;
			long key;

			if((tile = (TileData)tileCache.getByKey(key = mapState.recentKeys[--mapState.recentCount])) == null)
			{
				tile = new TileData(partitions);
				
				tileCache.usedBytes += 16;

				tileCache.putByKey(key, tile);
			}
			else tileCache.setTileData(tile, partitions);
			
			//Immediately render tile if map is still current screen
			if(client.getTopScreen() == mapState)
			{
				// When rendering right away the tile's load state is left as render sets it,
				// instead of the state 3 used below.
				viewport.render(tile);
			}
			//or store tile for use in next redraw
			else
			{
				tile.loadState = 3;
				tileCache.currentData = tile;
				tileCache.ready = true;
			}
		}
		catch(OutOfMemoryError error)
		{
			client.reportError(700, "Out of memory.", "MSG: 700");
		}
		catch (Exception e)
		{
			client.reportError(600, "Client application error.", "MSG: 600");
		}
	}

	/**
	 * Splits data exactly as storeTile does but stores under the given key, without touching the
	 * pending stack, and always makes a new TileData.
	 */
	public final TileData parseTile(byte[] data, long key)
	{
		TileData tileData = null;

		try
		{
			final byte[][] partitions = new byte[data[0] & 0xff][];
			int x = 1;
			int op = 0;
			int p = 0;
			int i = 1;
			int j = 1;
			int k = data.length;
			int count;
			int c;
			
			//Split tile into segments
			while(i < k)
			{
			switch(data[i++] & 0xff)
			{
			case 1:
				if(j == 1)
				{
					j = 0;
				}
				else
				{
					byte[] part = new byte[i - 1 - x];
					
					System.arraycopy(data, x, part, 0, part.length);
					
					partitions[p++] = part;
					
					x = i - 1;
				}
				
				i += 2;

				continue;

			case 8:
				while(((op = (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff) & 0xc00000) != 0x800000);

				continue;

			case 9:
				while(((op = (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff) & 0xc00000) != 0x800000);

				i += 3;

				continue;

			case 14:
				i += 5;

				count = data[i++] & 0xff;

				for(c = 0; c < count; c++)
				{
				switch((op = data[i++] & 0xff) >>> 5)
				{
				case 6:
					++i;
					break;

				case 7:
					i += 2;
					break;
				}
				}

				continue;

			case 15:
				i += 5;

				count = data[i++] & 0xff;

				for(c = 0; c < count; c++)
				{
				switch((op = data[i++] & 0xff) >>> 5)
				{
				case 6:
					++i;
					break;

				case 7:
					i += 2;
					break;
				}
				}

				i += 3;

				continue;

			case 16:
				i += 3;

				count = data[i++] & 0xff;

				for(c = 0; c < count; c++)
				{
				switch((op = data[i++] & 0xff) >>> 5)
				{
				case 6:
					++i;
					break;

				case 7:
					i += 2;
					break;
				}
				}

				continue;

			case 17:
				i += 8;
				continue;

			case 18:
			case 19:
				i += 4;
				count = data[i++] & 0xff;

				for(c = 0; c < count; c++)
				{
				switch((op = data[i++] & 0xff) >>> 5)
				{
				case 6:
					++i;
					break;

				case 7:
					i += 2;
					break;
				}
				}

				i += 4;

				continue;

			case 20:
				i += 4;
				continue;
			}
			}

			byte[] part = new byte[i - x];

			System.arraycopy(data, x, part, 0, part.length);

			partitions[p] = part;
			
			//Create and store tile from created segments and key
			tileData = new TileData(partitions);
			
			// Each tile stored this way adds 16 to usedBytes, even if the key already had a tile.
			tileCache.usedBytes += 16;

			tileCache.putByKey(key, tileData);

			tileData.loadState = 3;
		}
		catch(OutOfMemoryError error)
		{
			client.reportError(700, "Out of memory.", "MSG: 700");
		}
		catch (Exception e)
		{
			client.reportError(600, "Client application error.", "MSG: 600");
		}

		// On any caught failure the result is null and the error has already been reported.
		return tileData;
	}

	/**
	 * Collects up to ten objects whose projected point lies in a square around (x, y): first the
	 * current session, then past sessions, favourite places, overlay items and projects, each list
	 * scanned from its last element. Once hitCount reaches 10, later matches are skipped.
	 */
	public final void collectHits(int x, int y)
	{
		// selectedIndex and labelLength are reset with the hit list, so a new tap never keeps the
		// previous choice.
		hitCount = 0;
		mapState.selectedIndex = 0;
		
		final long baseSize;
		final int zoomLevel;

		// Column 0 of the zoom row scales positions and column 1 is the right shift applied before
		// scaling.
		baseSize = viewport.zoomLevels[viewport.zoomIndex][0];
		zoomLevel = viewport.zoomLevels[viewport.zoomIndex][1];

		mapState.labelLength = 0;
		
		final SettingsStore settings;
		SessionInfo session;
		SessionInfo[] sessions;
		Favourite place;
		ProjectData[] projects;
		ProjectData project;

		//Test if user tapped a session
		if((session = (settings = client.getSettingsStore()).header) != null)
		{
			// A session's start and end serve as its x and y here.
			long testX = session.start;
			long testY = session.end;

			// A zoom level of 0 or less applies no shift, so negative levels never enlarge
			// positions.
			if(zoomLevel > 0)
			{
				testX >>= zoomLevel;
				testY >>= zoomLevel;
			}

			// (v << 16) * baseSize >> 16 equals v * baseSize while the product fits in a long.
			// Adding 32768 and subtracting originX << 16 gives the position in 1/65536 units, so x
			// and y must be passed in those units too.
			testX = (testX << 16) * baseSize >> 16;
			testX += 32768L;
			testX -= (long)viewport.originX << 16;

			testY = (testY << 16) * baseSize >> 16;
			testY += 32768L;
			testY -= (long)viewport.originY << 16;

			// Half-widths are 12 << 16 = 786432 when zoomIndex is above 15, otherwise 16 << 16 =
			// 1048576; overlay items and projects add 5 << 16 = 327680 from zoomIndex 35 upward.
			if(viewport.zoomIndex > 15)
			{
				if((x >= testX - 786432L) && (x <= testX + 786432L) && (y >= testY - 786432L) && (y <= testY + 786432L) && hitCount < 10) hits[hitCount++] = session;
			} else if((x >= testX - 1048576L) && (x <= testX + 1048576L) && (y >= testY - 1048576L) && (y <= testY + 1048576L) && hitCount < 10) hits[hitCount++] = session;
		}
		
		//Loop through recent sessions
		for(int i = (sessions = 
				settings.sessions).length - 1; i >= 0; i--)
		{
			// Null session slots are skipped; the sessions array itself is read without a check.
			if((session = sessions[i]) != null)
			{
				long testX = session.start;
				long testY = session.end;

				if(zoomLevel > 0)
				{
					testX >>= zoomLevel;
					testY >>= zoomLevel;
				}

				testX = (testX << 16) * baseSize >> 16;
				testX += 32768L;
				testX -= (long)viewport.originX << 16;

				testY = (testY << 16) * baseSize >> 16;
				testY += 32768L;
				testY -= (long)viewport.originY << 16;

				if(viewport.zoomIndex > 15)
				{
					if((x >= testX - 786432L) && (x <= testX + 786432L) && (y >= testY - 786432L) && (y <= testY + 786432L) && hitCount < 10) hits[hitCount++] = session;
				} else if((x >= testX - 1048576L) && (x <= testX + 1048576L) && (y >= testY - 1048576L) && (y <= testY + 1048576L) && hitCount < 10) hits[hitCount++] = session;
			}
		}

		//Loop through favourite places
		for(int i = (tileCache.places).length - 1; i >= 0; i--)
		{
			// Neither places nor its elements are checked for null, so TileCache must supply a
			// full array, possibly empty.
			place = tileCache.places[i];

			long testX = place.x;
			long testY = place.y;

			if(zoomLevel > 0)
			{
				testX >>= zoomLevel;
				testY >>= zoomLevel;
			}

			testX = (testX << 16) * baseSize >> 16;
			testX += 32768L;
			testX -= (long)viewport.originX << 16;

			testY = (testY << 16) * baseSize >> 16;
			testY += 32768L;
			testY -= (long)viewport.originY << 16;

			if(viewport.zoomIndex > 15)
			{
				if((x >= testX - 786432L) && (x <= testX + 786432L) && (y >= testY - 786432L) && (y <= testY + 786432L) && hitCount < 10) hits[hitCount++] = place;
			} else if((x >= testX - 1048576L) && (x <= testX + 1048576L) && (y >= testY - 1048576L) && (y <= testY + 1048576L) && hitCount < 10) hits[hitCount++] = place;
		}

		//Loop through overlay labels
		for(int i = (tileCache.overlayItems != null ? tileCache.overlayItems.length : 0) - 1; i >= 0; i--)
		{
			// A null overlay list counts as empty through the length 0 chosen in the loop header.
			PoiItem label = tileCache.overlayItems[i];

			long testX = label.lat;
			long testY = label.lon;

			if(zoomLevel > 0)
			{
				testX >>= zoomLevel;
				testY >>= zoomLevel;
			}

			testX = (testX << 16) * baseSize >> 16;
			testX += 32768L;
			testX -= (long)viewport.originX << 16;

			testY = (testY << 16) * baseSize >> 16;
			testY += 32768L;
			testY -= (long)viewport.originY << 16;

			//The highest zoom levels use a smaller hit area
			if(viewport.zoomIndex >= 35)
			{
				if((x >= testX - 327680L) && (x <= testX + 327680L) && (y >= testY - 327680L) && (y <= testY + 327680L) && hitCount < 10) hits[hitCount++] = label;
			} else if(viewport.zoomIndex > 15)
			{
				if((x >= testX - 786432L) && (x <= testX + 786432L) && (y >= testY - 786432L) && (y <= testY + 786432L) && hitCount < 10) hits[hitCount++] = label;
			} else if((x >= testX - 1048576L) && (x <= testX + 1048576L) && (y >= testY - 1048576L) && (y <= testY + 1048576L) && hitCount < 10) hits[hitCount++] = label;
		}

		//Loop through projects
		for(int i = ((projects = client.getSettingsStore().projects) != null ? projects.length : 0) - 1; i >= 0; i--)
		{
			// A project's version and count serve as its x and y.
			project = projects[i];

			long testX = project.version;
			long testY = project.count;

			if(zoomLevel > 0)
			{
				testX >>= zoomLevel;
				testY >>= zoomLevel;
			}

			testX = (testX << 16) * baseSize >> 16;
			testX += 32768L;
			testX -= (long)viewport.originX << 16;

			testY = (testY << 16) * baseSize >> 16;
			testY += 32768L;
			testY -= (long)viewport.originY << 16;

			if(viewport.zoomIndex >= 35)
			{
				if((x >= testX - 327680L) && (x <= testX + 327680L) && (y >= testY - 327680L) && (y <= testY + 327680L) && hitCount < 10) hits[hitCount++] = project;
			} else if(viewport.zoomIndex > 15)
			{
				if((x >= testX - 786432L) && (x <= testX + 786432L) && (y >= testY - 786432L) && (y <= testY + 786432L) && hitCount < 10) hits[hitCount++] = project;
			} else if((x >= testX - 1048576L) && (x <= testX + 1048576L) && (y >= testY - 1048576L) && (y <= testY + 1048576L) && hitCount < 10) hits[hitCount++] = project;
		}
	}

	/**
	 * Finds the label under screen point (x, y) on the visible tiles at the current level. It
	 * returns true with text set when one is found and false otherwise, and restores the
	 * renderer's bounds to the full view on every return.
	 */
	public final boolean findText(int x, int y)
	{
		// out holds the hit-test result: [0] is 1 on a hit, [1] the chunk index, [2] the opcode
		// offset, [5] the chunk's 16-bit value, and [6] a label id or -1.
		final int[] out = {0, 0, 0, 0, 0, 0, 0};
		final Graphics2 graphics = renderContext.getRenderer();

		// k and l are the last visible pixel column and row.
		final int k = renderContext.getViewWidth() - 1;
		final int l = renderContext.getViewHeight() - 1;

		final int m = viewport.scaleDenom;
		final int n = viewport.originX;
		final int o = viewport.originY;
		// Integer division truncates toward zero, so negative origins need a step down to get
		// floor. Example: originX = -10 and scaleDenom = 256 give -10 / 256 = 0, the remainder is
		// not zero, so startX = -1.
		int startX = n / m;

		if((n < 0) && (n % m != 0)) startX--;

		int startY = o / m;

		if((o < 0) && (o % m != 0)) startY--;

		final int right = n + k;
		int endX = right / m;

		if((right < 0) && (right % m != 0)) endX--;

		final int bottom = o + l;
		int endY = bottom / m;

		if((bottom < 0) && (bottom % m != 0)) endY--;

		//Calculate the screen position of the first visible tile
		final int firstX = startX * m - n;

		// Continuing the example, the first tile starts at -1 * 256 + 10 = -246, that is 246
		// pixels left of the screen edge.
		int x0 = firstX;
		int y0 = startY * m - o;

		//Loop through parsed tiles in viewport
		for(int tileY = startY; tileY <= endY; tileY++)
		{
			for(int tileX = startX; tileX <= endX; tileX++)
			{
				final TileData data = (TileData)tileCache.getTile(tileX, tileY, viewport.zoomLevels[viewport.zoomIndex][1]);

				// Clips drawing and hit-testing to this tile's square intersected with the view.
				graphics.setBounds(x0 > 0 ? x0 : 0, y0 > 0 ? y0 : 0, x0 + viewport.scaleDenom - 1 < k ? x0 + viewport.scaleDenom - 1 : k, y0 + viewport.scaleDenom - 1 < l ? y0 + viewport.scaleDenom - 1 : l);

				// Tiles that are missing or not in state 4 are skipped but still advance x0.
				if((data != null) && (data.loadState == 4))
				{
					//Find the segment of the tile occupying the tapped position
					out[0] = out[1] = out[2] = out[3] = out[4] = out[5] = 0;

					// -1 marks no id, so the id lookup below runs only when a hit segment supplied
					// one.
					out[6] = -1;

					// text is cleared before each tile's scan so that a value left from an earlier
					// call cannot count as a hit.
					text = null;

					for(int a = data.chunks.length - 1; a >= 0; a--)
					{
						// The 16-bit value after each chunk's leading opcode 1 decides whether the
						// chunk is hit-tested.
						final int layer = (data.chunks[a][1] & 0xff) << 8 | data.chunks[a][2] & 0xff;

						// Chunks are tested from last to first, and only those with values 4 to
						// 303 or 380 to 435; 304 to 379 are the label chunks searched by
						// findChars.
						if((layer > 3 && layer < 304) || (layer > 379 && layer <= 435)) interpretTile(x0, y0, data.chunks[a], x, y, out);

						if(out[0] == 1)
						{
							out[1] = a;
							out[5] = layer;

							break;
						}
					}

					//If tapped segment was a label, find its text by its id on this tile or neighbouring tiles
					if(out[0] == 1)
					{
						char[] array;

						// A hit segment that carries an id gets its text from a label chunk, first
						// on this tile, then on the 3 by 3 block of tiles around it.
						if(out[6] >= 0)
						{
							array = findChars(data, out[6]);

							if(array == null)
							{
								// The inner break leaves only the column loop, so the row loop
								// checks array again to stop.
								for(int e = tileY - 1; e <= tileY + 1; e++)
								{
									for(int a = tileX - 1; a <= tileX + 1; a++)
									{
										TileData tile2;

										if(((tile2 = (TileData)tileCache.getTile(a, e, viewport.zoomLevels[viewport.zoomIndex][1])) != null) && (tile2.loadState == 4) && (array = findChars(tile2, out[6])) != null) break;
									}

									if(array != null) break;
								}
							}

							if(array != null)
							{
								text = array;

								graphics.setBounds(0, 0, renderContext.getViewWidth() - 1, renderContext.getViewHeight() - 1);

								return true;
							}
						}
						else if(text != null)
						{
							// Without an id, the text was decoded straight from the segment by
							// interpretTile.
							graphics.setBounds(0, 0, renderContext.getViewWidth() - 1, renderContext.getViewHeight() - 1);

							return true;
						}

						// A hit whose text cannot be found ends the search with false; later tiles
						// are not tried.
						graphics.setBounds(0, 0, renderContext.getViewWidth() - 1, renderContext.getViewHeight() - 1);

						return false;
					}
				}

				x0 += m;
			}

			x0 = firstX;
			y0 += m;
		}

		// No tile was hit, so the full-view bounds are restored before returning false.
		graphics.setBounds(0, 0, renderContext.getViewWidth() - 1, renderContext.getViewHeight() - 1);

		return false;
	}

	/**
	 * Walks one chunk's opcodes from the tile's screen corner (startX, startY) and hit-tests each
	 * drawable segment against (x, y) through the renderer. Style opcodes set the scale and choose
	 * between path and curve tests; the first hit fills out and returns at once.
	 */
	private void interpretTile(int startX, int startY, byte[] data, int x, int y, int[] out)
	{
		final int i = data.length;
		int j = 0;
		int k = 0;
		int m = 0;
		int n = startX;
		int ox = startY;
		byte op = 0;
		final Graphics2 graphics = renderContext.getRenderer();

		//Loop through segment to find a layer styling within the tapped position
		while(j < i)
		{
		switch((op = data[j++]) & 0xff)
		{
		case 1:
			// The two bytes after opcode 1 index the style tables: pixelBytes[m] gives the style
			// type, and pixels holds four ints per style, of which the second, at (m << 2) + 1, is
			// passed to the renderer.
			m = (data[j++] & 0xff) << 8 | data[j++] & 0xff;

			int[] pixels = viewport.getPixels();
			byte[] pixelBytes;

			// Types 30 to 32 switch opcodes 8 and 9 to the path test and 52 back to the curve
			// test; 20 to 22 pick a zoom-based scale below and also reset to curves; any other
			// type leaves the current choice.
			switch((pixelBytes = viewport.getPixelBytes())[m])
			{
			case 20:
			case 21:
				graphics.setScaleForLevel(pixels[(m << 2) + 1], viewport.zoomIndex);
				break;

			case 22:
				break;

			case 30:
			case 31:
			case 32:
				k = 1;

				continue;

			case 52:
				graphics.setScale(pixels[(m << 2) + 1]);

				k = 0;

				continue;

			default:
				continue;
			}

			// zoomIndex 38 to 46 uses the inset form; any other level uses the zoom-adjusted
			// scale.
			if((viewport.zoomIndex > 37) && (viewport.zoomIndex < 47)) graphics.setScaleAndInset(pixels[(m << 2) + 1], false);
			else graphics.setScaleAdjusted(pixels[(m << 2) + 1], false, viewport.zoomIndex);

			k = 0;

			continue;

		case 8:
			// m keeps the offset of the opcode byte itself, which becomes out[2] on a hit.
			m = j - 1;

			// Both renderer calls return the index after the segment's data, so j stays aligned
			// with the stream.
			if(k == 1) j = graphics.renderCompressedPath(n << 16, ox << 16, data, j, x, y, out);
			else j = graphics.renderCompressedCurve(n << 16, ox << 16, data, j, x, y, out);

			//If tapped position matches segment include its styling and id reference
			if(out[0] == 1)
			{
				out[2] = m;

				return;
			}

			continue;

		case 9:
			m = j - 1;

			if(k == 1) j = graphics.renderCompressedPath(n << 16, ox << 16, data, j, x, y, out);
			else j = graphics.renderCompressedCurve(n << 16, ox << 16, data, j, x, y, out);

			if(out[0] == 1)
			{
				out[2] = m;
				// The three-byte id after an opcode 9 segment is read only on a hit; on a miss it
				// is skipped whole.
				out[6] = (data[j++] & 0xff) << 16 | (data[j++] & 0xff) << 8 | data[j] & 0xff;

				return;
			}

			j += 3;
			continue;

		case 17:
			m = j - 1;

			// The four bytes after an opcode 17 path are skipped even on a hit, before returning.
			j = graphics.hitTestPath(n << 16, ox << 16, data, j, x, y, viewport.zoomIndex, out);
			j += 4;

			if(out[0] == 1)
			{
				out[2] = m;

				return;
			}

			continue;

		case 18:
		{
			m = j - 1;

			j = graphics.hitTestPath(n << 16, ox << 16, data, j, x, y, viewport.zoomIndex, out);

			if(out[0] == 1)
			{
				out[2] = m;

				// Decodes the label text: a lead byte with top bits 110 joins its low five bits
				// with six bits of the next byte. Example: C3 A9 gives (3 << 6) | 0x29 = 0xE9.
				char[] array = new char[data[j++] & 0xff];

				for(int c = 0; c < array.length; ++c)
				{
				int ch;
				switch((ch = data[j++] & 0xff) >>> 5)
				{
				case 6:
					array[c] = (char)((ch & 0x1f) << 6 | data[j++] & 0xff & 0x3f);
					continue;

				case 7:
					array[c] = (char)((ch & 0xf) << 12 | (data[j++] & 0xff & 0x3f) << 6 | data[j++] & 0xff & 0x3f);
					continue;

				default:
					// Any other lead byte is one character, masked to seven bits.
					array[c] = (char)(ch & 0x7f);
					continue;
				}
				}

				text = array;

				return;
			}

			//Skip the label text
			final int count = data[j++] & 0xff;

			for(int c = 0; c < count; c++)
			{
			switch((data[j++] & 0xff) >>> 5)
			{
			case 6:
				++j;
				break;

			case 7:
				j += 2;
				break;
			}
			}

			// The four bytes after the skipped text end opcode 18, matching the layout storeTile
			// skips.
			j += 4;

			continue;
		}

		case 19:
		{
			m = j - 1;

			j = graphics.hitTestPath(n << 16, ox << 16, data, j, x, y, viewport.zoomIndex, out);

			if(out[0] == 1)
			{
				out[2] = m;

				char[] array = new char[data[j++] & 0xff];

				for(int c = 0; c < array.length; ++c)
				{
				int ch;
				switch((ch = data[j++] & 0xff) >>> 5)
				{
				case 6:
					array[c] = (char)((ch & 0x1f) << 6 | data[j++] & 0xff & 0x3f);
					continue;

				case 7:
					array[c] = (char)((ch & 0xf) << 12 | (data[j++] & 0xff & 0x3f) << 6 | data[j++] & 0xff & 0x3f);
					continue;

				default:
					array[c] = (char)(ch & 0x7f);
					continue;
				}
				}

				text = array;

				return;
			}

			//Skip the label text
			final int count = data[j++] & 0xff;

			for(int c = 0; c < count; c++)
			{
			switch((data[j++] & 0xff) >>> 5)
			{
			case 6:
				++j;
				break;

			case 7:
				j += 2;
				break;
			}
			}

			j += 4;
			continue;
		}

		default:
			continue;
		}
		}
	}

	/**
	 * Searches a tile's label chunks for the text whose id equals id and returns it, or null when
	 * no chunk has it. Only opcodes 15 and 16 carry ids; the others are skipped with the same
	 * operand sizes storeTile uses.
	 */
	private static char[] findChars(TileData tile, int id)
	{
		char[] array;
		int b;

		//Loop through all label segments for the text with the given id and return it
		for(int i = 0, k = tile.chunks.length; i < k; ++i)
		{
			b = (tile.chunks[i][1] & 0xff) << 8 | tile.chunks[i][2] & 0xff;

			// Only chunks whose 16-bit value is 304 to 379 hold labels, which is exactly the range
			// findText leaves out of hit-testing.
			if((b < 304) || (b > 379)) continue;

			byte[] segment = tile.chunks[i];
			// Index 3 skips the chunk's leading opcode 1 and its two bytes.
			int j = 3;
			int l = segment.length;
			byte op = 0;
			int m;
			int n;
			int o;

			while(j < l)
			{
			switch((op = segment[j++]) & 0xff)
			{
			// Opcode 14 text has no id, so it is skipped.
			case 14:
				j += 5;

				n = segment[j++] & 0xff;

				for(m = 0; m < n; m++)
				{
				switch((o = segment[j++] & 0xff) >>> 5)
				{
				case 6:
					++j;
					break;

				case 7:
					j += 2;
					break;
				}
				}

				continue;

			// Opcode 15 keeps its id after the text, so the text must be decoded before the id can
			// be compared; the first match wins.
			case 15:
				j += 5;

				array = new char[segment[j++] & 0xff];

				for(m = 0; m < array.length; ++m)
				{
				switch((o = segment[j++] & 0xff) >>> 5)
				{
				case 6:
					array[m] = (char)((o & 0x1f) << 6 | segment[j++] & 0xff & 0x3f);
					continue;

				case 7:
					array[m] = (char)((o & 0xf) << 12 | (segment[j++] & 0xff & 0x3f) << 6 | segment[j++] & 0xff & 0x3f);
					continue;

				default:
					array[m] = (char)(o & 0x7f);
					continue;
				}
				}

				if(id == ((segment[j++] & 0xff) << 16 | (segment[j++] & 0xff) << 8 | segment[j++] & 0xff)) return array;

				continue;

			// Opcode 16 keeps its id before the text.
			case 16:
				n = (segment[j++] & 0xff) << 16 | (segment[j++] & 0xff) << 8 | segment[j++] & 0xff;

				array = new char[segment[j++] & 0xff];

				for(m = 0; m < array.length; ++m)
				{
				switch((o = segment[j++] & 0xff) >>> 5)
				{
				case 6:
					array[m] = (char)((o & 0x1f) << 6 | segment[j++] & 0xff & 0x3f);
					continue;

				case 7:
					array[m] = (char)((o & 0xf) << 12 | (segment[j++] & 0xff & 0x3f) << 6 | segment[j++] & 0xff & 0x3f);
					continue;

				default:
					array[m] = (char)(o & 0x7f);
					continue;
				}
				}

				if(id == n) return array;

				continue;

			case 17:
				j += 8;
				continue;

			case 18:
			case 19:
				j += 4;

				n = segment[j++] & 0xff;

				for(m = 0; m < n; m++)
				{
				switch((o = segment[j++] & 0xff) >>> 5)
				{
				case 6:
					++j;
					break;

				case 7:
					j += 2;
					break;
				}
				}

				j += 4;

				continue;

			// Other opcodes are skipped one byte at a time, as in storeTile.
			default:
				continue;
			}
			}
		}

		return null;
	}

	/**
	 * Number of valid entries at the front of hits; entries past it may still hold objects from an
	 * earlier tap.
	 */
	public int hitCount;

	/**
	 * Holds session, place, overlay item and project objects alike, so readers must check each
	 * entry's type.
	 */
	public Object[] hits;
	
	//Text of the label found by findText
	public char[] text;
	
	//Tile segments queued by queueTileData
	private byte[][][] pendingTiles;

	private MapScreen mapState;

	private LocationMapView viewport;

	private TileCache tileCache;

	private MainController client;

	/**
	 * Guards pendingTiles and pendingIndex between queueTileData and loadQueuedTile.
	 */
	private final Object dataLock;

	private GameScreen renderContext;
	
	/**
	 * Slot in pendingTiles that loadQueuedTile reads next; index 0 in queueTileData sets it back
	 * to zero.
	 */
	private int pendingIndex;
	
	/**
	 * Resends made by onSelectIndex for the current request, from 0 to 3.
	 */
	private int retries;
}
