package com.selvimex.npaper.file_manager;

import android.content.Context;
import android.util.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serialisable objects in the app's private files.
 */
public class FileManager {

	public void writeFileWithObject(Context context, String name, Object object, int mode) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, mode));
			out.writeObject(object);
			out.close();
		} catch (Exception e) {
			Log.e("npaper", "cannot write " + name, e);
		}
	}

	/**
	 * The object kept under name, or null when there is none.
	 */
	public Object readObjectFromFile(Context context, String name) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (Exception e) {
			return null;
		}
	}
}
