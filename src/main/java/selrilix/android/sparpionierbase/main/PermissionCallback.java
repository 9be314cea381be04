package selrilix.android.sparpionierbase.main;

/**
 * Antwort auf eine Rechte-Anfrage ueber ActivityHelper.Navigator.requestPermissions.
 */
public interface PermissionCallback {

	/**
	 * Receives the arrays that the platform delivered for the request code of this callback.
	 */
	void onPermissionsResult(String[] permissions, int[] grantResults);
}
