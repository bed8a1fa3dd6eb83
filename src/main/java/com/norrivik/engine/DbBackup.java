/*
 * Packs the stored files into one byte array and unpacks such an array back into storage.
 * backupFiles writes each file as a record. backupAll wraps that blob and the transactions blob in
 * int length prefixes, and restoreAll reads the two blobs back in the same order. Restoring files
 * first clears the existing ones, so a restore replaces storage rather than merging into it.
 * Record loops stop at the first IOException, which is how the end of the data is found.
 */
package com.norrivik.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DbBackup 
{
	protected static final boolean SAVE_FILES_ON_DISK = false;
	
	static byte [] backupFiles(DatabaseHelper dbHelper) 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream outWriter = new DataOutputStream(baos);
		dbHelper.forEachFile(new DatabaseHelper.IDbFileProcessor() {
			@Override
			public void process(String id, byte[] bytes) throws IOException {
				// Each record is a modified-UTF id (a 2-byte length, then its bytes), a 4-byte
				// data length and the data; id "a" with 3 bytes of data takes 3 + 4 + 3 = 10
				// bytes.
				outWriter.writeUTF(id);
				outWriter.writeInt(bytes.length);
				outWriter.write(bytes);
				android.util.Log.d("engine", "Backup-store(" + id + ")");
			}
		});
		return baos.toByteArray();
	}

	static byte [] backupTransactions(DatabaseHelper dbHelper) throws IOException 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		return baos.toByteArray();
	}

	static void restoreFiles(DatabaseHelper dbHelper, DataInputStream inReader)
	{
		// Files are removed before any record is read, so a malformed blob leaves storage empty or
		// only partly restored.
		dbHelper.deleteAllFiles();
		
		try 
		{
			while(true) 
			{
				String id = inReader.readUTF();
				int len = inReader.readInt();
				byte [] data = new byte[len];
				inReader.readFully(data);
				android.util.Log.d("engine", String.format("Backup-restore('%s', %d)", id, len));
				
				dbHelper.saveFile(id, data);
			}
		} 
		catch (IOException e) {
			// Running off the end of the data throws here, and this is the normal exit; a
			// truncated last record is dropped while the records before it stay saved.
			return;
		}
	}
	
	static void restoreFiles(DatabaseHelper dbHelper, byte [] bytes)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		restoreFiles(dbHelper, 	new DataInputStream(bais));			
	}
	
	static void restoreTransactions(DatabaseHelper dbHelper, DataInputStream inReader)
	{
		try 
		{
			while(true) 
			{
				int length = inReader.readInt();
				byte [] data = new byte[length];
				inReader.read(data);				
			}
		} 
		catch (IOException e) { }
	}
	
	static void restoreTransactions(DatabaseHelper dbHelper, byte [] bytes)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		restoreTransactions(dbHelper, 	new DataInputStream(bais));			
	}
	
	static byte [] backupAll(DatabaseHelper dbHelper)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream outWriter = new DataOutputStream(baos);			
		
		try 
		{
			storeBytes(outWriter, backupFiles(dbHelper));
			storeBytes(outWriter, backupTransactions(dbHelper));
						
			return baos.toByteArray();
		} 
		catch (IOException e) 
		{
			Error.processException(e);
			return null;
		}
		finally
		{
			try
			{
				outWriter.close();
				baos.close();
			}
			catch (Exception ex){}
		}
	}
	
	public static boolean restoreAll(DatabaseHelper dbHelper, byte [] bytes)
	{
		// The two 4-byte length prefixes take 8 bytes, so requiring 9 means some content must
		// follow them.
		if(bytes.length < 9)
			return false;
		
		try 
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream inReader = new DataInputStream(bais);

			byte [] filesData = new byte[inReader.readInt()];
			inReader.readFully(filesData);
			restoreFiles(dbHelper, 	filesData);
			
			byte [] transData = new byte[inReader.readInt()];
			inReader.read(transData);
			restoreTransactions(dbHelper, transData);
			
			return true;
		} 
		catch (Exception ex) 
		{
			Error.processException(ex);
			return false;
		}
	}
	private static void storeBytes(DataOutputStream outWriter, byte [] bytes) throws IOException
	{
		// The length is written even for an empty blob, so the reader always finds a prefix to
		// read.
		outWriter.writeInt(bytes.length);
		if(bytes.length > 0)
			outWriter.write(bytes);
	}
}
