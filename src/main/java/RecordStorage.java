import javax.microedition.rms.RecordStore;

/**
 * Keys and values are parallel arrays, loaded lazily on first access and saved together as one
 * record.
 */
public final class RecordStorage
{
	private static byte[][] keys;
	private static byte[][] values;
	
	
	/**
	 * Record 1 holds a count byte, then for each entry the key length, key bytes, value length and
	 * value bytes. For example, key "ab" with value {5} gives [1,2,'a','b',1,5]. Any failure,
	 * including a missing store, leaves empty arrays.
	 */
	private static void loadFromStore()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore( "rms", false );

			// read everything from RS...
			byte[] data = rs.getRecord( 1 );
			int i, pos = 1;
			
			// create map arrays for keys and values
			
			i = data[0] & 0xff;
			keys = new byte[ i ][];
			values = new byte[ i ][];

			// Fills from the last index down, the same order saveToStore writes.
			while( --i >= 0 )
			{
				// Lengths are read as unsigned bytes, so the entry count and each length must stay
				// within 0..255.
				int size = data[ pos++ ] & 0xff;
				keys[ i ] = new byte[ size ];
				System.arraycopy( data, pos, keys[ i ], 0, size );
				pos += size;
				size = data[ pos++ ] & 0xff;
				values[ i ] = new byte[ size ];
				System.arraycopy( data, pos, values[ i ], 0, size );
				pos += size;
			}
			rs.closeRecordStore();
		}
		catch ( Exception e )
		{
			// no data stored - create new arrays
			keys = new byte[0][];
			values = new byte[0][];
			closeQuietly( rs );
		}
	}



	/**
	 * Save key/value pairs to the record store "rms"
	 *
	 */

	public static void saveToStore()
	{
		RecordStore rs = null;
		try
		{
			// One byte for the count, plus two length bytes per entry.
			int size = 1;
			
			int i = keys.length;
			while( --i >= 0 )
			{
				size += 2 + keys[ i ].length + values[ i ].length;
			}
			
			byte[] data = new byte[ size ];
			data[ 0 ] = ( byte ) keys.length;
			i = keys.length;
			int pos = 1;
			while( --i >= 0 )
			{
				data[ pos++ ] = ( byte ) keys[ i ].length;
				System.arraycopy( keys[ i ], 0, data, pos, keys[ i ].length );
				pos += keys[ i ].length;
				data[ pos++ ] = ( byte ) values[ i ].length;
				System.arraycopy( values[ i ], 0, data, pos, values[ i ].length );
				pos += values[ i ].length;
			}
			
			// save the rms
			rs = RecordStore.openRecordStore( "rms", true );
			
			// The first save adds the record as record 1; later saves overwrite it.
			if ( rs.getNumRecords() == 0 )
			{
				rs.addRecord( data, 0, size );
			}
			else
			{
				rs.setRecord( 1, data, 0, size );
			}
			
			rs.closeRecordStore();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			closeQuietly( rs );
		}
	}

	private static void closeQuietly( RecordStore rs )
	{
		try
		{
			if ( rs != null )
			{
				rs.closeRecordStore();
			}
		}
		catch ( Exception e )
		{
		}
	}


	/**
	 * A null value removes the key. An existing key gets its value replaced; otherwise the pair is
	 * appended. Changes stay in memory until saveToStore is called.
	 */
	public static void putEntry( String key, byte[] val )
	{
		// Initialize key and value arrays if required
		if ( keys == null )
		{
			loadFromStore();
		}
		
		// search for key
		int i;
		byte[] keyBytes = key.getBytes();
		int len = keyBytes.length;
		
		i = keys.length;
		System.out.println( "i " + i );
		
		while( --i >= 0 )
		{
			if ( (len == keys[i].length) )
			{
				
				// equal length keys, compare bytes from last to first
				int j = len;
				while( --j >= 0 && (keyBytes[ j ] == keys[i][j]) )
				{
				}
				
				// if all equal (-1) then conclude that we found the matching key
				if ( j < 0 )
				{
					break;
				}
			}
		}
		
		if ( i >= 0 )
		{
			// at this point, we know that we have a key stored for this index; now remove/replace it...
			if ( val != null )
			{
				// replace it...
				values[ i ] = val;
			}
			else
			{
				// copy all key and values arrays except for the given...
				int n = keys.length;
				byte[][] newkeys = new byte[ n - 1 ][];
				byte[][] newvalues = new byte[ n - 1 ][];
				
				// Walks backwards, so the remaining entries end up in reverse order; lookups do
				// not depend on order.
				for( int j = 0 ; --n >= 0 ; )
				{
					if ( n != i )
					{
						newkeys[ j ] = keys[ n ];
						newvalues[ j++ ] = values[ n ];
					}
				}
				keys = newkeys;
				values = newvalues;
			}
		}
		else if ( val != null )
		{
			// no key found - add new entry
			i = keys.length;
			byte[][] newkeys = new byte[ i + 1 ][];
			byte[][] newvalues = new byte[ i + 1 ][];
			newvalues[ i ] = val;
			newkeys[ i ] = keyBytes;
			for( --i; i >= 0; --i )
			{
				newkeys[ i ] = keys[ i ];
				newvalues[ i ] = values[ i ];
			}
			keys = newkeys;
			values = newvalues;
		}
	}


	/**
	 * Returns the stored array itself, or null when the key is absent.
	 */
	public static byte[] getEntry( String key )
	{
		// load the arrays if required...
		if ( keys == null )
		{
			loadFromStore();
		}
		
		// lookup the entry
		byte[] keyBytes = key.getBytes();
		int i, len = keyBytes.length;
		i = keys.length;
		
		while( --i >= 0 )
		{
			if ( len == keys[i].length )
			{
				int j = len;
				while( --j >= 0 && keyBytes[ j ] == keys[i][j] )
				{
				}
				if ( j < 0 )
				{
					// found, return data (the values[] array)
					return values[ i ];
				}
			}
		}
		
		// not found, return null
		return null;
	}
	
}
