/*
 * Stand-in for the store's billing service, which is in no file and is not rebuilt. Only what the
 * game calls is here (the main menu's IAP check: isAvailable, setLanguage). It answers that the service is
 * available, so with IAP-EnableIAP 1 the shop offers its top-up packs; but nothing is ever paid here:
 * a purchase goes through the shop's SMS path, whose sms:// stand-in always fails.
 */
public final class IapManager {

    public static boolean isAvailable() {
        return true;
    }

    public static void setLanguage(String language) {
    }
}
