/*
 * Talks to a game server over one HttpRequest: it builds '|'-separated request strings, packs them
 * into URL-safe 6-bit text with encodeData and sends them by GET. The caller then polls getStatus
 * or calls processResponse, processResponseData or parseResult. Each of these returns early while
 * the connection is busy, then turns the response into resultCode, parsed entries, raw bytes or a
 * message. The MIDlet constructor must run first so the server URLs, the static game id and the
 * stored user id exist for later requests. sendQuery raises the static purchasePending flag, and
 * processResponseData lowers it when the request ends.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Class provides communication ability with Game server.
 */
public class ServerConnector {

    private final static String ENTRY_SP = "|";
    /**
     * "%7C" is the percent-encoded form of '|', used where the separator goes straight into a raw
     * query string.
     */
    private final static String ENTRY_COSMOS_2_SP = "%7C";

    // game parameters
    private String serverConfigUrl = null;
    protected String serverUrl = null;
    protected String downloadUrl = null;
    protected String reserveUrl = null;
    protected String phpVersion = null;
    protected String errorText = null;

    protected String gameVersion;
    protected String gameParamCount, gameParamType;
    protected static String ggiId;
    protected static String userId;
    protected static String sessionToken = null;
    protected static int requestState = 0;

    // HTTP flags
    protected boolean busy = false;
    protected static long lastRequestTime;
    static boolean verbose = false;
    // current connection
    protected HttpRequest connection;
    /**
     * -666666 is the marker value resetState puts into cachedIndex, lastPage and lastOffset, and
     * the constructor puts into responseCount.
     */
    private int cachedIndex = -666666;

    // set while a query waits for its response
    public static boolean purchasePending = false;

    private String[] keys = null;
    private String[] values = null;
    private int[] keyIndexes = null;
    private int[] valueIndexes = null;
    private int[][] matrix = (int[][]) null;

    private int pageIndex = 0;
    private int lastPage = -666666;
    private int lastOffset = -666666;
    private int[] pageOffsets = null;

    private String responseKey = null;
    private int responseCount;
    private String responseName = null;
    private boolean responseReady = false;

    /**
     * Parallel arrays filled by parseEntries: slot i holds one entry's name, value, code and flag.
     * Their length of 128 also caps the entry count a response may announce.
     */
    private String[] entryNames = new String[128];
    private String[] entryValues = new String[128];
    private int[] entryCodes = new int[128];
    private int[] entryFlags = new int[128];
    private int entryCount = 0;

    private byte[] responseData = null;
    private int lastIndex = -1;
    private String pendingUrl = null;
    private String pendingParams = null;
    private String pendingId = null;
    private String responseText = null;

    // system
    protected String lastMessage = null;

    private static final int INITIAL_TIMEOUT = 18;

    protected ConnectionState listener = null;
    protected PacketBuffer storage = null;
    private String lastError = null;
    private int timeout = INITIAL_TIMEOUT;

    /**
     * -100 while a request is outstanding or was never sent, -2 after a connection failure, 0
     * after success; otherwise a code taken from the server or a local parse failure value (40, 71
     * or 72).
     */
    protected int resultCode; 
    
    /**
     * Constructor.
     */
    public ServerConnector() {
        connection = new HttpRequest();
    }

    /**
     * Constructor reading the server settings from the application properties.
     *
     * @param app
     *            MIDlet.
     */
    public ServerConnector(MIDlet app) {
        if (true) {
            // These properties give the main server URL, the game id, and the URL that reports and
            // queries are sent to.
            serverUrl = app.getAppProperty("XPlayerURL");
            ggiId = app.getAppProperty("GGI");
            downloadUrl = app.getAppProperty("XPlayDWURL");

            // Without a server URL or game id, the connector keeps only a fresh connection and
            // returns early; userId is left as it was, which is null if no connector has set it
            // yet.
            if (serverUrl == null || ggiId == null) {
                if (false) {
                    System.out
                            .println("Please check that you have fields XPlayerURL, GGI in .jad file");
                }
                connection = new HttpRequest();
                return;
            }

            if (false) {
                System.out.println("Use Old XPlayer");
                System.out.println("Server: URL" + serverUrl);
                System.out.println("GGI: " + ggiId);
                System.out.println("PHP Ver: " + phpVersion);
            }

            phpVersion = "" + 1;
            RecordStore recordStore = null;

            // Any storage or encoding error is swallowed and leaves userId unchanged; if opening
            // the store failed, the resulting exception when closing the null store is swallowed
            // as well.
            try {
                // Record 1 of the "UUID" store keeps the user id, so one id is created when the
                // store is empty and then reused on every later launch.
                recordStore = RecordStore.openRecordStore("UUID", true);
                if (recordStore.getNumRecords() >= 1) {
                    byte[] buffer = recordStore.getRecord(1);
                    userId = new String(buffer, "UTF-8");
                } else {
                    userId = generateUuid();
                    byte[] buffer = userId.getBytes("UTF-8");
                    if (recordStore.getNumRecords() >= 1) {
                        recordStore.setRecord(1, buffer, 0, buffer.length);
                    } else {
                        recordStore.addRecord(buffer, 0, buffer.length);
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        } else {
            // new start way
            serverConfigUrl = app.getAppProperty("ServConfigURL");
            ggiId = app.getAppProperty("GGI");
            gameVersion = app.getAppProperty("GameVer");
            gameParamCount = app.getAppProperty("GameParamCount");
            gameParamType = app.getAppProperty("GameParamType");

            if (serverConfigUrl == null || ggiId == null || gameVersion == null) {
                if (false) {
                    System.out
                            .println("Please check that you have fields ServConfigURL, GGI in .jad file");
                }
                return;
            }

            if (false) {
                System.out.println("Use New XPlayer");
                System.out.println("Config Server: " + serverConfigUrl);
                System.out.println("GGI: " + ggiId);
                System.out.println("Game Ver: " + gameVersion);
            }

            if (true) {
                lastSentTime = 0;
                lastCheckTime = 0;
            }
            resetConnection();
        }

        if (connection == null) {
            connection = new HttpRequest();
        }
        responseCount = -666666;
        busy = false;
        resetState();
    }

    /**
     * Generates a random user id followed by a time stamp.
     *
     * @return user id.
     */
    private String generateUuid() {
        byte[] chars = new byte[20];
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        for (int i = 0; i < 20; i++) {
            // nextInt() % 35 lies in -34..34, and taking the absolute value gives 0..34. Adding 48
            // maps 0..9 to '0'-'9' and adding 87 maps 10..34 to 'a'-'y'; for example -17 becomes
            // 17 and then 104, 'h'.
            int value = random.nextInt() % 35;
            if (value < 0) {
                value = -value;
            }
            chars[i] = (byte) value;
            if (chars[i] < 10) {
                chars[i] += 48;
            } else {
                chars[i] += 87;
            }
        }
        String result = "";
        try {
            result = new String(chars, "UTF-8");
        } catch (Exception e) {
            if (false) {
                System.out.println("Error while decoding!");
            }
        }
        // The 20 random characters are followed by the decimal text of the clock value cast to int
        // and divided by 1000.
        return result + Integer.toString((int) System.currentTimeMillis() / 1000);
    }

    /**
     *
     * @return -1 while the request is in progress, -2 on a connection error,
     *         otherwise the result code
     */
    public int getStatus() {
        // Busy is checked first, so a request still in flight never reports an earlier failure or
        // result.
        if (connection.isBusy()) {
            return -1;
        } else if (connection.failed) {
            return -2;
        } else {
            return resultCode;
        }
    }

    /**
     * Start polling connection.
     */
    public void startPolling() {
        if (false) {
            lastRequestTime = 0L;
        }
        connection.startPolling();
    }

    public void stopPolling() {
        if (false) {
            lastRequestTime = 0L;
        }
        connection.stopPolling();
    }

    /**
     * http GET method.
     *
     * @param url
     *            Server url.
     * @param param
     *            Request, sent encoded.
     * @param maxAge
     *            Optional "v" parameter.
     */
    protected void sendByGet(String url, String param, String maxAge) {
        // resultCode is set to -100 before the null check, so a skipped send still clears the
        // previous result and getStatus then reports -100.
        resultCode = -100;
        if (url == null || param == null) {
            return;
        }
        if (false) {
            lastRequestTime = System.currentTimeMillis();
        }
        if (false) {
            System.out.println("XPlayer.SendByGet(): " + param);
        }

        String data = encodeData(param);
        String query;
        if (maxAge != null) {
            // For example, maxAge "2" with encoded data "bb" gives "?v=2&b=bb".
            query = "?v=" + maxAge + "&b=" + data;
        } else {
            query = "?b=" + data;
        }
        connection.sendGet(url, query);
    }

    /**
     * Resets local storage, deallocating memory from the response arrays by
     * setting references to null and result codes to specific error values.
     */
    private void resetState() {
        keys = (String[]) null;
        keyIndexes = (int[]) null;
        valueIndexes = (int[]) null;
        matrix = (int[][]) null;
        lastPage = -666666;
        lastOffset = -666666;
        pageOffsets = null;
        cachedIndex = -666666;
        System.gc();
    }

    /**
     * Sends game stat report to server.
     *
     * @param code
     *            Flag.
     * @param value
     *            Value.
     */
    public void sendReport(int code, String value) {
        String req;
        if (value != null) {
            // After the leading f tag, the fields alternate tag and value: code 3 with value x
            // gives f|3|i|<game id>|u|<user id>|p|x|, and without a value the p pair is left out;
            // sendByGet encodes the whole string.
            req = "f|" + code + ENTRY_SP + "i" + ENTRY_SP + ggiId
                    + ENTRY_SP + "u" + ENTRY_SP + userId + ENTRY_SP + "p"
                    + ENTRY_SP + value + ENTRY_SP;
        } else {
            req = "f|" + code + ENTRY_SP + "i" + ENTRY_SP + ggiId
                    + ENTRY_SP + "u" + ENTRY_SP + userId + ENTRY_SP;
        }
        sendByGet(downloadUrl, req, null);
    }

    // maps a 6-bit value to a-z, A-Z, 0-9, '_' and '-'
    private byte toBase64Char(byte index) {
        // For example, 30 becomes 30 + 39 = 69 ('E') and 55 becomes 51 ('3').
        if (index < 26) {
            return (byte) (index + 97);
        }
        if (index < 52) {
            return (byte) (index + 39);
        }
        if (index < 62) {
            return (byte) (index - 4);
        }
        if (index == 62) {
            return 95;
        }
        return 45;

    }

    /**
     * Sends request for downloadable data to server.
     *
     * @param id
     *            Resource id.
     */
    public void sendQuery(String id) {
        if (id == null) {
            resultCode = -100;
            return;
        }
        // Set before sending, so the flag stays true while the query is outstanding;
        // processResponseData clears it.
        purchasePending = true;
        // Same layout as sendReport, with the flag fixed at "5" and the resource id as the p
        // value.
        String req = "f|" + "5" + ENTRY_SP + "i" + ENTRY_SP + ggiId
                + ENTRY_SP + "u" + ENTRY_SP + userId + ENTRY_SP + "p"
                + ENTRY_SP + id + ENTRY_SP;
        sendByGet(downloadUrl, req, null);
    }

    public void processResponseData() {
        if (connection.isBusy()) {
            return;
        }
        // A failed request lowers purchasePending and sets -2; a finished request without response
        // bytes changes nothing, so resultCode keeps its earlier value.
        if (connection.hasFailed()) {
            resultCode = -2;
            purchasePending = false;
            return;
        }

        if (connection.responseBytes != null) {
            storeResponse(connection);
        }
    }

    private void storeResponse(HttpRequest request) {
        responseData = request.responseBytes;
        resultCode = 0;
        purchasePending = false;
    }

    /**
     * Get response buffer.
     *
     * @return response bytes.
     */
    public byte[] getResponseData() {
        return responseData;
    }

    /**
     * Parses the entries of a finished request.
     */
    public void processResponse() {
        if (connection.isBusy()) {
            return;
        }
        if (connection.hasFailed()) {
            resultCode = -2;
            return;
        }

        // Malformed numbers and missing fields both end as 72; a missing field comes back from
        // getField as null and fails when its length is read.
        if (connection.response != null) {
            try {
                parseEntries(connection.response);
            } catch (NumberFormatException e) {
                resultCode = 72; // failure
            } catch (NullPointerException e) {
                resultCode = 72; // failure
            }
        }
    }

    private boolean parseEntries(String s) {
        clearEntries();

        // Field 1 is the status: 1 gives 71, any value other than 3 gives 72, and only 3 goes on
        // to field 2, the entry count, which must lie between 1 and 128.
        String resultParam = getField(s, 1);

        if (Integer.parseInt(resultParam) == 1) {
            resultCode = 71; // failure
            return false;
        } else if (Integer.parseInt(resultParam) != 3) {
            resultCode = 72; // failure
            return false;
        }
        int count = Integer.parseInt(getField(s, 2));
        if (count <= 0 || count > entryNames.length) {
            resultCode = 72; // failure
            return false;
        }
        entryCount = count;
        int index = 3;
        // Each entry takes four consecutive fields from field 3 on: name, flag, value and code, so
        // a count of 2 uses fields 3-6 and 7-10. An empty name or value is stored as null.
        for (int i = 0; i < entryCount; ++i) {
            String name = getField(s, index++);
            if (name.length() != 0) {
                entryNames[i] = name;
            } else {
                entryNames[i] = null;
            }

            String valueStr = getField(s, index++);
            entryFlags[i] = Integer.parseInt(valueStr);

            String value = getField(s, index++);
            if (value.length() != 0) {
                entryValues[i] = value;
            } else {
                entryValues[i] = null;
            }

            String codeStr = getField(s, index++);
            entryCodes[i] = Integer.parseInt(codeStr);
        }
        resultCode = 0;
        return true;
    }

    private void clearEntries() {
        // All 128 slots are cleared, not only those below entryCount, so an unused slot reads back
        // as null.
        for (int i = 0; i < 128; ++i) {
            entryNames[i] = null;
            entryValues[i] = null;
            entryCodes[i] = 0;
            entryFlags[i] = 0;
        }
        entryCount = 0;
    }

    /**
     * Gets value of specified entry.
     *
     * @param index
     *            Index of entry.
     * @return String value.
     */
    public String getEntryValue(int index) {
        // Not checked against entryCount: indexes from entryCount to 127 give null, and indexes
        // outside 0..127 throw ArrayIndexOutOfBoundsException.
        return entryValues[index];
    }

    private long lastSentTime;
    private long lastCheckTime;

    /**
     * Checks if the response is valid.
     *
     * @return false while the request is in progress, otherwise true.
     */
    public boolean parseResult() {
        // Returns false only while the request is busy; any finished request, even a failed one,
        // gives true, and a failed one leaves resultCode untouched.
        if (connection.isBusy()) {
            return false;
        }
        if (connection.failed) {
            return true;
        }
        String tmp = "";
        if (connection.response != null && connection.response != "") {
            String code = getField(connection.response, 0);
            try {
                // A non-numeric code after FAILURE is caught below: resultCode becomes 40, or the
                // number after a "PB" prefix. For example FAILURE|PB12|text gives 12, while
                // FAILURE|7 gives 7.
                if (code.equals("FAILURE")) {
                    // FAILURE|PB<code>|[Message]
                    code = getField(connection.response, 1);
                    resultCode = Integer.parseInt(getField(connection.response,
                            1));
                    return true;
                }
            } catch (NumberFormatException e) {
                resultCode = 40;
                code = getField(connection.response, 1);
                if (code != null && code.indexOf("PB") != -1) {
                    try {
                        code = code.substring(2, code.length());
                        resultCode = Integer.parseInt(code);
                    } catch (NumberFormatException ex) {
                    }
                }
                return true;
            }

            if (code.equals("SUCCESS")) {
                // Field 2 is kept for getMessage; any response that starts with neither FAILURE
                // nor SUCCESS falls through to 40.
                message = getField(connection.response, 2); // return message
                resultCode = 0;
                return true;
            }
        }
        resultCode = 40;
        return true;
    }

    /**
     * Encodes request string.
     *
     * @param input
     *            Request;
     * @return String.
     */
    private String encodeData(String input) {
        // getBytes() without an argument uses the platform's default character encoding.
        byte[] src = input.getBytes();
        int next = 0;
        int pos = 0;
        int shift = 8;
        // One output slot per 6 bits plus spare room: 1 input byte (8 bits) allocates 8 / 6 + 2 =
        // 3 slots but writes 2, and only the written part is returned.
        int len = (src.length * 8) / 6;
        if ((src.length * 8) % 6 != 0) {
            len += 2;
        } else {
            ++len;
        }
        byte[] tmp = new byte[len];
        for (int i = 0; i < len; ++i) {
            tmp[i] = 0;
        }

        // Bits are taken least significant first, and shift counts the bits of the current byte
        // still unused. When fewer than 6 remain, the low bits of the next byte fill the top of
        // the group. For example "A" (0x41) gives the group 0x01 and then its 2 leftover high
        // bits, also 0x01, so the output is "bb".
        while (pos < src.length) {
            int c = (src[pos] & 0xFF) >> (8 - shift);
            if (shift < 6) {
                ++pos;
                if (pos < src.length) {
                    c |= src[pos] << shift;
                    shift += 2;
                }
            } else {
                shift -= 6;
                if (shift == 0) {
                    shift = 8;
                    ++pos;
                }
            }
            // Masking to 6 bits also drops the sign bits a negative byte brings in when it is
            // shifted in.
            tmp[next++] = toBase64Char((byte) (c & 0x3F));
        }

        return new String(tmp, 0, next);
    }

    /**
     * Get value of specified field.
     *
     * @param text
     *            Message with '|' separated fields.
     * @param index
     *            Index of the field.
     */
    protected String getField(String text, int index) {
        // Fields are numbered from 0; getField("SUCCESS|0|ok", 2) gives "ok".
        return splitField(text, index, '|');
    }

    /**
     * Parses the message, searching for the given field.
     *
     * @param text
     *            Message.
     * @param index
     *            Index of the field.
     * @param c
     *            Separator.
     * @return String.
     */
    private String splitField(String text, int index, char c) {
        int begin = 0;
        int index1 = index;
        // begin marks the separator before the wanted field and end the separator after it, and
        // each loop step moves both one field to the right. Asking past the last field makes begin
        // -1 and returns null, while an empty field between two separators gives "".
        int end = text.indexOf(c, begin + 1);
        for (; index > 0; --index) {
            if (begin == -1) {
                return null;
            }
            begin = end;
            end = text.indexOf(c, begin + 1);
        }
        if (begin == -1) {
            return null;
        }
        if (end == -1) {
            end = text.length();
        }
        // For every field after the first, begin sits on a separator and is stepped past it; field
        // 0 starts at the text's first character.
        if (index1 > 0) {
            ++begin;
        }
        if (begin == end) {
            return "";
        }
        if (begin > end) {
            return null;
        }
        try {
            char[] tmp = new char[end - begin];
            text.getChars(begin, end, tmp, 0);
            return new String(tmp);
        } catch (IndexOutOfBoundsException excep) {
            return null;
        }
    }

    /**
     * Puts the connection bookkeeping back to its starting values; 18 equals INITIAL_TIMEOUT.
     */
    private void resetConnection() {
        this.listener = null;
        this.storage = null;
        this.state = 0;
        connected = false;
        setTimeout(18);
    }

    byte state = 0;

    private void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    private int counter = 0;

    boolean active = false;
    private boolean connected = false;
    private String message = "";

    public void sendContentPurchase(String serverURL, String id_Receipt,
            String type, String id_payType, String id_paySubtype, String password) {
        // Polling starts before the request is sent.
        connection.startPolling();

        String url = serverURL;
        String separator = ENTRY_SP;

        // With ENTRY_SP being "|", the fields are joined with %7C so the raw query stays valid in
        // a URL.
        if (ENTRY_SP.equals("|")) {
            // the separator is sent URL-encoded
            separator = ENTRY_COSMOS_2_SP;
        }

        // Unlike sendByGet, this query does not go through encodeData. The fields come in the
        // order pay type, receipt, type, pay subtype, for example
        // b=contentpurchase%7CP%7CR%7CT%7CS.
        String r = "b=contentpurchase" + separator;
        r += id_payType + separator;
        r += id_Receipt + separator;
        r += type + separator;
        r += id_paySubtype;

        // A non-empty password adds a d parameter; password must not be null, because equals is
        // called on it.
        if (!password.equals("")) {
            r += "&";
            r += "d=" + password;
        }

        // -100 marks the purchase as outstanding until a response is processed.
        resultCode = -100;

        if (false) {
            lastRequestTime = System.currentTimeMillis();
        }
        if (false) {
            System.out.println("XPlayer.SendByGet(): "
                    + r);
        }

        connection.sendGet(url, r);
    }

    /**
     * Text from field 2 of the last SUCCESS response handled by parseResult; empty until then.
     */
    public String getMessage() {
        return message;
    }
}
