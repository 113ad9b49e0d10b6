/*
 * Talks to a remote purchase service over HTTP through a MusicEnabled worker, and keeps a device
 * identifier in the record store. A request is started by sendFormRequest, sendCheckRequest or
 * sendContentPurchase. The worker runs on its own thread, so callers poll getStatus,
 * parseResponse, collectBinary or parseResult until it is idle, then read the results. Form
 * requests are pipe-separated strings packed into a URL-safe 6-bit alphabet, and responses are
 * pipe-separated fields. The public static binaryMode flag is shared with the worker and decides
 * whether it keeps raw bytes or text.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class DownloadDb {
    private MusicEnabled requestor;
    private String playerUrl = null;
    private String purchaseUrl = null;
    private static String gameId;
    private static String userId;

    /**
     * Set to -100 when a request starts and to 0 on success. Other values are the codes 71, 72 or
     * 40, or a numeric code sent by the server.
     */
    private int lastError;
    /**
     * The four cache arrays are parallel and indexed by entry. parseResponse fills them, and only
     * the first cacheSize slots hold data.
     */
    private String[] cacheKeys = new String[128];
    private String[] cacheValues = new String[128];
    private int[] cacheCounts = new int[128];
    private int[] cacheIds = new int[128];
    private int cacheSize = 0;

    public static boolean binaryMode = false;
    private byte[] responseBytes = null;
    private String resultText = "";

    /**
     * Reads no application properties and leaves the static gameId and userId as they already
     * were.
     */
    public DownloadDb() {
        this.requestor = new MusicEnabled((byte) 0);
    }

    /**
     * Constructor khởi tạo với MIDlet
     */
    public DownloadDb(MIDlet midlet) {
        // lấy app properties
        playerUrl = midlet.getAppProperty("XPlayerURL");
        gameId = midlet.getAppProperty("GGI");
        purchaseUrl = midlet.getAppProperty("XPlayDWURL");
        // Without the player URL or game id properties, no identifier is read or created.
        if (playerUrl == null || gameId == null) {
            requestor = new MusicEnabled((byte) 0);

        } else {

            // The identifier lives as record 1 in the "UUID" store, so later runs send the same
            // one.
            String recordName = "UUID";
            int recordId = 1;
            new StringBuffer().append("").append(recordId);

            // tạo hoặc lấy UUID từ RMS
            RecordStore rs = null;

            try {
                rs = RecordStore.openRecordStore(recordName, true);

                if (rs.getNumRecords() >= 1) {
                    // An existing record is decoded as UTF-8, the same encoding used to store it
                    // below.
                    byte[] uuidBytes = rs.getRecord(recordId);
                    userId = new String(uuidBytes, "UTF-8");
                } else {
                    userId = generateUuid();

                    byte[] uuidBytes = userId.getBytes("UTF-8");
                    if (rs.getNumRecords() >= 1) {
                        rs.setRecord(recordId, uuidBytes, 0, uuidBytes.length);
                    } else {
                        rs.addRecord(uuidBytes, 0, uuidBytes.length);
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }

            // This branch never assigns requestor before this point, so the worker is created
            // here.
            if (requestor == null) {
                requestor = new MusicEnabled((byte) 0);
            }
            System.gc();
        }
    }


    /**
     * Builds 20 characters, each from a value 0 to 34, then appends a decimal number computed from
     * the current time.
     */
    private static String generateUuid() {
        byte[] b = new byte[20];

        Random random = new Random();
        random.setSeed(System.currentTimeMillis());

        // Convert to ASCII
        for (int i = 0; i < b.length; i++) {
            // Folding the sign keeps the value in 0..34, whatever sign nextInt returns.
            int rndNumber = random.nextInt() % 35;
            if (rndNumber < 0) {
                rndNumber = -rndNumber;
            }
            b[i] = (byte) rndNumber;

            // Values 0-9 map to '0'-'9', and values 10-34 map to 'a'-'y'. For example, 12 + 87 =
            // 99 gives 'c'.
            if (b[i] < 10) {
                b[i] += 48;// '0'
            } else {
                b[i] += 87;// 'a'
            }
        }

        String baseStr = "";
        try {
            baseStr = new String(b, "UTF-8");
        } catch (Exception ex) {
        }
        String uuid = baseStr + Integer.toString((int) System.currentTimeMillis() / 1000);

        return uuid;
    }

    /**
     * Returns -1 while the worker is busy and -2 if it failed. Otherwise it returns lastError,
     * which stays -100 until a parse method records a result.
     */
    public final int getStatus() {
        if (requestor.isBusy()) {
            return -1;
        }
        if (requestor.failed) {
            return -2;
        }

        return lastError;
    }

    public final void cancelRequest() {
        requestor.cancel();
    }

    public final void reset() {
        requestor.reset();
    }

    private void postRequest(String url, String param, String getParam) {
        // Set before the null check, so a null url or param leaves the status at -100 with no
        // request sent.
        lastError = -100;
        if (url == null || param == null) {
            return;
        }

        // pack the request into a url-safe 6-bit alphabet
        String text = param;
        byte[] bytes = param.getBytes();
        int outPos = 0;
        int inPos = 0;
        int bitsLeft = 8;
        // The output is sized from the bit count. Three bytes are 24 bits, giving 24/6 + 1 = 5
        // slots, of which 4 are filled.
        byte[] encoded = new byte[(bytes.length << 3) / 6 + ((bytes.length << 3) % 6 != 0 ? 2 : 1)];

        int clearIdx;
        for (clearIdx = 0; clearIdx < encoded.length; encoded[clearIdx++] = 0) {
            ;
        }

        // bitsLeft counts the unread high bits of the current byte, and bits are taken low first.
        // Three bytes yield 4 characters: b0 bits 0-5, then b0 bits 6-7 with b1 bits 0-3, then b1
        // bits 4-7 with b2 bits 0-1, then b2 bits 2-7.
        while (inPos < bytes.length) {
            byte value = (byte) ((bytes[inPos] & 255) >> 8 - bitsLeft);
            if (bitsLeft < 6) {
                ++inPos;
                if (inPos < bytes.length) {
                    // A sign-extended byte spills extra high bits here, but the mask below keeps
                    // only the low 6.
                    value |= bytes[inPos] << bitsLeft;
                    bitsLeft += 2;
                }
            } else {
                bitsLeft -= 6;
                if (bitsLeft == 0) {
                    bitsLeft = 8;
                    ++inPos;
                }
            }

            value = (byte) (value &= 63);
            // Maps 0-25 to 'a'-'z', 26-51 to 'A'-'Z', 52-61 to '0'-'9', 62 to '_' and 63 to '-'.
            // For example, 30 + 39 = 69 gives 'E'.
            encoded[outPos++] = value < 26 ? (byte) (value + 97) : (value < 52 ? (byte) (value + 39) : (value < 62 ? (byte) (value - 4) : (value == 62 ? (byte) 95 : (byte) 45)));
        }

        text = new String(encoded, 0, outPos);
        // The worker joins url and query with nothing between, so the request ends with "?b=" and
        // the packed text.
        String utf8Text = "?b=" + text;
        requestor.start(url, utf8Text);
    }

    /**
     * Sends "f|15|i|<gameId>|u|<userId>|p|<param>|", or the same without the p part when param is
     * null. Poll parseResponse afterwards for the result.
     */
    public final void sendFormRequest(int flag, String param) {
        String formData;
        if (param != null) {
            formData = new StringBuffer().append("f|").append(15).append("|i|").append(gameId).append("|u|").append(userId).append("|p|").append(param).append("|").toString();
        } else {
            formData = new StringBuffer().append("f|").append(15).append("|i|").append(gameId).append("|u|").append(userId).append("|").toString();
        }

        postRequest(purchaseUrl, formData, null);
    }

    /**
     * Does nothing while busy, and sets -2 on failure. With no response text, lastError keeps its
     * pending -100.
     */
    public final void parseResponse() {
        if (requestor.isBusy()) {
            return;
        }
        if (requestor.hasFailed()) {
            lastError = -2;
            return;
        }
        if (requestor.responseText == null) {
        } else {
            String responseText = requestor.responseText;

            // The cache is wiped before parsing, so a rejected response leaves no stale entries
            // behind.
            for (int i = 0; i < 128; i++) {
                cacheKeys[i] = null;
                cacheValues[i] = null;
                cacheCounts[i] = 0;
                cacheIds[i] = 0;
            }
            cacheSize = 0;

            try {
            String errCode = parseField(responseText, 1, '|');
            // Field 1 is the result code. 1 becomes 71, and anything other than 3 becomes 72.
            if (Integer.parseInt(errCode) == 1) {
                lastError = 71;
                return;
            }

            if (Integer.parseInt(errCode) != 3) {
                lastError = 72;
                return;
            }

            cacheSize = Integer.parseInt(parseField(responseText, 2, '|'));
            // Accepts only an entry count from 1 to the cache capacity of 128.
            if (cacheSize == 0 || cacheSize > cacheKeys.length) {
                cacheSize = 0;
                lastError = 72;
                return;
            }

            // Each entry takes four fields from field 3 onward: key, id, value and count. A count
            // of 2 reads fields 3-6 and 7-10.
            int fieldIdx = 3;
            for (int entryIdx = 0; entryIdx < cacheSize; entryIdx++) {
                int fieldsRead = fieldIdx++;

                String key = parseField(responseText, fieldsRead, '|');

                // An empty key is stored as null instead of "".
                if (key.length() != 0) {
                    cacheKeys[entryIdx] = key;
                } else {
                    cacheKeys[entryIdx] = null;
                }

                fieldsRead = fieldIdx++;
                String itemId = parseField(responseText, fieldsRead, '|');
                cacheIds[entryIdx] = Integer.parseInt(itemId);
                fieldsRead = fieldIdx++;
                String value = parseField(responseText, fieldsRead, '|');

                if (value.length() != 0) {
                    cacheValues[entryIdx] = value;
                } else {
                    cacheValues[entryIdx] = null;
                }

                fieldsRead = fieldIdx++;
                String count = parseField(responseText, fieldsRead, '|');
                cacheCounts[entryIdx] = Integer.parseInt(count);
            }

            lastError = 0;
            } catch (RuntimeException e) {
                cacheSize = 0;
                lastError = 72;
            }
        }
    }

    /**
     * Returns the value, not the key, of entry 0. It is null before any successful parse or when
     * that value was empty.
     */
    public final String getFirstKey() {
        return cacheValues[0];
    }

    public final void sendCheckRequest(String param) {
        // A null param sends nothing and leaves the status at -100.
        if (param == null) {
            lastError = -100;
            return;
        }

        // Makes the worker keep raw bytes, which collectBinary then picks up.
        binaryMode = true;
        String formData = new StringBuffer().append("f|").append(5).append("|i|").append(gameId).append("|u|").append(userId).append("|p|").append(param).append("|").toString();
        postRequest(purchaseUrl, formData, null);
    }

    /**
     * Clears binaryMode once the request ends, so later text requests are read as text again. If
     * the worker has no bytes, the status keeps its earlier value.
     */
    public final void collectBinary() {
        if (requestor.isBusy()) {
            return;
        }
        if (requestor.hasFailed()) {
            lastError = -2;
            binaryMode = false;
            return;
        }

        if (requestor.responseBytes != null) {
            responseBytes = requestor.responseBytes;
            lastError = 0;
            binaryMode = false;
        }
    }

    public final byte[] getBinaryResponse() {
        return responseBytes;
    }

    /**
     * Splits on '|' and counts fields from 0. The first search starts at position 1, so a '|' at
     * position 0 does not end field 0. For "SUCCESS|abc|xyz", index 0 gives "SUCCESS" and index 2
     * gives "xyz". A field past the last '|' gives null, and an empty field gives "".
     */
    private static String parseField(String input, int index, char delimiter) {
       
        int startPos = 0;
        int currentIndex = index;
        int endPos = input.indexOf('|', 1);  
        while (currentIndex > 0) {
            // After stepping past the last '|', indexOf returns -1, so a later index has no field.
            if (startPos == -1) {
                return null;
            }
            startPos = endPos;
            endPos = input.indexOf('|', startPos + 1);
            currentIndex--;
        }

        if (startPos == -1) {
            return null;
        }

        // If field not found or malformed, use end of string
        if (endPos == -1) {
            endPos = input.length();
        }

        // Skip leading delimiter if this is not the first field
        if (index > 0) {
            startPos++;
        }

        // Handle empty field
        if (startPos == endPos) {
            return "";
        }

        // Handle invalid range
        if (startPos > endPos) {
            return null;
        }

        // Extract substring
        try {
            char[] fieldBuffer = new char[endPos - startPos];
            input.getChars(startPos, endPos, fieldBuffer, 0);
            return new String(fieldBuffer);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Cancels any running request first. %7C is a percent-encoded '|', giving
     * "b=contentpurchase|lead|first|second|last" with "&d=extra" appended when extraData is not
     * empty. The worker adds nothing between url and query, so url must end where the query
     * begins. extraData must not be null.
     */
    public final void sendContentPurchase(String url, String firstValue, String secondValue, String leadValue, String lastValue, String extraData) {
        requestor.cancel();
        String separator = "%7C";
        String query = new StringBuffer().append("b=contentpurchase").append(separator).append(leadValue).append(separator).toString();
        query = new StringBuffer().append(query).append(firstValue).append(separator).append(secondValue).append(separator).append(lastValue).toString();
        if (!extraData.equals("")) {
            query = new StringBuffer().append(query).append("&d=").append(extraData).toString();
        }

        lastError = -100;
        requestor.start(url, query);
    }

    /**
     * Returns false only while busy. true means the request is over and getStatus tells the
     * outcome, -2 for a failed transfer.
     */
    public final boolean parseResult() {
        if (requestor.isBusy()) {
            return false;
        }
        if (requestor.failed) {
            return true;
        }

        // A null or empty body counts as parsing error 40.
        if (requestor.responseText == null || requestor.responseText == "") {
            lastError = 40;// parsing error
            return true;
        }

        String status = parseField(requestor.responseText, 0, '|');

        try {
            // On FAILURE, the numeric field 1 becomes lastError.
            if (status.equals("FAILURE")) {
                parseField(requestor.responseText, 1, '|');
                lastError = Integer.parseInt(parseField(requestor.responseText, 1, '|'));
                return true;
            }
        } catch (NumberFormatException e) {
            lastError = 40;// 40 parsing error
            String errorField = parseField(requestor.responseText, 1, '|');
            // A non-numeric code containing "PB" is read from its third character onward, so
            // "PB12" gives 12. Otherwise the status stays 40.
            if (errorField != null && errorField.indexOf("PB") != -1) {

                try {
                    int errorCode = Integer.parseInt(errorField.substring(2, errorField.length()));
                    lastError = errorCode;
                } catch (NumberFormatException ex) {

                }

            }

            return true;
        }

        if (status.equals("SUCCESS")) {
            // resultText is null if the response has no field 2.
            resultText = parseField(requestor.responseText, 2, '|');
            lastError = 0;

            return true;

        }

        // Any status other than SUCCESS or FAILURE is reported as 40.
        lastError = 40;// 40 parsing error
        return true;
    }

    public final String getResultText() {
        return resultText;
    }
}
