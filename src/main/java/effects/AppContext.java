/*
 * Static helpers for the app: SharedPreferences reads and writes through an Activity, byte writes
 * into the app's private files directory, whole-stream reads of assets and files, and a
 * little-endian offset-table reader. The file helpers use the static appContext rather than their
 * context argument, so BaseApplication.onCreate must set it before any of them run. The AppState
 * stored by setState is the one ItemClickListener and PurchaseObserver fetch through getState to
 * reach the board. readAll reuses one static buffer and chunk array, so its calls, including those
 * made by fileReadAsset, must not overlap across threads.
 */
package effects;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Static helpers for preferences, app file storage and assets.
 */
public class AppContext {
	
    private static final ByteArrayOutputStream buffer = new ByteArrayOutputStream(5*1024);
    private static final byte data[] = new byte[1024];
	private static AppState app = null;
	public static Context appContext;
	private static Vibrator vibrator = null;
    
    /**
     * Mode 0 is MODE_PRIVATE. The context must be an Activity or the cast throws; any exception is
     * logged and then rethrown to the caller.
     */
    public static void savePreferenceRaw(final Context context, final String pref, final String name, final String data) {
        try {
		    final SharedPreferences.Editor editor = (((Activity)context).getSharedPreferences(pref, 0)).edit();
		    editor.putString(name, data);
		    editor.commit();
        } catch (final Exception e) {
            Log.e("Utility", "484:" + e);
            throw e;
        }
	}
    
    /**
     * A key that was never saved yields the empty string, while failures are logged and rethrown
     * rather than turned into that default.
     */
    public static String retrievePreferenceRaw(final Context context, final String pref, final String name){
    	String ret = "";
        try {
	    	ret = (((Activity)context).getSharedPreferences(pref, 0)).getString(name,"");
        } catch (final Exception e) {
            Log.e("Utility", "500:" + e);
            throw e;
        }
        return ret;
    }
    
    /**
     * Keeps the last length characters of sixteen zeros followed by the decimal number: padLeft(4,
     * 7) gives "0007", padLeft(2, 123) keeps only "23", and padLeft(4, -5) gives "00-5". A length
     * above 16 plus the digit count throws StringIndexOutOfBoundsException.
     */
    public static String padLeft(final int length, final int number) {
    	final String str = "0000000000000000" + number;
		return str.substring(str.length() - length, str.length());
    }
    
    /**
     * Reads entry idx of a table at baseOffset (a 16-bit entry count followed by
     * 8-byte entries) and returns its 32-bit offset, relative to the end of the table.
     */
    public static int readOffset(final byte[] data, final int idx, final int baseOffset) 
    {
    	// Example: baseOffset 10 and count 3 put the table's end at 10 + 2 + 3*8 = 36. Entry 1
    	// starts at 10 + 2 + 8 = 20, and if its first four bytes hold 100 the result is 136. The
    	// remaining four bytes of each entry are not read.
    	final int count = (data[baseOffset] & 0xFF) + ((data[baseOffset + 1] & 0xFF) << 8);
    	return ((((((((data[((idx)<<3) + 2 + baseOffset +0] &0xFF))+
			    				((data[((idx)<<3) + 2 + baseOffset +1] &0xFF)<<8)) +
			    				((data[((idx)<<3) + 2 + baseOffset +2] &0xFF)<<16)) +
			    				((data[((idx)<<3) + 2 + baseOffset +3] &0xFF)<<24)) +
			    			((count << 3) + 2) + baseOffset)));
    }
    
    
	public static AppState getState() {
		return app;
	}
	
	public static void setState(final AppState state) {
		app = state;
	}
	
	private static int lastRead;
	public static boolean writeAt(final String file, final byte[] data,
			final int offset, final int length, final int pos,
			final boolean internal) {
		// Length is clamped to the bytes available after offset, and false is returned when
		// nothing is left. Mode "rw" creates a missing file, and seeking past the end grows it.
		int len = length;
		boolean ok = true;
	    if (offset + len > data.length) {
	        len = data.length - offset;
	    }
	    if (len <= 0) return false;
	    
	    RandomAccessFile out = null;
	    
	    try {
	    	final File directory = appContext.getFilesDir();
		    final File f = new File(directory, file);
	        out = new RandomAccessFile(f, "rw");
	        out.seek(pos);
	        out.write(data, offset, len);
	    } catch (final Exception e) {
	    	ok = false;
	    } finally {
	        if (out != null) {
	            try {
	                out.close();
	            } catch (final IOException e) {
	                // Ignore
	            }
	        }
	    }
		return ok;
	}
	
	public static boolean writeFile(final Context context,
			final String file, final byte[] data, final boolean internal) {
	    OutputStream out = null;
	    boolean ok = true;
	    
	    try {
	    	final File directory = appContext.getFilesDir();
		    final File f = new File(directory, file);
		    // FileOutputStream truncates an existing file, so afterwards it holds exactly data;
		    // any failure returns false instead of throwing.
		    out = new FileOutputStream(f);
	        out.write(data, 0, data.length);
	        out.flush();
	    } catch (final Exception e) {
	    	ok = false;
	    } finally {
	        if (out != null) {
	            try {
	                out.close();
	            } catch (final IOException e) {
	                // Ignore
	            }
	        }
	    }
	    return ok;
	}
	
	public static boolean deleteFileQuietly(final Context context,
			final String file) {
		// The same name is removed from the external storage root when it is mounted, then from
		// internal storage; only the internal deletion decides the result.
		final boolean sdCardAvail = Environment
				.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED);
		if (sdCardAvail) {
			try {
				new File(Environment.getExternalStorageDirectory(), file).delete();
			} catch (final Exception e) {
				// Ignore
			}
		}
		boolean ok = false;
		try {
			ok = context.deleteFile(file);
		} catch (final Exception e) {
			Log.e("Utility", "77:" + e);
		}
		return ok;
	}

	public static final byte[] readAll(final InputStream inStream)
			throws IOException {
	    // Copies the stream in 1 KB chunks into the shared buffer, then closes the stream.
	    buffer.reset();
	    while ((lastRead = inStream.read(data)) != -1) {
	        buffer.write(data, 0, lastRead);
	    }
	    inStream.close();
	    return buffer.toByteArray();
	}
	
	public static boolean fileAssetExists(final Context context, final String filename) {
		boolean exists = true;
	    try {
	        final InputStream in = context.getAssets().open(filename);
	        in.close();
	    } catch (final IOException e) {
	        exists = false;
	    }
	    return exists;
	}
	
	public static byte[] fileReadAsset(final Context context, final String file) {
		// save.bin is copied from the assets into the files directory on first use and read from
		// there afterwards, so later writes to that file are what reads return. If the copy fails,
		// no file exists, FileInputStream throws and null is returned. Other names are read
		// straight from the assets.
		if (file.equals("save.bin")) {
	        try {
	        	final File directory = appContext.getFilesDir();
			    final File savefile = new File(directory, file);
	        	if(!savefile.exists()) {
	                final InputStream inStream = context.getAssets().open(file);
	                AppContext.writeFile(context,file,AppContext.readAll(inStream),true);
	        	}
	        	final File saveFinal = new File(directory, file);
	            return AppContext.readAll(new FileInputStream(saveFinal));
	        } catch (final IOException e) {
	            e.printStackTrace();
	        }
	    } else {
	        try {
	            final InputStream inStream = context.getAssets().open(file);
	            return AppContext.readAll(inStream);
	        } catch (final IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return null;
	}
	
	public static byte[] makeFlagBytes(final String flag) {
	    return new byte[]{(byte)0x31};
	}
	
	public static byte[] fileReadAssetBytes(final Context context, final String file) {
		return AppContext.fileReadAsset(context,file);
	}

}
