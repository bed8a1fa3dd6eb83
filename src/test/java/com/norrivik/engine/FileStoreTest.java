/*
 * Checks the app's file store through EngineApp. Names compare without case and are listed in
 * lower case; an empty store moves in files from the external-storage folder and deletes them
 * there. A DbBackup snapshot restored through WhispersyncBlobCallback replaces the stored files.
 */
package com.norrivik.engine;

import static org.junit.Assert.*;

import android.os.Environment;

import com.norrivik.engine.amazon.WhispersyncBlobCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class FileStoreTest
{
	DatabaseHelper db;

	@Before
	public void setUp()
	{
		db = DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance);
		// Each test starts from an empty store, which the migration test relies on.
		db.deleteAllFiles();
	}

	static void put(File f, String s) throws Exception
	{
		// Creates parent folders so nested paths such as Saves/Slot2.dat can be written.
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(s.getBytes()); }
	}

	static String get(String name)
	{
		byte[] b = EngineApp.getFile(name);
		return b == null ? null : new String(b);
	}

	@Test
	public void filesAreSavedFoundReplacedAndDeletedByCaseInsensitiveName()
	{
		EngineApp.fileSave("Save/Slot1.dat", "one".getBytes());
		assertTrue(EngineApp.isFileExist("save/slot1.dat"));
		assertEquals("one", get("SAVE/slot1.DAT"));
		EngineApp.fileSave("save/SLOT1.dat", "two".getBytes());
		assertEquals("two", get("Save/Slot1.dat"));
		// Only one entry remains after saving under two casings, and it is listed in lower case.
		assertEquals(Arrays.asList("save/slot1.dat"), EngineApp.getFileList());
		EngineApp.fileDelete("SAVE/SLOT1.DAT");
		assertFalse(EngineApp.isFileExist("save/slot1.dat"));
		assertNull(get("save/slot1.dat"));
	}

	@Test
	public void emptyStoreTakesInTheFilesOfExternalStorage() throws Exception
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.norrivik.engine/ToyDefense");
		put(new File(dir, "Profile.DAT"), "p");
		put(new File(dir, "Saves/Slot2.dat"), "s");
		// By the first listing the files have moved in with lower-cased names, and the source
		// files and folders are gone.
		assertEquals(new TreeSet<>(Arrays.asList("profile.dat", "saves/slot2.dat")), new TreeSet<>(EngineApp.getFileList()));
		assertEquals("p", get("Profile.dat"));
		assertEquals("s", get("saves/slot2.dat"));
		assertFalse(new File(dir, "Profile.DAT").exists());
		assertFalse(new File(dir, "Saves").exists());
		// a store that holds files takes in nothing
		put(new File(dir, "late.dat"), "l");
		assertEquals(2, EngineApp.getFileList().size());
		assertTrue(new File(dir, "late.dat").exists());
	}

	@Test
	public void backupRestoresItsFilesInPlaceOfTheStoredOnes()
	{
		for (String n : new String[] {"a.dat", "b.dat", "c.dat"})
			EngineApp.fileSave(n, n.getBytes());
		byte[] backup = DbBackup.backupAll(db);
		EngineApp.fileSave("a.dat", "changed".getBytes());
		EngineApp.fileDelete("b.dat");
		EngineApp.fileSave("d.dat", "new".getBytes());

		// The restore returns true and brings back exactly a, b and c with their saved contents: d
		// is dropped, b returns and a's change is undone.
		assertTrue(new WhispersyncBlobCallback().onNewGameData(backup));
		assertEquals(new TreeSet<>(Arrays.asList("a.dat", "b.dat", "c.dat")), new TreeSet<>(EngineApp.getFileList()));
		assertEquals("a.dat", get("a.dat"));
		assertEquals("b.dat", get("b.dat"));

		// An 8-byte prefix of the backup is rejected with false and leaves the store as it was.
		assertFalse(new WhispersyncBlobCallback().onNewGameData(Arrays.copyOf(backup, 8)));
		assertEquals(3, EngineApp.getFileList().size());
	}
}
