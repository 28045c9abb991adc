/*
 * The installed version of a package against the server's newest and lowest still-supported
 * version codes, which Api.checkVersion fills in.
 */
package al.logic.android.mcore;

public class VersionController {

	public int versionCode;
	public String packageName;
	public int newestVersionCode;
	public int lowestVersionCode;

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean hasUpdate() {
		return newestVersionCode > versionCode;
	}

	// the installed version is no longer supported
	public boolean isCriticalUpdate() {
		return versionCode < lowestVersionCode;
	}
}
