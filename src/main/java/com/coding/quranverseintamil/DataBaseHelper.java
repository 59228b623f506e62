package com.coding.quranverseintamil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a prebuilt database that is copied from the assets folder into the app's databases
 * directory. Callers call openDataBase before any query and close when done.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	// The Android's default system path of your application database.
	private static String DB_PATH;

	private static String DB_NAME;

	private SQLiteDatabase myDataBase;

	private final Context myContext;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 */
	public DataBaseHelper(Context context) {

		super(context, DB_NAME, null, 1);
		// The path ends with a separator so that DB_NAME can be appended directly.
		DB_PATH = context.getApplicationInfo().dataDir + File.separator + "databases" + File.separator;
		DB_NAME = "Android_Database";

		this.myContext = context;
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public boolean createDataBase() throws IOException {
		// Returns true only when this call copied the asset. It returns false when a database file
		// already opened.
		boolean dbExist = checkDataBase();
		boolean dbCreated = false;

		System.out.println("dbExist --- " + dbExist);

		if (dbExist) {
			// do nothing - database already exist
		} else {
			// By calling this method and empty database will be created into
			// the
			// default system path
			// of your application so we are going to be able to overwrite that
			// database with our database.
			this.getReadableDatabase();

			try {

				copyDataBase();
				dbCreated = true;
			} catch (IOException e) {
				// An IOException is rethrown as an Error, so the declared IOException never leaves
				// this method.
				throw new Error("Error copying database" + e);
			}
		}
		return dbCreated;
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			// Any file that opens read-only counts as present. An SQLiteException is taken to mean
			// no database yet.
			String myPath = DB_PATH + DB_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			// database does't exist yet.
		}
		if (checkDB != null) {
			checkDB.close();
		}
		// The read-only handle is closed at once; only whether the open succeeded matters.
		return checkDB != null;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring byte stream.
	 * */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);

		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		File databaseFileCreated = new File(DB_PATH);

		System.out.println("!databaseFile.exists() -- "
				+ !databaseFileCreated.exists());
		if (!databaseFileCreated.exists()) {
			// mkdir creates only the last directory level, the "databases" folder under dataDir.
			databaseFileCreated.mkdir();
		}
		System.out.println("!databaseFile.exists() -- "
				+ !databaseFileCreated.exists());

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop. Only the bytes actually read are
		// written.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	/**
	 * Opens the file read-write by path rather than through SQLiteOpenHelper. Every query method
	 * below uses this handle, so it must run first.
	 */
	public void openDataBase() throws SQLException {

		// Open the database
		String myPath = DB_PATH + DB_NAME;
		myDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);

	}

	/**
	 * Closes both the handle from openDataBase and any handle the helper opened itself.
	 */
	@Override
	public synchronized void close() {

		if (myDataBase != null)
			myDataBase.close();

		super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Ignores db and deletes verse 152 through a connection opened here, then closes it.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		openDataBase();
		myDataBase.execSQL("DELETE FROM quran_verse WHERE _verse_id = 152");
		this.close();
	}

	public Cursor getAllVerse() {
		return myDataBase.query("quran_verse", new String[] { "verse" }, null, null,
				null, null, null);
	}

	public Cursor getTodayVerse(int randomNum) {
		return myDataBase.query("quran_verse", new String[] { "verse" },
				"_verse_id='" + randomNum + "'", null, null, null, null, null);
	}

	public Cursor getRandomVerse(int randomNum) {
		return myDataBase.query("quran_verse", new String[] { "verse",
				"quranLine", "isFavourite" }, "_verse_id='" + randomNum + "'",
				null, null, null, null, null);
	}
	
	/**
	 * The selection is parameterised, so quranLine is bound as a value rather than spliced into
	 * the SQL.
	 */
	public Cursor getVerse(String quranLine) {
		return myDataBase.query("quran_verse", new String[] { "verse", "isFavourite"},
				"quranLine=?", new String[] { String.valueOf(quranLine) }, null, null, null, null);
	}

	/**
	 * Normally one row, because updateTableWithTodayVerse clears every flag before setting one.
	 */
	public Cursor getTodayVerseToDisplay() {
		return myDataBase.query("quran_verse", new String[] { "verse",
				"quranLine", "isFavourite" }, "isTodayVerse='" + 1 + "'", null,
				null, null, null, null);
	}

	/**
	 * Two separate updates, not in a transaction. If no row has verseId, the flags stay cleared,
	 * the method returns false, and no verse is marked for today.
	 */
	public boolean updateTableWithTodayVerse(int verseId) {

		ContentValues clearArgs = new ContentValues();
		clearArgs.put("isTodayVerse", 0);
		myDataBase.update("quran_verse", clearArgs, "isTodayVerse=1", null);

		ContentValues todayArgs = new ContentValues();
		todayArgs.put("isTodayVerse", 1);
		int updatedRows = myDataBase.update("quran_verse", todayArgs, "_verse_id="
				+ verseId, null);
		return updatedRows > 0;

	}

	/**
	 * Returns every stored time; callers read only the first row.
	 */
	public Cursor getReminderTime() {
		return myDataBase.query("reminder_time", new String[] { "time" }, null,
				null, null, null, null);
	}

	public boolean setAsFavourite(String quranLine) {
		ContentValues args = new ContentValues();
		args.put("isFavourite", 1);
		int updatedRows = myDataBase.update("quran_verse", args, "quranLine=?",
				new String[] { String.valueOf(quranLine) });
		return updatedRows > 0;
	}

	public boolean removeAsFavourite(String quranLine) {
		ContentValues args = new ContentValues();
		args.put("isFavourite", 0);
		int updatedRows = myDataBase.update("quran_verse", args, "quranLine=?",
				new String[] { String.valueOf(quranLine) });
		return updatedRows > 0;
	}

	/**
	 * Inserts a new row rather than replacing one. removeReminderTimeInDB clears the table before
	 * a new time is set.
	 */
	public void setReminder(String time) {
		myDataBase.execSQL("INSERT INTO reminder_time(time) VALUES(?)",
				new Object[] { String.valueOf(time) });
	}

	public Cursor getAllFavourites() {
		return myDataBase.query("quran_verse", new String[] { "verse",
				"quranLine" }, "isFavourite=1", null, null, null, null, null);
	}

	public void removeReminderTimeInDB() {
		myDataBase.execSQL("DELETE FROM reminder_time");
	}

}
