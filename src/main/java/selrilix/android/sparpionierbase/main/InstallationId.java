package selrilix.android.sparpionierbase.main;

import android.content.Context;

import selrilix.android.sparpionierbase.cache.DesCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Ermittelt eine eindeutige Id für die App Installation
 */
public class InstallationId {
    /** Die Installationsid (ursprünglich leer und wird bei erster Verwendung erzeugt. */
    private static String installationId = null;

    /**
     * Ermittle die Id für die aktuelle Installation.
     *
     * @param context der Context
     * @return Id für diese Installation
     */
    public synchronized static String getInstallationId(Context context) {
        // The id is read once per process and then served from the static field; the synchronized
        // method keeps two threads from reading or creating the file at the same time.
        if (installationId == null) {
            File installation = getInstallationFile(context);
            try {
                installationId = readId(installation);
            } catch (Exception e) {
                // Read or decryption failures are rethrown unchecked, so callers get no id and
                // must handle the crash path.
                throw new RuntimeException(e);
            }
        }

        return installationId;
    }

    /**
     * Lies die Id als String von einer gespeicherten Installationsdatei.
     * Die Datei enthält den verschlüsselten uuid String.
     *
     * @param installationFile die Installationsdatei
     * @return Id dieser Installation
     * @throws IOException bei Leseproblemen
     */
    private static String readId(File installationFile) throws IOException {
        // The whole file is read into one buffer; its length is cast to int, which is enough for
        // the short encrypted UUID.
        RandomAccessFile f = new RandomAccessFile(installationFile, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();

        // The file holds only ciphertext, so reading with a different cipher than the one used for
        // writing fails here.
        return DesCipher.decrypt(bytes);
    }

    /**
     * Schreibe die Id dieser Installation in die Installationsdatei (verschlüssele dabei).
     *
     * @param installationFile die Installationsdatei
     * @throws IOException bei schreibproblemen
     */
    private static void writeNewId(File installationFile) throws IOException {
        // Creates or truncates the file; a new random UUID is generated on every call.
        FileOutputStream out = new FileOutputStream(installationFile);
        String id = UUID.randomUUID().toString();
        byte[] idBytes = DesCipher.encrypt(id);
        out.write(idBytes);
        out.close();
    }

	public static String getFileName() {
		return "INSTALLATION";
	}

    /**
     * Ermittle die Installationsdatei. Existiert diese nicht, wird eine neue Id erzeugt.
     *
     * @param context der Context
     * @return Installationsdatei
     */
    private static File getInstallationFile(Context context){
        // The file name must stay the same, otherwise existing installations would get a new id.
        File installation = new File(context.getFilesDir(), getFileName());
        try {
            // A new id is only written when no file exists, so it survives restarts until the app
            // data is cleared.
            if (!installation.exists()) {
                writeNewId(installation);
                installation = new File(context.getFilesDir(), getFileName());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return installation;
    }
}
