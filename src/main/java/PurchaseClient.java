/**
 * Builds a content-purchase request, hands it to a PurchaseTransport, then turns the
 * pipe-separated reply into a numeric result code and an optional token. Call sendPurchase first:
 * it resets the transport and marks the code -100 as pending. Once the transport has a reply, call
 * parseResponse. getResultCode reports transport failure as -1 and timeout as -2 before falling
 * back to the stored code. splitField pulls single fields out of the reply.
 */
public final class PurchaseClient {
    private PurchaseTransport transport;
    private int resultCode;
    private String token;

    public PurchaseClient() {
        this.token = "";
        this.transport = new PurchaseTransport((byte) 0);
    }

    /**
     * Transport failure takes precedence over timeout, and both take precedence over whatever
     * parseResponse stored.
     */
    public final int getResultCode() {
        if (this.transport.isFailed()) {
            return -1;
        }
        if (this.transport.timedOut) {
            return -2;
        }
        return this.resultCode;
    }

    /**
     * Returns the field at fieldIndex, "" for an empty field, or null when there are too few
     * fields; e.g. "SUCCESS|x|tok" with index 2 moves start 0→7→9, end ends at -1 and becomes 13,
     * start++ gives 10, result "tok".
     */
    private static String splitField(String str, int fieldIndex) {
        int start = 0;
        int end = str.indexOf('|', 1);

        int skip = fieldIndex;
        while (skip > 0) {
            // After a search misses, end becomes -1, and start takes that value on the next pass,
            // so asking past the last field yields null.
            if (start == -1) {
                return null;
            }
            start = end;
            end = str.indexOf('|', start + 1);
            skip--;
        }

        if (start == -1) {
            return null;
        }

        if (end == -1) {
            end = str.length();
        }

        // Fields after the first begin on a '|' that must be skipped.
        if (fieldIndex > 0) {
            start++;
        }

        if (start == end) {
            return "";
        }

        if (start > end) {
            return null;
        }

        try {
            char[] buf = new char[end - start];
            str.getChars(start, end, buf, 0);
            return new String(buf);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public final void sendPurchase(String host, String serviceId, String orderId, String payId, String amount, String param) {
        this.transport.reset();
        // "%7C" is the URL-encoded '|', so parameter b carries the tag, payId, serviceId, orderId
        // and amount joined by pipes.
        String encoded = "%7C";
        String quotedHost = host;
        String body = new StringBuffer().append("b=contentpurchase").append(encoded).append(payId).append(encoded).toString();
        body = new StringBuffer().append(body).append(serviceId).append(encoded).append(orderId).append(encoded).toString();
        body = new StringBuffer().append(body).append(amount).toString();

        // The d parameter is added only for a non-empty param; a null param throws
        // NullPointerException here.
        if (!param.equals("")) {
            body = new StringBuffer().append(body).append("&d=").append(param).toString();
        }

        this.resultCode = -100;
        this.transport.send(quotedHost, body);
    }

    public final boolean parseResponse() {
        // false only on transport failure; every other outcome returns true with resultCode set.
        if (this.transport.isFailed()) {
            return false;
        }
        if (this.transport.timedOut) {
            return true;
        }

        String field = null;
        if (this.transport.response != null && this.transport.response != "") {
            field = splitField(this.transport.response, 0);
            try {
                String status;
                // On FAILURE the second field is parsed as the code; a non-numeric value drops
                // into the catch below.
                if (field.equals("FAILURE")) {
                    splitField(this.transport.response, 1);
                    status = splitField(this.transport.response, 1);
                    this.resultCode = Integer.parseInt(status);
                    return true;
                }

                if (field.equals("SUCCESS")) {
                    // On SUCCESS the third field becomes the token, which is null if the reply has
                    // fewer than three fields.
                    this.token = splitField(this.transport.response, 2);
                    this.resultCode = 0;
                    return true;
                }
            } catch (NumberFormatException e) {
                // Fallback code 40; if the second field contains "PB", the text after its first
                // two characters is parsed, so "PB12" gives 12, otherwise 40 stands.
                this.resultCode = 40;
                String detail = splitField(this.transport.response, 1);
                if (detail != null && detail.indexOf("PB") != -1) {
                    try {
                        this.resultCode = Integer.parseInt(detail.substring(2, detail.length()));
                    } catch (NumberFormatException e2) {
                    }
                }
                return true;
            }
        }

        // An empty reply or an unrecognised first field also ends with code 40.
        this.resultCode = 40;
        return true;
    }

    public final String getToken() {
        return this.token;
    }
}
