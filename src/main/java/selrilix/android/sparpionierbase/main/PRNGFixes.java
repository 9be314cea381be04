/*
 * Reseeds the OpenSSL random generator of the platform's crypto provider, on SDK levels 16 through
 * 18 only; on any other level apply() returns at once. It reaches the provider's NativeCrypto
 * class by reflection. It first mixes in a seed from generateSeed, then loads 1024 bytes from
 * /dev/urandom. Any failure is rethrown as a SecurityException.
 */
package selrilix.android.sparpionierbase.main;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Behebt die schwache Initialisierung des OpenSSL-Zufallsgenerators unter Android 4.1 bis 4.3.
 * Auf allen anderen Versionen tut apply() nichts.
 */
public final class PRNGFixes {

	private static final int VERSION_CODE_JELLY_BEAN = 16;
	private static final int VERSION_CODE_JELLY_BEAN_MR2 = 18;

	private PRNGFixes() {
	}

	/**
	 * @throws SecurityException wenn der Generator nicht nachgesaet werden konnte
	 */
	public static void apply() throws SecurityException {
		// Both bounds are inclusive: level 16 and 18 reseed, 15 or 19 return untouched.
		if (Build.VERSION.SDK_INT < VERSION_CODE_JELLY_BEAN || Build.VERSION.SDK_INT > VERSION_CODE_JELLY_BEAN_MR2) {
			return;
		}
		try {
			// Mix in device- and invocation-specific seed material.
			Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto")
					.getMethod("RAND_seed", byte[].class).invoke(null, generateSeed());
			int bytesRead = (Integer) Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto")
					.getMethod("RAND_load_file", String.class, long.class).invoke(null, "/dev/urandom", 1024);
			// Anything short of the full 1024 bytes goes through the catch below and ends as a
			// SecurityException.
			if (bytesRead != 1024) {
				throw new IOException("Unexpected number of bytes read from Linux PRNG: " + bytesRead);
			}
		} catch (Exception e) {
			throw new SecurityException("Failed to seed OpenSSL PRNG", e);
		}
	}

	/**
	 * Seed bytes: time in ms, nanoTime, process id, user id and the build fingerprint (empty when
	 * null), written by DataOutputStream.
	 */
	private static byte[] generateSeed() {
		try {
			ByteArrayOutputStream seedBuffer = new ByteArrayOutputStream();
			DataOutputStream seedBufferOut = new DataOutputStream(seedBuffer);
			seedBufferOut.writeLong(System.currentTimeMillis());
			seedBufferOut.writeLong(System.nanoTime());
			seedBufferOut.writeInt(Process.myPid());
			seedBufferOut.writeInt(Process.myUid());
			seedBufferOut.writeBytes(Build.FINGERPRINT != null ? Build.FINGERPRINT : "");
			seedBufferOut.close();
			return seedBuffer.toByteArray();
		} catch (IOException e) {
			throw new SecurityException("Failed to generate seed", e);
		}
	}
}
