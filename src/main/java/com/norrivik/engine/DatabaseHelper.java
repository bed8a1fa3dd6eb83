/*
 * Keeps game files and encrypted payment records in one SQLite database with two tables: fs holds
 * a blob body keyed by a lowercased path, and tmp holds encrypted payment descriptions addressed
 * by SQLite's rowid. When the database is first created, files under the app's ToyDefense folder
 * on external storage are imported and then deleted. Path lookups ignore case, and payment rows
 * pass through Cipher with its default key. Most methods are synchronized on the single lazily
 * created instance, which also serializes their use of the shared Cipher.
 */
package com.norrivik.engine;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.norrivik.payment.openiab.PaymentDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Callback for forEachFile that receives each stored path and its content. An IOException it
	 * throws is reported, and the iteration goes on.
	 */
	public static interface IDbFileProcessor {
		public void process(String path, byte[] data) throws IOException;
	}

	/**
	 * Decides which payment descriptions getPaymentDescriptions keeps; returning true keeps the
	 * object.
	 */
	public interface IObjectFilter {
		boolean filter(Object o);
	}
	
    private static DatabaseHelper mInstance;

    /**
     * Raising this runs onUpgrade on existing databases, which only adds the tmp table if it is
     * absent.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "fs";

    private static final String TRANSACTIONS_TABLE_NAME = "tmp";
    private static final String TABLE_NAME = "fs";
    private static final String PATH = "path";
    private static final String CONTENT = "content";

    private static final String ROWID = "ROWID";
    
    private static final String[] PATH_COLUMN = {PATH};
    private static final String[] CONTENT_COLUMN = {CONTENT}; 
    private static final String[] ROWID_CONTENT_COLUMNS = {ROWID, CONTENT}; 
    private static final String[] ALL_COLUMNS = {PATH, CONTENT}; 
    
	/**
	 * Synchronized so that two threads can't each construct an instance. The first caller's
	 * Context is kept for the instance's whole life.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
	    if (mInstance == null) {
	         mInstance = new DatabaseHelper(context);
	    }
	    return mInstance;
	}

    private final Context mContext;
    
    private DatabaseHelper(final Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		try {
			Locale curLoc = Locale.getDefault();
			// The default locale is English only while the database is opened, which is when
			// onCreate or onUpgrade run. If opening throws, the restore is skipped and English
			// stays the default.
			Locale.setDefault(Locale.ENGLISH);
			getReadableDatabase();
			Locale.setDefault(curLoc);
		} catch(Exception e) {
			Error.processException(e);
		}    			
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// path is the primary key, so two files with the same lowercased path can't both be
			// inserted. Errors from either CREATE are ignored.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + PATH + " TEXT PRIMARY KEY," + CONTENT + " BLOB);");
		} catch (Exception e) {}  // Table already exists
		try {
			db.execSQL(String.format("CREATE TABLE %s (%s BLOB);", TRANSACTIONS_TABLE_NAME, CONTENT));
		} catch (Exception e) {}
		moveFilesToDb(db);
	}

	synchronized void moveFilesToDb(SQLiteDatabase db) {
		// File.list() returns null when this folder doesn't exist, and moveToDb treats that as
		// nothing to import.
		final String path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + mContext.getPackageName() + "/ToyDefense/";
		moveToDb(db, new File(path).list(), "", path);
	}
	
	public synchronized void moveFilesToDb() {
		moveFilesToDb(getWritableDatabase());
	}

	private synchronized void moveToDb(SQLiteDatabase db, String[] files, String subPath, String defaultPath) {
		if (files == null) return;
		try {
			for(String s : files) {
				// subPath carries the folder prefix relative to the root, so root/Saves/Slot1.dat
				// is stored under the key saves/slot1.dat.
				final String path = subPath + s; 
				File f = new File(defaultPath + path);
				if (f.isFile()) {
					try {
					FileInputStream fis = new FileInputStream(f);
					byte[] data = new byte[(int) f.length()];
					fis.read(data);
					fis.close();
					ContentValues cv = new ContentValues(); 
					cv.put(PATH, path.toLowerCase());
					cv.put(CONTENT, data);
					// The source file is deleted only after a successful insert. A failed insert,
					// such as one for a path already in the table, leaves the file on disk.
					if (db.insert(TABLE_NAME, PATH, cv) != -1)
						f.delete();
					} catch (Exception e) {
						System.out.println(e);
					}
				}
				else {
					// directory
					moveToDb(db, f.list(), path + "/", defaultPath);		
					// File.delete removes a directory only when it is empty, so a folder holding
					// files that failed to import stays.
					f.delete();
				}
			}
		} catch (Exception e) {
			Error.processException(e);
		}
	}    
    
    public class IdAndObjectPair {
        public int id;
        public byte[] obj;
        
        public IdAndObjectPair(int id, byte[] obj) {
            this.id = id;
            this.obj = obj;
        }
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// An upgrade only ensures the tmp table exists; fs rows are kept unchanged.
			db.execSQL(String.format("CREATE TABLE %s (%s BLOB);", TRANSACTIONS_TABLE_NAME, CONTENT));
		} catch (Exception e) {}  // Table already exists
		
		Log.w("engine", "Upgrading database from version " + oldVersion + " to " + newVersion);
	}

    public synchronized boolean isExists(final String path) {
	    Cursor cursor = null;
    	int count = 0;
		try {
		    // Returns false both for a missing path and when the query fails.
		    cursor = getReadableDatabase().rawQuery("select 1 from " + TABLE_NAME + " where " + PATH +"=?", new String[]{path.toLowerCase()});
		    count = cursor.getCount();
		} catch (Exception e) {
			Error.processException(e);
		} finally {
		    if (cursor != null) {
		    	cursor.close();
		    }
		}
		return count > 0;
    }

    public synchronized byte[] getFile(final String path) {
	    byte[] result = null;
		Cursor cursor = null;
    	try {
			// Returns the first row's blob, or null when the path is absent or the query fails.
			cursor = getReadableDatabase().query(TABLE_NAME, CONTENT_COLUMN, PATH + "=?", new String[] {path.toLowerCase()}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					result = cursor.getBlob(0);
				}
			}
		} catch (Exception e) {
			Error.processException(e);
		} finally {
	    	if (cursor != null) {
	    		cursor.close();
	    	}
	    }
	    return result;
    }

    public synchronized void saveFile(final String path, byte[] data) {
		try {
		    ContentValues values = new ContentValues();
		    final String realPath = path.toLowerCase();
		    values.put(PATH, realPath);
		    values.put(CONTENT, data);
		    // replace inserts the row or overwrites the one with the same path, so saving an
		    // existing file swaps its content; -1 means the write failed.
		    final long res = getWritableDatabase().replace(TABLE_NAME, PATH, values);
		    if (res == -1) {
		        Log.e("engine", "Can't update file:" + realPath);
		    }
    	} catch (Exception e) {
    		Error.processException(e);
    	}
    }

    public synchronized void fileDelete(final String path) {
    	try {
    		getWritableDatabase().delete(TABLE_NAME, PATH + "=?", new String[]{path.toLowerCase()});
    	} catch (Exception e) {
    		Error.processException(e);
    	}
    }

    public synchronized void forEachFile(IDbFileProcessor fileProcessor) {
    	Cursor cursor = null;
    	if (fileProcessor == null) return;
    	try {
    		cursor = getReadableDatabase().query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);
    		if (cursor == null) return;
    		// An IOException from the processor is reported and the next row follows. Any other
    		// exception leaves the loop through the outer catch.
    		while (cursor.moveToNext()) {
    			final String path = cursor.getString(0);
    			final byte[] data = cursor.getBlob(1);
    			try {
    				fileProcessor.process(path, data);
    			} catch (IOException e) {
    				Error.processException(e);
    			}
    		}
    	} catch (Exception e) {
    		Error.processException(e);
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    }

    public long savePaymentDescription(long rowid, PaymentDescription description) {
    	// Serialized with toString and the platform default charset; the readers decode with new
    	// String, which uses the same charset.
    	return savePaymentDescription(rowid, description.toString().getBytes());
    }

    public synchronized long savePaymentDescription(long rowid, byte[] description) {
    	try {
    		// Encryption failures fall to the outer catch and database failures to the inner one;
    		// either way the method returns -1.
    		byte[] encryptedDescription = Cipher.encrypt(description);
	    	try {
				ContentValues values = new ContentValues();
				values.put(CONTENT, encryptedDescription);
				SQLiteDatabase writableDatabase = getWritableDatabase();
				long res;
				// A negative rowid inserts a new row and returns its rowid, which later calls can
				// pass back to update or delete it.
				if (rowid < 0) {
					res = writableDatabase.insert(TRANSACTIONS_TABLE_NAME, CONTENT, values);
			        if (res == -1) {
			            Log.e("engine", "Can't insert transaction");
			        }
				}
				else {
					// With an explicit ROWID, replace overwrites that row, or recreates it under
					// that rowid if it is gone.
					values.put(ROWID, rowid);
					res = writableDatabase.replace(TRANSACTIONS_TABLE_NAME, CONTENT, values);
			        if (res == -1) {
			            Log.e("engine", "Can't update transaction");
			        }
				}
				return res;
			} catch (Exception e) {
			    Error.processException(e);
			}
    	} catch (Exception e) {
		    Error.processException(e);
    	}
		return -1;
	}

    public synchronized List<PaymentDescription> getPaymentDescriptions(IObjectFilter objectFilter) {
    	final List<PaymentDescription> result = new ArrayList<PaymentDescription>();
    	Cursor cursor = null;
    	try {
    		cursor = getReadableDatabase().query(TRANSACTIONS_TABLE_NAME, ROWID_CONTENT_COLUMNS, null, null, null, null, null);
    		if (cursor == null) return result;
    		while (cursor.moveToNext()) {
    			// The rowid is set as the description's internal id before filtering, so the
    			// filter and savePaymentDescription(description) both see it.
    			final int rowid = cursor.getInt(0);
    			final byte[] encryptedData = cursor.getBlob(1);
    			// A row that fails to decrypt or parse ends the loop through the catch, and only
    			// the descriptions gathered before it are returned.
    			final byte[] data = Cipher.decrypt(encryptedData);
    			final PaymentDescription description = new PaymentDescription(new String(data));

    			// Descriptions whose getPurchaseObject() is null are left out;
    			// getPaymentDescription does not apply this check.
    			if (description.getPurchaseObject() == null) {
    			    continue;
    			}
                description.setInternalId(rowid);
    			if (objectFilter != null && !objectFilter.filter(description)) continue;
    			result.add(description);
    		}
    	} catch (Exception e) {
    		Error.processException(e);
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return result;
    }

    public synchronized PaymentDescription getPaymentDescription(long rowid) {
	    Cursor cursor = null;
    	try {
			cursor = getReadableDatabase().query(TRANSACTIONS_TABLE_NAME, ROWID_CONTENT_COLUMNS, ROWID+"=?", new String[] {String.valueOf(rowid)}, null, null, null);
			// Returns null when no row has that rowid or when decryption fails.
			if (cursor == null) return null;
			if (cursor.moveToNext()) {
				final int fetchedRowId = cursor.getInt(0); 
				final byte[] encryptedData = cursor.getBlob(1);
				final byte[] data = Cipher.decrypt(encryptedData);
				final PaymentDescription description = new PaymentDescription(new String(data));
				description.setInternalId(fetchedRowId);
				return description;
			}
		} catch (Exception e) {
			Error.processException(e);
		} finally {
	    	if (cursor != null) {
	    		cursor.close();
	    	}
	    }
	    return null;
    }

    public long savePaymentDescription(PaymentDescription description) {
        // Writes back to the row the description was read from; a negative internal id inserts a
        // new row instead.
        return savePaymentDescription(description.getInternalId(), description);
    }

    public synchronized boolean deleteTransaction(long rowid) {
    	try {
    		return getWritableDatabase().delete(TRANSACTIONS_TABLE_NAME, ROWID+"=?", new String[] {rowid + ""}) != 0;
		} catch (Exception e) {
		    Error.processException(e);
		}
    	return false;
    }
    
    public List<PaymentDescription> getPaymentDescriptions() {
    	return getPaymentDescriptions(null);
    }

    public long getDbModificationTime() {
        // Assumes the database file lives under the app's dataDir/databases. File.lastModified
        // gives 0 when the file doesn't exist.
        return new File( mContext.getApplicationInfo().dataDir +  "/databases/" + DATABASE_NAME).lastModified();
    }

    public void deleteAllFiles()  {
        try {
            // Rowids that SQLite assigns itself are positive, so this condition matches every
            // stored file; the tmp table is untouched.
            getWritableDatabase().delete(TABLE_NAME, ROWID + "!=-1",
                    new String[]{}); // delete all files
        } catch (Exception e) {
            Error.processException(e);
        }
    }
    
    public List<String> getFilesList(boolean importIfEmpty) {
    	List<String> result = internalGetFilesList();
    	// An empty table with importIfEmpty set triggers a fresh import from external storage and
    	// a second read.
    	if (result.size() == 0 && importIfEmpty) {
    		moveFilesToDb();
    		result = internalGetFilesList();
    	}
    	return result;
    }

    private synchronized List<String> internalGetFilesList() {
    	final List<String> result = new ArrayList<String>();
    	Cursor cursor = null;
    	try {
    		cursor = getReadableDatabase().query(TABLE_NAME, PATH_COLUMN, null, null, null, null, null);
    		if (cursor == null) return result;
    		while (cursor.moveToNext()) {
    			String path = cursor.getString(0);
    			result.add(path);
    		}
    	} catch (Exception e) {
    		Error.processException(e);
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return result;
    }
}
