/**
 * Stand-in for the app store's billing service (not this game's code): the real service
 * cannot be had here. It always answers unpaid and opens no shop.
 */
public final class Store {
    public final License license = new License();

    public void open() {
    }

    public static final class License {
        private boolean unlocked;

        public boolean isUnlocked() {
            return unlocked;
        }
    }
}
