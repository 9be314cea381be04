package selrilix.android.sparpionierbase.main;

/**
 * Zugang zu den statischen Helfern unter dem Namen, den einige Klassen verwenden.
 */
public class AppGlobals {

	public static class AppUtils extends selrilix.android.sparpionierbase.main.fragment.AppUtils {
	}

	/**
	 * Returns the ProductInfo stored by AppUtils.setNavigator. It is null until that has been
	 * called.
	 */
	public static ProductInfo getNavigator() {
		return AppUtils.getNavigator();
	}
}
