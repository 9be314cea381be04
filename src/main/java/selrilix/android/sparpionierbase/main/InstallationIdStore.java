/*
 * Keeps one id per app installation. The first call to getInstallationId makes sure a file named
 * INSTALLATION exists in the app's files directory, writing an AES-encrypted random UUID into it
 * if it is missing. It then reads and decrypts the file and keeps the plain string in a static
 * field for later calls. setInstallationId overwrites the file with a given id, encrypted the same
 * way, replaces the cached value and then calls ServerRequestTask.initUserAgent.
 */
package selrilix.android.sparpionierbase.main;

import android.content.Context;

import selrilix.android.sparpionierbase.cache.AesCipher;
import selrilix.android.sparpionierbase.api.ServerRequestTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationIdStore {
	/**
	 * Cached plain id. It is null until the first getInstallationId or setInstallationId call, and
	 * being static it is shared by every caller in the process.
	 */
	private static String installationId = null;

	/** generates or reads an installation id
	 * 
	 * @param context the context
	 * @return installation id of the app
	 */
	public synchronized static String getInstallationId(Context context) {

		// Only the first call reads the file; later calls return the cached string. The
		// synchronized method keeps concurrent getInstallationId calls from creating the file
		// twice.
		if (installationId == null) {

			File installation = getInstallationFile(context);
			try {
				installationId = readId(installation);
			} catch (Exception e) {
				// I/O or decryption failures surface as an unchecked RuntimeException, so callers
				// need no throws clause.
				throw new RuntimeException(e);
			}

		}

		return installationId;
	}

	private static String readId(File installationFile) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installationFile, "r");
		// The whole file is read and then decrypted.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();

		return AesCipher.decrypt(bytes);
	}

	private static void writeNewId(File installationFile) throws IOException {
		FileOutputStream out = new FileOutputStream(installationFile);
		String id = UUID.randomUUID().toString();
		byte[] idBytes = AesCipher.encrypt(id);
		out.write(idBytes);
		out.close();
	}

	private static File getInstallationFile(Context context) {
		File installation = new File(context.getFilesDir(), "INSTALLATION");
		try {
			if (!installation.exists()) {
				writeNewId(installation);
				installation = new File(context.getFilesDir(), "INSTALLATION");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return installation;
	}

	public static void setInstallationId(Context applicationContext,
			String installationId) throws IOException {
		File installation = getInstallationFile(applicationContext);

		FileOutputStream out = new FileOutputStream(installation);
		byte[] idBytes = AesCipher.encrypt(installationId);
		out.write(idBytes);
		out.close();

		InstallationIdStore.installationId = installationId;
		// This runs after the cached id has been replaced, so any getInstallationId call made from
		// here already returns the new id.
		ServerRequestTask.initUserAgent();
	}

}
