/*
 * Stand-in for the store's billing service, which is in no file and is not rebuilt. Only what the
 * game calls is here (MenuScreen.4: isAvailable, setLanguage). It answers that the service is not
 * available, so the game keeps in-app purchase off (iapEnabled false) and nothing is ever paid.
 */
public final class IapManager {

    public static boolean isAvailable() {
        return false;
    }

    public static void setLanguage(String language) {
    }
}
