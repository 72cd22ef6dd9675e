/*
 * A Robolectric shadow whose single @Implementation replaces validateFilename in the named class,
 * keeping the rule that an entry must stay inside its intended directory.
 */
package com.lanratra.ibraceletplus.ccband.ota;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for the DFU library's ZIP reader: it names each entry by its canonical path relative
 * to the working directory, which is "/" in an Android process but the project folder under Robolectric.
 * This resolves the entry against "/" as on a device, with the library's check for names leaving it.
 */
@Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
public class ShadowArchiveInputStream {

	@Implementation
	protected String validateFilename(String filename, String intendedDir) throws IOException {
		// With intendedDir "fw", the entry fw/app.bin canonicalises to /fw/app.bin, passes the
		// prefix test and comes back as fw/app.bin; the entry fw/../../x becomes /x and throws.
		String path = new File("/", filename).getCanonicalPath();
		if (!path.startsWith(new File("/", intendedDir).getCanonicalPath())) {
			throw new IllegalStateException("File is outside extraction target directory.");
		}
		// substring(1) removes the leading slash, giving a name relative to the root.
		return path.substring(1);
	}
}
