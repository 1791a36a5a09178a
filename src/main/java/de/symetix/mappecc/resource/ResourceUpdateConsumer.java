package de.symetix.mappecc.resource;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Swaps the "new" directory into "work" via "temp" under the write lock, so holders of the same
 * lock's read lock never see a half-replaced directory.
 */
public class ResourceUpdateConsumer {
	private static Log LOG = LogFactory.getLog(ResourceUpdateConsumer.class);
	private String newDirectoryPath;
	private String tempDirectoryPath;
	private String workDirectoryPath;

	/**
	 * Prüft, ob der "new"-Ordner existiert. Falls ja, ersetzt er (ueber den "temp"-Ordner) den "work"-Ordner.
	 */
	public boolean checkForUpdate(final ReadWriteLock lock) {
		boolean result = false;

		final File neuDir = new File(newDirectoryPath);
		// Checking without the lock first avoids taking the write lock on every poll when there is
		// no update.
		if (neuDir.exists()) {
			final Lock writeLock = lock.writeLock();
			writeLock.lock();
			try {
				// nach dem exclusive-lock erneut pruefen: moeglicherweise existiert der Ordner jetzt nicht mehr
				if (neuDir.exists()) {
					LOG.info("Resource directory will be updated.");

					// ein bereits vorhandenes temp-Verzeichnis wird vor dem Umbenennen entfernt
					final File tempDir = new File(tempDirectoryPath);
					if (tempDir.exists()) {
						LOG.warn("Temp directory " + tempDirectoryPath + " already exists.");
						// versuche zu loeschen
						deleteDirectory(tempDir);
					}

					// benenne "new"-Ordner in "temp" um
					if (!neuDir.renameTo(tempDir)) {
						// Fehler
						LOG.error("Couldn't rename new directory to temp directory.");
					} else {
						// loesche "work"-Ordner rekursiv
						final File workDir = new File(workDirectoryPath);
						// "work" is deleted before the second rename. If that rename fails, the
						// content stays in "temp" and the result is false.
						deleteDirectory(workDir);

						// benenne "temp"-Ordner in "work" um
						if (!tempDir.renameTo(workDir)) {
							// Fehler
							LOG.error("Couldn't rename temp directory to work directory.");
						} else {
							// Erfolg
							LOG.debug("Resource directory was updated successfully.");
							result = true;
						}
					}
				}
			} finally {
				writeLock.unlock();
			}
		}

		return result;
	}

	@Required
	public void setNewDirectoryPath(String newDirectoryPath) {
		this.newDirectoryPath = newDirectoryPath;
	}

	@Required
	public void setTempDirectoryPath(String tempDirectoryPath) {
		this.tempDirectoryPath = tempDirectoryPath;
	}

	@Required
	public void setWorkDirectoryPath(String workDirectoryPath) {
		this.workDirectoryPath = workDirectoryPath;
	}

	/**
	 * Loescht das Verzeichnis dir inklusive aller Unterverzeichnisse rekursiv.
	 *
	 * @param dir Das Verzeichnis, um das es geht.
	 */
	private void deleteDirectory(File dir) {
		// lade alle Dateien und Unterverzeichnisse des Verzeichnisses dir in ein Array namens children
		final File[] children = dir.listFiles();
		// Schleife fuer alle Dateien und Unterverzeichnisse
		if (children != null) {
			for (File child : children) {
				// loesche Eintrag aus children mit rekursivem Aufruf
				deleteDirectory(child);
			}
		}
		// loesche das Verzeichnis dir (sollte leer sein!) bzw. die Datei
		dir.delete();
	}
}
