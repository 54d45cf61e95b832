package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The save, kept in the MIDlet's record store so that it outlasts a restart. The "player" store
 * holds the lives, health, the sun, moon and star stone counters, the stage and the level; the
 * "progress" store holds the stage, level and collision map that saveProgress was given.
 */
public final class SaveStore {
	private static final String PLAYER = "player";
	private static final String PROGRESS = "progress";

	/**
	 * Restores the player, the lives, the stage and the level from the save.
	 *
	 * @return false when there is no save
	 */
	public boolean loadPlayer(GameCanvas player) {
		byte[] data = read(PLAYER);
		if (data == null) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			GameCanvas.lives = in.readInt();
			player.health = in.readInt();
			player.sunStones = in.readInt();
			player.moonStones = in.readInt();
			player.starStones = in.readInt();
			GameScreen.stage = in.readInt();
			GameScreen.level = in.readInt();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void savePlayer(GameCanvas player) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(GameCanvas.lives);
			out.writeInt(player.health);
			out.writeInt(player.sunStones);
			out.writeInt(player.moonStones);
			out.writeInt(player.starStones);
			out.writeInt(GameScreen.stage);
			out.writeInt(GameScreen.level);
			write(PLAYER, bytes.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Deletes the save. */
	public void clear() {
		delete(PLAYER);
		delete(PROGRESS);
	}

	public static void saveProgress(int stage, int level, byte[] collision) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(stage);
			out.writeInt(level);
			out.writeInt(collision.length);
			out.write(collision);
			write(PROGRESS, bytes.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The one record of the store; null when there is none. */
	private static byte[] read(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			return store.getRecord(1);
		} catch (RecordStoreNotFoundException e) {
			return null;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(store);
		}
	}

	private static void write(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			close(store);
		}
	}

	private static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
			// nothing saved under that name
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	private static void close(RecordStore store) {
		if (store == null) {
			return;
		}
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
