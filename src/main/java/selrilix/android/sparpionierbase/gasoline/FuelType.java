/*
 * Fuel kinds with display labels; declaration order matters because ordinals index the fuel-type
 * spinner.
 */
package selrilix.android.sparpionierbase.gasoline;

public enum FuelType {
	DIESEL {
		@Override
		public String toString() {
			return "Diesel";
		}
	}, E10 {
		@Override
		public String toString() {
			return "Super E10";
		}
	}, E5 {
		@Override
		public String toString() {
			return "Super E5";
		}
	}
}
